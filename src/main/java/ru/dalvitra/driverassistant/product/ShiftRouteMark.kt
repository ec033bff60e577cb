/*
 * Marks the shift's summary as viewed at the current time, closing the route store afterwards.
 */
package ru.dalvitra.driverassistant.product

import android.content.Context
import ru.dalvitra.driverassistant.track.RouteStore

internal suspend fun markShiftSummaryViewed(context: Context, shift: Shift): Boolean =
    RouteStore(context).use { it.markSummaryViewed(shift.id, System.currentTimeMillis()) }
