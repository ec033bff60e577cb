/*
 * Holds an expense category whose construction fails unless id and name are non-blank and its
 * rules are date-ordered, each ending before the next starts, with only the last open-ended.
 */
package ru.dalvitra.driverassistant.product

import java.time.LocalDate

data class ExpenseCategory(
    val id: String,
    val name: String,
    val hidden: Boolean = false,
    val rules: List<RecurringRule> = emptyList()
) {
    init {
        require(id.isNotBlank() && name.isNotBlank())
        rules.zipWithNext().forEach { (previous, next) ->
            require(
                previous.last != null &&
                    LocalDate.parse(previous.last) < LocalDate.parse(next.first)
            )
        }
        require(rules.count { it.last == null } <= 1)
    }
}
