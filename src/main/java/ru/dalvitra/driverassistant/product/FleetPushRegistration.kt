/*
 * Posts this device's push token, or null when notifications are off, to the account server
 * together with the sync generation. sync goes ahead only for the signed-in owner of an unlocked
 * sync state with no claim, and it waits at most ten seconds for the Firebase token. Before
 * posting, and again before recording success, it rechecks live and checks that the session token
 * is unchanged, so a run that was superseded or an account that was switched leaves no record.
 * runCatching swallows every exception, including a token timeout.
 */
package ru.dalvitra.driverassistant.product

import android.app.NotificationManager
import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit
import org.json.JSONObject

internal object FleetPushRegistration {
    /**
     * Synchronized on the object, so syncs that overlap run one after another.
     */
    @Synchronized
    fun sync(context: Context, database: ProductDatabase, live: () -> Boolean = { true }) {
        runCatching {
            if (!live()) return@runCatching
            val session = accountSession(context) ?: return@runCatching
            val state = AccountSyncStore(database).state(false)
            if (state.owner != session.userId || state.locked ||
                state.claim != null) return@runCatching
            // A missing channel counts as enabled; only an explicitly muted one does not
            val enabled = context.getSystemService(NotificationManager::class.java)
                .let { manager ->
                    manager.areNotificationsEnabled() &&
                        manager.getNotificationChannel("fleet_shift_actions")
                            ?.importance != NotificationManager.IMPORTANCE_NONE
                }
            val token = if (enabled) Tasks.await(
                FirebaseMessaging.getInstance().token,
                10,
                TimeUnit.SECONDS,
            ) else null
            if (!live() || accountSession(context)?.token != session.token) return@runCatching
            AccountSyncPolicy.forContext(context).run {
                // The two keys carry the server, session, generation, token and permission state
                // that registrationDue is asked about and that registered records.
                val deviceKey = AccountSyncPolicy.key("https://api.product.example", session.token, session.userId, state.generation.toString())
                val tokenKey = AccountSyncPolicy.key("FIREBASE_APP_ID_PLACEHOLDER", token ?: "disabled", enabled.toString())
                if (!registrationDue(deviceKey, tokenKey)) return@runCatching
                HttpAccountSyncApi("https://api.product.example", false, context = context).pushDevice(
                    session.token,
                    JSONObject().put("token", token ?: JSONObject.NULL).put("generation", state.generation),
                )
                if (live()) {
                    if (accountSession(context)?.token == session.token) {
                        registered(deviceKey, tokenKey)
                    }
                }
            }
        }
    }
}
