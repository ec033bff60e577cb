/*
 * Stores overlay opacity and the normalized button position in a private SharedPreferences file.
 * Values are clamped on write, and opacity is also clamped on read. Writes use apply, so they
 * reach disk asynchronously. Callers can register listeners to be told when these keys change.
 */
package ru.dalvitra.driverassistant.overlay

import android.content.Context
import android.content.SharedPreferences

/** Persisted overlay settings whose position is normalized for every screen size. */
class OverlayPreferences(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    var opacity: Float
        get() = OverlayOpacity.clamp(preferences.getFloat(KEY_OPACITY, 0.8f))
        set(value) {
            preferences.edit().putFloat(KEY_OPACITY, OverlayOpacity.clamp(value)).apply()
        }

    var position: NormalizedOverlayPosition
        get() = NormalizedOverlayPosition(
            xFraction = preferences.getFloat(KEY_X_FRACTION, DEFAULT_X_FRACTION),
            yFraction = preferences.getFloat(KEY_Y_FRACTION, DEFAULT_Y_FRACTION),
        )
        set(value) {
            preferences.edit()
                .putFloat(KEY_X_FRACTION, value.xFraction.coerceIn(0f, 1f))
                .putFloat(KEY_Y_FRACTION, value.yFraction.coerceIn(0f, 1f))
                .apply()
        }

    /**
     * SharedPreferences does not keep a strong reference to the listener, so the caller must hold
     * it for as long as it should fire.
     */
    fun registerListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        preferences.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    companion object {
        /**
         * Public so other code can open the same file and recognise opacity changes in a listener,
         * unlike the position keys.
         */
        const val PREFERENCES_NAME = "overlay_preferences"
        const val KEY_OPACITY = "opacity"
        private const val KEY_X_FRACTION = "x_fraction"
        private const val KEY_Y_FRACTION = "y_fraction"
        private const val DEFAULT_X_FRACTION = 0.95f
        private const val DEFAULT_Y_FRACTION = 0.45f
    }
}
