/*
 * Defines an expense record whose init blocks reject bad values at construction, each failing
 * `require` throwing IllegalArgumentException, plus a display label that prefers the energy
 * purchase kind over the category.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

/**
 * Each init block checks one rule, so a failed construction names exactly one broken rule.
 */
data class Expense(val id: String, val category: String, val amount: Long, val comment: String = "", val createdAt: Long = 0, val energy: EnergyPurchase? = null, val maintenanceCovered: BigDecimal? = null, val categoryId: String? = null, val serviceOdometer: Long? = null) {
    /**
     * An odometer reading is allowed only on "ТО" expenses and must lie between 0 and 9 999 999
     * inclusive.
     */
    init { require(serviceOdometer == null || category == "ТО" && serviceOdometer in 0 until 10_000_000L) }
    /**
     * Without an energy purchase the amount must be a positive multiple of 100 up to 100 000 000.
     * With one, the category must be "Топливо" and the amount must equal kopecks of the energy
     * amount shifted two places, e.g. 12.34 becomes 1234.
     */
    init { require(if (energy == null) amount in 1..100_000_000L && amount % 100 == 0L else category == "Топливо" && amount == kopecks(energy.amount.movePointRight(2))) { "Введите целое число рублей больше нуля" } }
    // A custom category (with an id) must not clash with any of the fixed categories.
    init { require(when { categoryId == null -> category in ExpenseCategories.defaults; categoryId.isNotBlank() && category.isNotBlank() -> ExpenseCategories.fixed.none { ExpenseCategories.key(it) == ExpenseCategories.key(category) }; else -> false }) { "Выберите категорию" } }
    /**
     * The covered share is compared directly with `amount`, so it must lie between zero and the
     * full amount and only applies to "ТО".
     */
    init { require(maintenanceCovered == null || category == "ТО" && maintenanceCovered >= BigDecimal.ZERO && maintenanceCovered <= BigDecimal.valueOf(amount)) }
    init { require(createdAt >= 0) }
    init { require(comment.length <= 200) { "Комментарий слишком длинный" } }
}
/**
 * A "fuel" purchase reads "Заправка" and any other kind reads "Зарядка"; without a purchase the
 * category is shown.
 */
internal fun Expense.label(): String =
    energy?.let { if (it.kind == "fuel") "Заправка" else "Зарядка" }
        ?: category
