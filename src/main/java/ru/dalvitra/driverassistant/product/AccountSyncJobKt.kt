/*
 * Builds the signed-in session from stored auth data, returning null if none is usable or reading
 * fails.
 */
@file:JvmName("AccountSyncJobKt")

package ru.dalvitra.driverassistant.product

import android.content.Context
import ru.dalvitra.driverassistant.auth.AuthSession
import ru.dalvitra.driverassistant.auth.AuthStore

fun accountSession(context: Context): AuthSession? = runCatching {
    val saved = AuthStore(context).read()
    // Any stored deletion entry blocks the session.
    if (saved.has("deletion")) return null
    val session = saved.optJSONObject("session") ?: return null
    // expires_at is compared in epoch seconds, so a session expiring this very second is already
    // rejected.
    if (session.getLong("expires_at") <= System.currentTimeMillis() / 1000) return null
    AuthSession(
        phone = session.getString("phone"),
        userId = session.getString("user_id"),
        token = session.getString("token"),
        expiresAt = session.getLong("expires_at"),
    )
}.getOrNull()
