package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableState

private class ProductExpenseOperationSetter(private val expenseId: MutableState<String>, private val dialog: MutableState<String>) : (String) -> Unit {
    // Selects the expense and opens the operation dialog for it.
    override fun invoke(value: String) {
        // The id is written first, so it is already set when the dialog opens.
        setExpenseId(expenseId, value)
        setDialog(dialog, "operation")
    }
}
