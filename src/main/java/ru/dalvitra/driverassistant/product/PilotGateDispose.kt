/*
 * Serves as a DisposableEffect result whose dispose removes the observer from the owner's
 * lifecycle, so it receives no later lifecycle events.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class PilotGateDispose(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
