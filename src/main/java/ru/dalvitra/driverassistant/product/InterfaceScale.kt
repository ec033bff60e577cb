/*
 * Derives the UI scale factor from a saved percentage, the system font scale and a width-based
 * cap. rememberInterfaceScale keeps the saved percent in Compose state, refreshed by a preferences
 * listener while composed, and interfaceScale turns that percent into a factor clamped to the cap.
 */
package ru.dalvitra.driverassistant.product

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext

const val INTERFACE_PREFS = "azimuth_interface"
const val INTERFACE_SCALE = "scale_percent"
/**
 * 0 means no fixed choice, so the system font scale is used.
 */
val interfaceScaleOptions = listOf(0, 70, 80, 90, 100, 110, 120, 130)
val LocalInterfaceScaleLimit = staticCompositionLocalOf { 130 }
fun interfaceScale(percent: Int, systemFontScale: Float, maximumPercent: Int = 130): Float {
    // Example: percent 0 with system scale 1.5 clamps to 1.3, and a maximum of 110 then caps it to
    // 1.1; a non-finite scale gives 1.
    val base = if (percent in interfaceScaleOptions && percent != 0) percent / 100f
        else systemFontScale.takeIf(Float::isFinite)?.coerceIn(.7f, 1.3f) ?: 1f
    return base.coerceAtMost(maximumPercent / 100f)
}
@Composable
fun rememberInterfaceScale(): Int {
    val context = LocalContext.current
    val preferences = remember(context) { context.getSharedPreferences(INTERFACE_PREFS, Context.MODE_PRIVATE) }
    val state = remember(preferences) { mutableIntStateOf(preferences.getInt(INTERFACE_SCALE, 0)) }
    DisposableEffect(preferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> if (key == null || key == INTERFACE_SCALE) state.intValue = preferences.getInt(INTERFACE_SCALE, 0) }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Rereads after registering so that an earlier change is not missed.
        state.intValue = preferences.getInt(INTERFACE_SCALE, 0)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Stored values outside the options, such as 75, become 0.
    return state.intValue.takeIf { it in interfaceScaleOptions } ?: 0
}
fun interfaceScaleLimit(widthDp: Float): Int = when {
    widthDp < 360f -> 100
    widthDp < 400f -> 110
    widthDp < 440f -> 120
    else -> 130
}
