/*
 * Casts both elements to Shift and compares their start times, boxed as Long.
 */
package ru.dalvitra.driverassistant.product;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Orders shifts by start time, latest first.
public final class ShiftStartedAtDescendingComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        // Putting second before first reverses the natural order; any non-Shift element fails the
        // cast.
        return ComparisonsKt.compareValues(Long.valueOf(((Shift) second).getStartedAt()),
                Long.valueOf(((Shift) first).getStartedAt()));
    }
}
