/*
 * Handles broadcasts that act on a fleet shift event. A "pause" is handed to FleetPauseJob. A
 * "dismiss" runs on a shared background worker while goAsync keeps the broadcast open. If unified
 * account storage exists, the change goes through UnifiedRuntime inside an AccountSyncStore
 * transaction; otherwise FleetShiftStore.act applies it. Account sync is then scheduled only on
 * success, and notifications are refreshed either way.
 */
package ru.dalvitra.driverassistant.product

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.dalvitra.driverassistant.auth.AuthStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FleetShiftReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Both extras are required; if either is missing, the broadcast is ignored.
        val id = intent.getStringExtra("fleet_shift_event") ?: return
        val action = intent.getStringExtra("fleet_shift_action") ?: return
        if (action !in listOf("pause", "dismiss")) return
        if (action == "pause") {
            FleetPauseJob.schedule(context, id)
            return
        }
        // The pending result must be finished on every path, so the finally block also covers the
        // early return when there is no session.
        val result = goAsync()
        worker.execute {
            try {
                val session = accountSession(context) ?: return@execute
                val stamp = System.currentTimeMillis()
                // Any exception, including a failed require, is caught here, so it only suppresses
                // sync scheduling.
                val closing = runCatching {
                    ProductDatabase(context).use { database ->
                        val unified = UnifiedAccountStorage(database).read()
                        if (unified != null) {
                            val sync = AccountSyncStore(database)
                            sync.transaction {
                                val account = sync.state()
                                // The account must belong to the session user, be unlocked and
                                // have no claim, and the token must be unchanged since the first
                                // lookup.
                                require(account.owner == session.userId && !account.locked && account.claim == null)
                                require(accountSession(context)?.token == session.token)
                                val snapshot = requireNotNull(UnifiedAccountStorage(database).read())
                                val proposal = requireNotNull(UnifiedInteraction.pending(snapshot, stamp))
                                // The pending proposal at this timestamp must carry the
                                // broadcast's id, so a stale notification fails here.
                                require(proposal.id("id") == id)
                                val runtime = UnifiedRuntime(database, AuthStore.installation(context))
                                if (action == "dismiss") {
                                    runtime.change(snapshot, stamp) { value, _ -> UnifiedInteraction.dismiss(value, id) }
                                } else {
                                    runtime.command(snapshot, UnifiedInteraction.command(
                                        snapshot,
                                        "pause",
                                        proposal.id("shiftId"),
                                        stamp
                                    ), stamp)
                                }
                            }
                        } else {
                            // Without unified storage, FleetShiftStore applies the action,
                            // rechecking the token through the supplied lambda.
                            database.mutateAndRefresh(stamp) {
                                val store = FleetShiftStore(database)
                                store.act(session, id, action, stamp, {
                                    accountSession(context)?.token == session.token
                                }) {
                                    if (action == "pause") {
                                        val active = database.load().shifts.single { it.endedAt == null }
                                        database.updateShift(active.pause(stamp))
                                    }
                                }
                            }
                        }
                    }
                }
                if (closing.isSuccess) AccountSyncJob.schedule(context)
                FleetShiftNotifications.refresh(context)
            } finally {
                result.finish()
            }
        }
    }

    companion object {
        /**
         * Lives in the companion, so every receiver instance queues its work on this one thread,
         * one broadcast at a time.
         */
        private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
