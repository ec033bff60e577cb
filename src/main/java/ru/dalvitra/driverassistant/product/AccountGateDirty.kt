package ru.dalvitra.driverassistant.product

import android.content.Context

// True when the signed-in owner has local changes the server has not acknowledged yet.
internal fun isAccountDirty(context: Context, session: PilotSession): Boolean =
    runCatching {
        // A read failure, another owner or a locked store all count as not dirty.
        ProductDatabase(context).use { database -> AccountSyncStore(database).state(false) }
    }.getOrNull()?.let {
        session.auth != null && it.owner == session.auth.userId && !it.locked && it.local != it.acknowledged
    } ?: false
