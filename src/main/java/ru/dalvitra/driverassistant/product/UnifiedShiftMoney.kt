/*
 * Holds a shift's money figures and derives net earnings and hourly rates from them. Net takes
 * work costs and known API costs away from on-hand money and carries along every unresolved gap.
 * Both per-hour values scale by work time.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.math.RoundingMode

data class UnifiedShiftMoney(
    val gross: BigDecimal?,
    val fare: BigDecimal?,
    val tips: BigDecimal,
    val bonuses: BigDecimal,
    val extra: BigDecimal,
    val service: BigDecimal?,
    val park: BigDecimal?,
    val withheldTax: BigDecimal?,
    val unpaidTax: BigDecimal?,
    val onHand: FinanceAmount,
    val workCosts: WorkCostShare,
    val apiCosts: FinanceAmount,
    val workMillis: Long,
    val meters: Long?,
    val preliminary: Boolean,
    val apiApplicable: Boolean,
    val taxExcluded: Boolean,
) {
    /**
     * Null when on-hand money is unknown. Unknown API costs count as zero but their gaps are kept,
     * and any unknown work-cost entry adds MILEAGE_UNKNOWN.
     */
    val net: FinanceAmount
        get() = FinanceAmount(
            onHand.known?.subtract(workCosts.costs.total)?.subtract(apiCosts.known ?: BigDecimal.ZERO),
            onHand.gaps + apiCosts.gaps + if (workCosts.unknown.isNotEmpty()) {
                setOf(FinanceGap.MILEAGE_UNKNOWN)
            } else {
                emptySet()
            },
        )

    /**
     * Under one minute of work gives null. Example: a net of 500 over 1,800,000 ms gives 500 ×
     * 3,600,000 / 1,800,000 = 1000 per hour, kept to 12 decimals.
     */
    val netPerHour: BigDecimal?
        get() = if (workMillis < 60_000) {
            null
        } else {
            net.known?.multiply(BigDecimal(3_600_000))?.divide(
                BigDecimal.valueOf(workMillis),
                12,
                RoundingMode.HALF_UP,
            )
        }

    /**
     * Same scaling as netPerHour, but from on-hand money, so no costs are subtracted.
     */
    val onHandPerHour: BigDecimal?
        get() = if (workMillis < 60_000) {
            null
        } else {
            onHand.known?.multiply(BigDecimal(3_600_000))?.divide(
                BigDecimal.valueOf(workMillis),
                12,
                RoundingMode.HALF_UP,
            )
        }
}
