package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.DisposableEffectResult

/** Снимает цель только если она всё ещё принадлежит уходящему маячку. */
class HintTargetDisposable(
    private val store: HintStore,
    private val claim: HintClaim,
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check leaves a newer claim from another marker in place.
        if (store.active === claim) store.active = null
    }
}
