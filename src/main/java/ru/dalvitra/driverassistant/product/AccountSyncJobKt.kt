@file:JvmName("AccountSyncJobKt")

package ru.dalvitra.driverassistant.product

import android.content.Context

import ru.dalvitra.driverassistant.auth.AuthSession
import ru.dalvitra.driverassistant.auth.AuthStore

/**
 * Null when no session is stored, it has expired, or a field is missing or malformed.
 */
internal fun accountSession(context: Context): AuthSession? = runCatching {
    val stored = AuthStore(context).read()
        .optJSONObject("session")
        ?: return@runCatching null
    // expires_at is in epoch seconds, and the boundary second counts as expired.
    if (stored.getLong("expires_at") <= System.currentTimeMillis() / 1_000) {
        return@runCatching null
    }
    AuthSession(
        phoneE164 = stored.getString("phone"),
        userId = stored.getString("user_id"),
        token = stored.getString("token"),
        expiresAt = stored.getLong("expires_at"),
    )
}.getOrNull()
