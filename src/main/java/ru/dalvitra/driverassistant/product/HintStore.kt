/*
 * Mirrors dismissed hint names and the global hints-off flag from SharedPreferences into Compose
 * state, so the UI recomposes when they change. The currently shown hint claim is held only in
 * memory and is cleared as soon as its hint stops being eligible.
 */
package ru.dalvitra.driverassistant.product

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class HintStore(private val prefs: SharedPreferences) {
    var seen by mutableStateOf(
        prefs.getStringSet("seen", emptySet())?.toSet().orEmpty()
    )
        private set
    var disabled by mutableStateOf(prefs.getBoolean("disabled", false))
        private set
    var active by mutableStateOf<HintClaim?>(null)

    fun refresh() {
        seen = prefs.getStringSet("seen", emptySet())?.toSet().orEmpty()
        disabled = prefs.getBoolean("disabled", false)
        // After reloading from prefs, the active claim is dropped if its hint has since been
        // dismissed or hints were disabled.
        active = active?.takeIf { eligible(it.hint) }
    }

    fun eligible(hint: ContextHint) = !disabled && hint.name !in seen

    fun dismiss(hint: ContextHint) {
        // A new set is assigned rather than mutating the old one, so the state write is observed.
        seen = seen + hint.name
        prefs.edit().putStringSet("seen", seen).apply()
        if (active?.hint == hint) active = null
    }

    fun disable() {
        disabled = true
        prefs.edit().putBoolean("disabled", true).apply()
        active = null
    }
}
