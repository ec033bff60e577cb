/*
 * Sorts pairs by the time of the ShiftEvent in their second element, latest first.
 */
package ru.dalvitra.driverassistant.product

class ShiftEventPairDescendingComparator<T> : Comparator<Any> {
	override fun compare(left: Any, right: Any): Int =
		compareValues(
			((right as Pair<*, *>).second as ShiftEvent).at,
			((left as Pair<*, *>).second as ShiftEvent).at,
		)
}
