/*
 * Wraps a bonus-id state as a String callback that hands each value to setBonusId.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableState

private class BonusIdSetter(private val bonusId: MutableState<String?>) : (String) -> Unit {
    override operator fun invoke(value: String) = setBonusId(bonusId, value)
}
