/*
 * Binds busy, editClosed, back and stage at construction, so invoking this no-argument function
 * calls goBack with those fixed values.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableState

private class GoBackReference(
    private val busy: Boolean,
    private val editClosed: Boolean,
    private val back: () -> Unit,
    private val stage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        goBack(busy, editClosed, back, stage)
    }
}
