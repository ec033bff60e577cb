/*
 * Wraps a bonus-id state holder as a (String) -> Unit callback that forwards to setBonusId.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableState

private class ProductBonusIdSetter(private val bonusId: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) = setBonusId(bonusId, value)
}
