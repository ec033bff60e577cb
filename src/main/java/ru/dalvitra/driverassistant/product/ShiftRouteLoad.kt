/*
 * Opens a route store, prunes it against the current time, reads the shift's track points and
 * summary-viewed flag, then closes the store.
 */
package ru.dalvitra.driverassistant.product

import android.content.Context
import kotlin.Pair
import ru.dalvitra.driverassistant.track.RouteStore
import ru.dalvitra.driverassistant.track.TrackPoint

internal suspend fun loadShiftRoute(context: Context, shift: Shift): Pair<List<TrackPoint>, Boolean> =
    RouteStore(context).use { store ->
        store.prune(System.currentTimeMillis())
        store.read(shift.id) to store.summaryViewed(shift.id)
    }
