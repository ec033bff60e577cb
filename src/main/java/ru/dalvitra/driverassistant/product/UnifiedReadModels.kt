/*
 * Wraps one snapshot and serves the views derived from it. The presentation snapshot and the
 * legacy archive are each built lazily on first access. The financial, calendar and work-cost
 * projections each go through RecentProjection.get with a key from timeKey and a builder that
 * projects the snapshot at now.
 */
package ru.dalvitra.driverassistant.product

internal class UnifiedReadModels(
    private val value: UnifiedSnapshot
) {
    val snapshot by lazy { UnifiedPresentation.readSnapshot(value) }
    val archive by lazy { UnifiedLegacy.read(value.checkedRoot()) }
    private val financial = RecentProjection<UnifiedDayProjection>()
    private val calendar = RecentProjection<List<DayEarnings>>()
    private val workCosts = RecentProjection<UnifiedWorkCostProjection>()

    // Cache key: exact time while a shift is open, per minute when categories have rules, otherwise constant.
    private fun timeKey(now: Long): Long {
        // now must be non-negative and below 2^53, the range where every integer is exact in a
        // double.
        require(now in 0..<(1L shl 53))
        // Each shift must have started, and ended if it is closed, at or before now.
        require(
            snapshot.shifts.all { shift ->
                (shift.endedAt ?: shift.startedAt) <= now
            }
        )
        if (snapshot.shifts.any { shift -> shift.endedAt == null }) {
            return now
        }
        if (snapshot.categories.any { category -> category.rules.isNotEmpty() }) {
            // For example, now 125000 gives key 2, and so does every time up to 179999.
            return now.floorDiv(60_000)
        }
        // With no open shift and no category rules, every now shares key 0.
        return 0
    }

    fun financial(now: Long): UnifiedDayProjection = financial.get(timeKey(now)) {
        UnifiedDayAccounting.project(value, now)
    }

    fun calendar(now: Long): List<DayEarnings> = calendar.get(timeKey(now)) {
        UnifiedPresentation.readDays(value, now)
    }

    fun workCosts(now: Long): UnifiedWorkCostProjection = workCosts.get(
        timeKey(now)
    ) { UnifiedWorkCosts.project(value, now) }
}
