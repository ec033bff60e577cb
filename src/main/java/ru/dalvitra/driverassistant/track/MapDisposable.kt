/*
 * Tears down a MapView when the Compose effect that owns it leaves composition. The Ref flags are
 * shared with the code that drives the map's lifecycle. disposed is raised first so
 * MemoryCallbacks stops forwarding memory signals. resumed and started decide which MapView
 * lifecycle calls are still owed before onDestroy.
 */
package ru.dalvitra.driverassistant.track

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import kotlin.jvm.internal.Ref

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

/** Снимает наблюдатель жизненного цикла и ComponentCallbacks2, останавливает MapView и сбрасывает состояния карты и стиля. */
class MapDisposable(
    private val disposed: Ref.BooleanRef,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val context: Context,
    private val memory: MemoryCallbacks,
    private val resumed: Ref.BooleanRef,
    private val view: MapView,
    private val started: Ref.BooleanRef,
    private val mapDelegate: MutableState<MapLibreMap?>,
    private val styleDelegate: MutableState<Style?>,
) : DisposableEffectResult {
    override fun dispose() {
        disposed.element = true; lifecycle.removeObserver(observer)
        context.applicationContext.unregisterComponentCallbacks(memory)
        // Pause and stop are sent only when their flags are set, so a view that never resumed or
        // started gets no unmatched calls.
        if (resumed.element) view.onPause(); if (started.element) view.onStop()
        // Clearing both states makes their readers see null instead of objects from the destroyed
        // view.
        view.onDestroy(); mapDelegate.value = null; styleDelegate.value = null
    }
}
