package ru.dalvitra.driverassistant.product

import java.time.LocalDate

/**
 * Регулярное повторяющееся списание каждые [every] дней начиная с [first].
 * [name] — непустое название расхода. [last] — последний день, когда правило
 * ещё действовало; null означает действие без даты завершения. [minute] —
 * минута суток, в которую происходит списание.
 */
data class RecurringRule(
  val name: String,
  val amount: Long,
  val every: Int,
  val first: String,
  val last: String? = null,
  val minute: Int = 0,
) {
  init {
    require(name.isNotBlank())
    // The amount must be between 100 and 100 000 000 and a whole multiple of 100.
    require(amount in 100..100_000_000 && amount % 100 == 0L)
    require(every in 1..30)
    // Called only to throw DateTimeParseException when first is not an ISO yyyy-MM-dd date.
    LocalDate.parse(first)
    if (last != null) require(LocalDate.parse(last) >= LocalDate.parse(first))
    require(minute in 0..1439)
  }
}
