/*
 * Orders shifts newest first by swapping the arguments, so a later startedAt sorts earlier.
 */
package ru.dalvitra.driverassistant.product

private class ShiftsByStartedAtDescending : Comparator<Shift> {
    override fun compare(a: Shift, b: Shift): Int {
        return compareValues(b.startedAt, a.startedAt)
    }
}
