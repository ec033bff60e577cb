/*
 * String callback that stores the expense id and then sets the dialog state to "operation", in
 * that order.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableState

private class ExpenseOperationSetter(
    private val expenseId: MutableState<String?>,
    private val dialog: MutableState<String?>,
) : (String) -> Unit {
    override operator fun invoke(value: String) {
        setExpenseId(expenseId, value)
        setDialog(dialog, "operation")
    }
}
