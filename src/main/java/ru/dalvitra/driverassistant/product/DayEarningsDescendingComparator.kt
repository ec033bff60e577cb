/*
 * Sorts DayEarnings values newest day first by comparing the right day against the left day.
 */
package ru.dalvitra.driverassistant.product

class DayEarningsDescendingComparator<T> : Comparator<Any> {
	override fun compare(left: Any, right: Any): Int =
		compareValues((right as DayEarnings).day, (left as DayEarnings).day)
}
