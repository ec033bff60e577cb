package ru.dalvitra.driverassistant.product

object ExpenseAttribution {
    /**
     * Returns null unless exactly one shift fits, so none and several matches look the same. A
     * future expense throws instead.
     */
    fun automatic(shifts: List<Shift>, expense: Expense, now: Long): String? {
        require(expense.createdAt <= now) { "Расход не может быть в будущем" }
        // A shift that already holds this expense wins, but only if exactly one does.
        shifts.singleOrNull { shift ->
            shift.expenses.any { saved ->
                saved.id == expense.id && saved.createdAt == expense.createdAt
            }
        }?.let { return it.id }
        // Otherwise the only shift whose time span covers the expense; an open shift runs until now.
        return shifts.singleOrNull { shift ->
            expense.createdAt in shift.startedAt..(shift.endedAt ?: now)
        }?.id
    }
}
