/*
 * Validates a manually entered income on construction, throwing IllegalArgumentException when any
 * rule fails.
 */
package ru.dalvitra.driverassistant.product

data class ManualIncome(val id: String, val category: String, val amount: Long, val comment: String = "", val createdAt: Long) {
    init {
        require(id.isNotBlank())
        require(category in categories) { "Выберите категорию дохода" }
        // Must also be a multiple of 100, so 150000 passes and 150050 fails.
        require(amount in 1..100_000_000L && amount % 100 == 0L) { "Введите целое число рублей больше нуля" }
        require(comment.length <= 200) { "Комментарий слишком длинный" }
        require(createdAt >= 0)
    }
    companion object { val categories = listOf("Чаевые", "Бонус", "Другое", "Компенсация") }
}
