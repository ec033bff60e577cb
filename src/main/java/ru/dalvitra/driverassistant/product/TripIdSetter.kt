/*
 * Wraps a trip-id state as a String callback that hands each value to setTripId.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableState

private class TripIdSetter(private val tripId: MutableState<String?>) : (String) -> Unit {
    override operator fun invoke(value: String) = setTripId(tripId, value)
}
