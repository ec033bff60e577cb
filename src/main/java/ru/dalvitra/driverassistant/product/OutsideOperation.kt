/*
 * Models a single money operation that happens outside a shift and works out how it affects the
 * driver's cash and net result. The init block checks every field when the object is built, and
 * the rules differ by source ("manual", "mock" or "yandex_fleet") and by kind. The later
 * calculations rely on those checks, for example that accruedAt and deliveredAt are either both
 * set or both null. The known* methods tolerate missing deductions, while onHand, costs and clean
 * return null when a needed part is unknown.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate

data class OutsideOperation(
  val id: String,
  val revision: Long,
  val kind: String,
  val day: String,
  val amount: Long,
  val source: String,
  val comment: String = "",
  val shiftId: String? = null,
  val orderId: String? = null,
  val aggregator: Long? = null,
  val park: Long? = null,
  val tax: Long? = null,
  val unpaidTax: Long? = null,
  val includedInOrder: Boolean? = false,
  val accruedAt: Long? = null,
  val deliveredAt: Long? = null,
  val active: Boolean = true,
  val exactAmount: String? = null
) {
  init {
    require(id.isNotBlank() && id.length <= 200 && revision >= 0L && source in setOf("manual", "mock", "yandex_fleet"))
    // Throws DateTimeParseException unless day is an ISO date such as 2024-03-01.
    LocalDate.parse(day)
    require(
      kind in setOf("rent", "insurance", "tip", "bonus", "service_refund", "park_refund") || isUnlinkedLedger()
    )
    // Only fleet operations may be negative, down to -100,000,000; all other sources start at
    // zero.
    val minimum = if (source == "yandex_fleet") -100_000_000L else 0L
    require(
      minimum <= amount && amount < 100_000_001L &&
        comment.length <= 200 &&
        listOfNotNull(aggregator, park, tax, unpaidTax).all { it in 0L..<100_000_001L } &&
        (
          source == "yandex_fleet" ||
            listOfNotNull(aggregator, park, tax).sum() <= amount
          )
    )
    // Only fleet operations may be inactive or have includedInOrder set to null.
    require(
      source == "yandex_fleet" ||
        (active && includedInOrder != null)
    )
    require(
      source != "yandex_fleet" || (
        id.startsWith(if (isCommissionRefund()) "fleet:commission:" else "fleet:transaction:") &&
            shiftId == null &&
          accruedAt != null
        )
    )
    require(
      !isCommissionRefund() || (
        source == "yandex_fleet" &&
          orderId != null &&
          amount >= 0L &&
          includedInOrder == false &&
          aggregator == 0L &&
          park == 0L
        )
    )
    require(
      !isUnlinkedLedger() || (
        source == "yandex_fleet" &&
          orderId == null &&
          includedInOrder == false &&
          listOf(aggregator, park, tax, unpaidTax).all { it == null }
        )
    )
    // For fleet operations, exactAmount must round HALF_UP to amount. For example, "-12.50"
    // becomes -13, so amount must be -13.
    require(
      if (source == "yandex_fleet") {
        val value = exactAmount
        value != null &&
          Regex("-?[0-9]{1,9}(\\.[0-9]{1,2})?").matches(value) &&
          BigDecimal(value).abs() <= BigDecimal.valueOf(100_000_000L) &&
          BigDecimal(value).setScale(0, RoundingMode.HALF_UP).longValueExact() == amount
      } else {
        exactAmount == null
      }
    )
    require(!isCommissionRefund() || exactGross().signum() >= 0)
    require((accruedAt == null) == (deliveredAt == null))
    // The !! cannot fail here, because the previous check ties deliveredAt being null to accruedAt
    // being null.
    require(accruedAt == null || accruedAt >= 0L && deliveredAt!! >= accruedAt)
    require(
      source != "manual" || accruedAt == null
    )
    // Manual operations are only rent or insurance, in positive multiples of 100, with no links
    // and no deductions. Every other source is limited to tip, bonus, commission refunds or
    // unlinked ledger kinds.
    require(
      source == "manual" && kind in setOf("rent", "insurance") &&
        amount > 0L &&
        amount % 100L == 0L &&
        shiftId == null &&
        orderId == null &&
        includedInOrder == false &&
        listOf(aggregator, park, tax, unpaidTax).all { it == null } ||
        source != "manual" && (kind in setOf("tip", "bonus") || isCommissionRefund() || isUnlinkedLedger())
    )
  }

  /**
   * The sign of the exact amount picks between a charge label and its refund label. Any kind not
   * listed, including bonus, falls to the bonus labels.
   */
  val title: String
    get() =
      when (kind) {
        "rent" -> "Аренда вне смены"
        "insurance" -> "Страховка за сутки"
        "tip" -> if (exactGross().signum() < 0) "Возврат чаевых" else "Чаевые"
        "service_fee" -> if (exactGross().signum() > 0) "Возврат комиссии сервиса" else "Комиссия сервиса"
        "service_refund" -> "Возврат комиссии сервиса"
        "park_fee" -> if (exactGross().signum() > 0) "Возврат комиссии парка" else "Комиссия парка"
        "park_refund" -> "Возврат комиссии парка"
        "transfer_fee" -> if (exactGross().signum() > 0) "Возврат комиссии за вывод" else "Комиссия за вывод"
        "balance_transfer" -> if (exactGross().signum() > 0) "Возврат перевода" else "Вывод средств"
        "unclassified" -> "Неразобранная операция"
        else -> if (exactGross().signum() < 0) "Возврат бонуса" else "Бонус"
      }

  fun isCommissionRefund(): Boolean =
    kind in setOf("service_refund", "park_refund")

  fun isOperatingFee(): Boolean =
    kind in setOf("service_fee", "park_fee", "transfer_fee")

  fun isUnlinkedLedger(): Boolean =
    isOperatingFee() || kind in setOf("balance_transfer", "unclassified")

  /**
   * Unlinked ledger rows show their raw signed amount; all other rows show the cash left after
   * deductions.
   */
  fun displayAmount(): BigDecimal? =
    if (isUnlinkedLedger()) exactGross() else knownOnHand()

  fun exactGross(): BigDecimal =
    exactAmount?.let(::BigDecimal) ?: BigDecimal.valueOf(amount)

  /**
   * Deductions that are null are simply skipped. For example, gross 500 with aggregator 50, park
   * null and tax 20 gives 430.
   */
  fun knownOnHand(): BigDecimal? {
    if (!active || includedInOrder == true || source == "manual") return BigDecimal.ZERO
    if (kind == "unclassified") return null
    if (isUnlinkedLedger()) return BigDecimal.ZERO
    if (includedInOrder == null) return null
    val gross = exactGross()
    val deductions = BigDecimal.valueOf(listOfNotNull(aggregator, park, tax).sum())
    return gross.subtract(deductions)
  }

  /**
   * Operating fees count at their signed gross, while manual costs count as negative. Other rows
   * take on-hand cash minus unpaid tax, and that tax is ignored once the row is inactive or
   * already included in an order.
   */
  fun knownClean(): BigDecimal? {
    if (isUnlinkedLedger()) {
      if (!active) return BigDecimal.ZERO
      if (isOperatingFee()) return exactGross()
      if (kind == "unclassified") return null
      return BigDecimal.ZERO
    }
    if (source == "manual") {
      return BigDecimal.valueOf(amount).negate()
    }
    val onHand = knownOnHand() ?: return null
    val owedTax =
      if (!active || includedInOrder == true) BigDecimal.ZERO
      else BigDecimal.valueOf(unpaidTax ?: 0L)
    return onHand.subtract(owedTax)
  }

  /**
   * requireNotNull cannot fail, because init requires accruedAt for every fleet operation.
   */
  fun localDay(zone: String): LocalDate =
    if (source == "yandex_fleet") {
      OutsideOperations.today(requireNotNull(accruedAt), zone)
    } else {
      LocalDate.parse(day)
    }

  /**
   * Unlike knownOnHand, this returns null unless aggregator, park and tax are all known.
   */
  fun onHand(): BigDecimal? {
    if (!active || source == "manual" || includedInOrder == true) return BigDecimal.ZERO
    if (kind == "unclassified") return null
    if (isUnlinkedLedger()) return BigDecimal.ZERO
    if (includedInOrder == null) return null
    return if (aggregator == null || park == null || tax == null) null
    else exactGross().subtract(BigDecimal.valueOf(aggregator + park + tax))
  }

  /**
   * A fee is negative for a charge, so negating it gives a positive cost. For other rows,
   * unpaidTax is the cost, and it is null when unknown.
   */
  fun costs(): BigDecimal? {
    if (source == "manual") return BigDecimal.valueOf(amount)
    if (!active || includedInOrder == true) return BigDecimal.ZERO
    if (isOperatingFee()) return exactGross().negate()
    if (kind == "balance_transfer") return BigDecimal.ZERO
    if (kind == "unclassified" || includedInOrder == null) return null
    return unpaidTax?.let(BigDecimal::valueOf)
  }

  fun clean(): BigDecimal? {
    if (source == "manual") return BigDecimal.valueOf(amount).negate()
    if (!active || includedInOrder == true) return BigDecimal.ZERO
    if (isUnlinkedLedger()) return knownClean()
    if (includedInOrder == null) return null
    // Returns null when the unpaid tax is unknown, rather than treating it as zero as knownClean
    // does.
    val tax = unpaidTax ?: return null
    return onHand()?.subtract(BigDecimal.valueOf(tax))
  }
}
