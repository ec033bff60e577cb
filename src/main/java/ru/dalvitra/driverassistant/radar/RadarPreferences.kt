/*
 * Keeps the radar overlay settings in a private SharedPreferences file: the selected tariff ids,
 * the window position as screen fractions, the appearance, and two flags. Appearance is normalized
 * both when read and when written, and a stored position that is not finite falls back to its
 * default. Every setter writes with apply, and listen and unlisten let callers observe changes.
 */
package ru.dalvitra.driverassistant.radar

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color

import ru.dalvitra.driverassistant.overlay.NormalizedOverlayPosition

internal class RadarPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("radar_preferences", Context.MODE_PRIVATE)

    var selected: Set<String>
        get() = radarSelectedIds(prefs.getStringSet("tariffs", null))
        set(value) {
            // At least one id must be a class known to RadarParserV1; otherwise an
            // IllegalArgumentException is thrown and nothing is stored.
            require(value.any(RadarParserV1.names::containsKey))
            prefs.edit().putStringSet("tariffs", radarSelectedIds(value)).apply()
        }

    /**
     * Default position is 95% across and 30% down. It is written as two separate float keys in one
     * edit.
     */
    var position: NormalizedOverlayPosition
        get() = NormalizedOverlayPosition(
            prefs.getFloat("x", 0.95f).finiteOr(0.95f),
            prefs.getFloat("y", 0.30f).finiteOr(0.30f)
        )
        set(value) { prefs.edit().putFloat("x", value.xFraction).putFloat("y", value.yFraction).apply() }

    /**
     * Defaults are 20sp text, 20% background transparency and white text.
     */
    var appearance: RadarOverlayAppearance
        get() = RadarOverlayAppearance(
            prefs.getInt("sizeSp", 20),
            prefs.getInt("backgroundTransparency", 20),
            prefs.getInt("textColor", Color.WHITE)
        ).normalized()
        set(value) {
            val normalized = value.normalized()
            prefs.edit()
                .putInt("sizeSp", normalized.sizeSp)
                .putInt("backgroundTransparency", normalized.backgroundTransparency)
                .putInt("textColor", normalized.textColor)
                .apply()
        }

    var overlayWanted: Boolean
        get() = prefs.getBoolean("overlayWanted", false)
        set(value) { prefs.edit().putBoolean("overlayWanted", value).apply() }

    var notificationAsked: Boolean
        get() = prefs.getBoolean("notificationAsked", false)
        set(value) { prefs.edit().putBoolean("notificationAsked", value).apply() }

    /**
     * A listener registered here must be removed with the same instance through unlisten.
     */
    fun listen(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unlisten(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    // NaN and infinite stored values fall back to the default
    private fun Float.finiteOr(fallback: Float) =
        if (kotlin.math.abs(this) <= Float.MAX_VALUE) this else fallback
}
