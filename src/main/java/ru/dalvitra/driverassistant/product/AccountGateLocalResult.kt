/*
 * Reads the local sync state, the signed-in user's accounting policy and the snapshot decoded from
 * their stored request, all in one database session. Any thrown error is returned as a failed
 * Result.
 */
package ru.dalvitra.driverassistant.product

import android.content.Context

internal fun loadLocalAccounting(
    context: Context,
    session: PilotSession
): Result<Triple<AccountSyncStore.State, AccountingPolicy?, ProductSnapshot?>> = runCatching {
    ProductDatabase(context).use { database ->
        val accounting = AccountSyncAccounting(database)
        val policy = session.auth?.let { accounting.policy(it.userId) }
        // Null without auth or without a stored request.
        val snapshot = session.auth?.let { auth ->
            accounting.request(auth.userId)
                ?.let { request -> UnifiedSnapshotCodec.decode(request.getString("payload")).reads.snapshot }
        }
        Triple(AccountSyncStore(database).state(false), policy, snapshot)
    }
}
