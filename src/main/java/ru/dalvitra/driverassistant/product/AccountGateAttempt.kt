/*
 * Runs one foreground account sync against the remote API using a database opened only for this
 * call. The engine's activation, backup and session hooks are wired to UnifiedClient and
 * accountSession. Any exception, including one from the follow-up refreshes, becomes a failure
 * status.
 */
package ru.dalvitra.driverassistant.product

import android.content.Context

internal fun attemptAccountSync(
    context: Context,
    consent: Boolean,
    hasData: Boolean
): SyncStatus = runCatching {
    ProductDatabase(context).use { database ->
        val engine = AccountSyncEngine(
            database = database,
            api = HttpAccountSyncApi("https://cloud-api.fleet-sync.example", false, context = context),
            unifiedInstallation = UnifiedClient.installation(context, database),
            activateUnified = { grant, period, rollover ->
                UnifiedClient.activate(context, database, grant, period, rollover)
            },
            activateFleetHistory = { grant, period, history ->
                UnifiedClient.activateFleetHistory(context, database, grant, period, history)
            },
            backupAccounting = { owner, payload ->
                UnifiedClient.backupAccounting(context, owner, payload)
            },
            currentSession = { accountSession(context) })
        // Notifications are refreshed after every completed run, whatever its result. Push
        // registration syncs only when the run reports the saved screen.
        engine.run(consent, AccountSyncTrigger.FOREGROUND).also {
            FleetShiftNotifications.refresh(context)
            if (it.screen == "saved") {
                FleetPushRegistration.sync(context, database)
            }
        }
    }
}.getOrElse {
    // A failure with data already on screen is a sync error; otherwise the load itself failed.
    SyncStatus(if (hasData) "error" else "loaderror")
}
