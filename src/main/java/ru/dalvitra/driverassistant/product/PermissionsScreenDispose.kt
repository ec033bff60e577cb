/*
 * Unregisters the given lifecycle observer from its owner's lifecycle when the Compose
 * DisposableEffect that returns this object leaves composition or restarts.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class PermissionsScreenDispose(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
