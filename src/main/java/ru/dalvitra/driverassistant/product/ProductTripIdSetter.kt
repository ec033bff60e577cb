/*
 * Wraps a trip-id state holder as a (String) -> Unit callback that forwards to setTripId.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableState

private class ProductTripIdSetter(private val tripId: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) = setTripId(tripId, value)
}
