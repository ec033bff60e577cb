/*
 * Unregisters a preferences change listener when the Compose effect that returned this object is
 * disposed.
 */
package ru.dalvitra.driverassistant.product

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

/** Снимает слушатель изменений настроек вместе с корнем подсказок. */
class ProvideContextualHintsDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Removes the exact listener instance that was registered, so no more preference change
        // callbacks reach it.
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
