/*
 * Builds a route card bitmap for a shift. It opens a RouteStore, prunes it against the current
 * time and reads the shift's points. It then passes those points to RouteCard.render together with
 * the values the four Boolean states hold at this moment.
 */
package ru.dalvitra.driverassistant.product

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

import ru.dalvitra.driverassistant.track.RouteCard
import ru.dalvitra.driverassistant.track.RouteStore

private suspend fun CoroutineScope.renderRouteCard(
    context: Context,
    shift: Shift,
    cardTime: Long,
    map: MutableState<Boolean>,
    clean: MutableState<Boolean>,
    hourly: MutableState<Boolean>,
    trips: MutableState<Boolean>,
): Bitmap {
    // use closes the store after reading, even when prune or read throws.
    val points = RouteStore(context).use {
        it.prune(System.currentTimeMillis())
        it.read(shift.id)
    }
    return RouteCard.render(
        context, shift, cardTime, points, map.value,
        clean.value, hourly.value, trips.value,
        // Stops rendering once the calling coroutine is cancelled
        { ensureActive() },
    )
}
