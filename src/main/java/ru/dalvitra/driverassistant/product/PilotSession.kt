/*
 * Holds the pilot's phone, connection and auth state plus action callbacks as one value that
 * LocalPilotSession hands down the Compose tree.
 */
package ru.dalvitra.driverassistant.product

import ru.dalvitra.driverassistant.auth.AuthSession

/**
 * Every default is inert: the callbacks do nothing and setConnected reports false.
 */
data class PilotSession(
    val phone: String = "",
    val connected: Boolean = true,
    val setConnected: (Boolean) -> Boolean = { false },
    val logout: () -> Unit = {},
    val setupBack: () -> Unit = {},
    val verified: Boolean = false,
    val auth: AuthSession? = null,
    val reauthenticate: () -> Unit = {},
    val deleteAccount: () -> Unit = {},
    val refreshAuth: () -> Unit = {},
    val authBusy: Boolean = false,
)

/** The signed-in pilot, as PilotGate provides it; outside the gate an inert PilotSession(). */
val LocalPilotSession = androidx.compose.runtime.staticCompositionLocalOf { PilotSession() }
