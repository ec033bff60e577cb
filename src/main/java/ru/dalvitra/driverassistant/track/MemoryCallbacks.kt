/*
 * Forwards memory pressure to a MapView until MapDisposable raises the shared disposed flag and
 * unregisters these callbacks from the application context.
 */
package ru.dalvitra.driverassistant.track

import android.content.ComponentCallbacks2
import android.content.res.Configuration

import kotlin.jvm.internal.Ref

import org.maplibre.android.maps.MapView

/**
 * Передаёт MapView сигнал нехватки памяти, пока карта не освобождена.
 */
class MemoryCallbacks(
    private val disposed: Ref.BooleanRef,
    private val view: MapView,
) : ComponentCallbacks2 {
    override fun onConfigurationChanged(config: Configuration) = Unit

    @Suppress("DEPRECATION")
    override fun onTrimMemory(level: Int) {
        // Levels at or above TRIM_MEMORY_RUNNING_LOW go through onLowMemory; lower levels are
        // ignored.
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) onLowMemory()
    }

    @Suppress("DEPRECATION")
    override fun onLowMemory() { if (!disposed.element) view.onLowMemory() }
}
