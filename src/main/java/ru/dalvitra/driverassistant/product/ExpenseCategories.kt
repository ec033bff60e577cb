/*
 * Normalizes, looks up and validates expense categories, failing through require with
 * IllegalArgumentException. `all` is the shared view that merges saved categories over the three
 * built-in defaults. `name` and `key` give the whitespace-collapsed and case-insensitive forms
 * that both validators compare by.
 */
package ru.dalvitra.driverassistant.product

object ExpenseCategories {
    val defaults = listOf("Обед", "Мойка", "Парковка", "Топливо", "ТО")
    val fixed = listOf("Топливо", "ТО")
    val initial = listOf(
        ExpenseCategory("default:lunch", "Обед"),
        ExpenseCategory("default:wash", "Мойка"),
        ExpenseCategory("default:parking", "Парковка")
    )

    /**
     * Saved entries replace defaults with the same id, so a hidden or renamed default keeps its
     * slot: saved [X, wash hidden] gives [lunch, wash hidden, parking, X].
     */
    fun all(categories: List<ExpenseCategory>): List<ExpenseCategory> {
        val defaults = initial.map { category ->
            categories.firstOrNull { it.id == category.id } ?: category
        }
        val custom = categories.filter { category -> initial.none { it.id == category.id } }
        return defaults + custom
    }

    fun id(expense: Expense): String? = expense.categoryId
        ?: initial.firstOrNull { it.name == expense.category }?.id

    fun name(text: String): String = text.split(Regex("[\\s\\p{Z}]+"))
        .filter(String::isNotEmpty)
        .joinToString(" ")

    fun key(text: String): String = name(text).lowercase()

    fun validate(categories: List<ExpenseCategory>, proposed: ExpenseCategory) {
        val visibleName = name(proposed.name)
        require(
            proposed.name == visibleName && visibleName.isNotBlank() && visibleName.length <= 60
        ) { "Введите название до 60 символов" }
        // Comparing ids lets a category keep its own name when edited, while a clash with a fixed
        // name or another category's name, ignoring case, is rejected.
        require(fixed.none { key(it) == key(proposed.name) } &&
            all(categories).none { it.id != proposed.id && key(it.name) == key(proposed.name) }
        ) { "Такая категория уже есть" }
    }

    fun validateExpense(
        categories: List<ExpenseCategory>,
        expense: Expense,
        previous: Expense?
    ) {
        // Without an id or a default name match, only a fixed category is accepted.
        val id = id(expense) ?: run {
            require(expense.category in fixed) { "Выберите категорию" }
            return
        }
        val current = all(categories).singleOrNull { it.id == id }
            ?: throw IllegalArgumentException("Категория не найдена")
        // An unchanged category of an edited expense stays valid even if it was renamed or hidden since.
        require(
            previous != null &&
                id(previous) == id &&
                previous.category == expense.category ||
                !current.hidden &&
                current.name == expense.category
        ) { "Категория изменена или скрыта. Выберите её заново" }
    }
}
