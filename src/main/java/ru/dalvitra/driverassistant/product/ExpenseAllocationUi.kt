/*
 * Provides composition locals for the current allocation and order snapshot. Shift display helpers
 * prefer data from these locals and otherwise fall back to the shift's own figures.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Both locals default to null, which makes every helper below use its fallback path.
 */
val LocalExpenseAllocation = staticCompositionLocalOf<ExpenseAllocation?> { null }

val LocalOrderState = staticCompositionLocalOf<ProductSnapshot?> { null }

@Composable
fun Shift.displayPartial(): Boolean {
    val snapshot = LocalOrderState.current
    return snapshot != null && OrderAttribution.partial(snapshot, this)
}

@Composable
fun Shift.displayIncomplete(): Boolean {
    val snapshot = LocalOrderState.current
    return if (snapshot != null) {
        // With a snapshot, an open shift is projected at the current time; without one, a
        // standalone shift is incomplete only while its reported income is missing.
        !ShiftProjection.calculate(snapshot, this, endedAt ?: System.currentTimeMillis()).finance.incomeKnown
    } else standalone && reportedIncome == null
}

@Composable
fun Shift.displayWorkMillis(now: Long): Long {
    val snapshot = LocalOrderState.current
    return if (snapshot != null) OrderAttribution.workMillis(snapshot, this, now) else workMillis(now)
}

@Composable
fun Shift.displayTripCount(): Int {
    val snapshot = LocalOrderState.current
    return if (snapshot != null) OrderAttribution.count(snapshot, this) else completedTripCount()
}

@Composable
fun Shift.displayFinances(now: Long): ShiftFinance {
    val allocation = LocalExpenseAllocation.current
    // The allocation is preferred, then a projection from the snapshot, then the shift's own
    // finances.
    val projectedFinance = allocation?.finance(this) ?: LocalOrderState.current?.let {
        ShiftProjection.calculate(it, this, now).finance
    }
    return projectedFinance ?: finances(now)
}

@Composable
fun Shift.displayProjection(now: Long): ShiftProjectionResult {
    // Without a snapshot the projection sees only this shift under its own configuration.
    val snapshot = LocalOrderState.current ?: ProductSnapshot(config, listOf(this))
    return ShiftProjection.calculate(snapshot, this, now)
}

@Composable
fun Shift.displayMeters(now: Long): Long? = displayProjection(now).knownMeters
