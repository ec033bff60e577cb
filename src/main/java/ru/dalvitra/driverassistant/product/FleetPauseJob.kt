/*
 * Runs a driver's pause request for a fleet shift in the background. schedule captures the tapped
 * event, the click time, a digest of the session token, the sync generation and the current order
 * into persisted extras. onStartJob replays them on a single worker thread through
 * FleetPauseAction.apply. A FleetPushRuns registry, keyed from the same extras, lets onStopJob and
 * onDestroy end a run so that its session supplier yields null and its completion is skipped. Work
 * and retries happen only while the click passes freshFleetPush.
 */
package ru.dalvitra.driverassistant.product

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import java.util.concurrent.Executors
import ru.dalvitra.driverassistant.auth.AuthStore

class FleetPauseJob : JobService() {
    private val worker = Executors.newSingleThreadExecutor()
    private val runs = FleetPushRuns()

    /**
     * The same event, click time and session digest always give the same key, so onStopJob finds
     * the run that onStartJob began.
     */
    private fun key(params: JobParameters): String = "${params.extras.getString(EVENT)}:${params.extras.getLong(CLICKED)}:${params.extras.getString(SESSION)}"

    override fun onStartJob(params: JobParameters): Boolean {
        val run = runs.begin(key(params))
        worker.execute {
            // retry is true when the action threw or returned true, and only while the click is
            // still fresh, so a failure 150 s after the click gives false.
            val retry = runCatching {
                val extras = params.extras
                val now = System.currentTimeMillis()
                // A stale click, or one stamped in the future, ends with no retry and never opens
                // the database.
                if (!freshFleetPush(extras.getLong(CLICKED), now)) false else ProductDatabase(this).use { database ->
                    val api = HttpAccountSyncApi("https://sync.example", false, context = this)
                    FleetPauseAction.apply(
                        database, api, AuthStore.installation(this),
                        requireNotNull(extras.getString(EVENT)), extras.getLong(CLICKED),
                        extras.getLong("generation"), requireNotNull(extras.getString(SESSION)),
                        observedOrderIds = extras.getStringArray(ORDERS)?.toList().orEmpty()
                    ) {
                        // Once the run is no longer live, the action sees no session.
                        accountSession(this)?.takeIf { runs.live(run) }
                    }
                }
            }.let { result ->
                (result.isFailure || result.getOrNull() == true) &&
                    freshFleetPush(params.extras.getLong(CLICKED), System.currentTimeMillis())
            }
            // This is skipped for a stopped run, because onStopJob's return value has already
            // answered the scheduler.
            if (runs.live(run)) {
                // Each finish that won't be retried, whether it succeeded or gave up, hands over
                // to a general account sync.
                if (!retry) AccountSyncJob.schedule(this)
                FleetShiftNotifications.refresh(this)
                jobFinished(params, retry)
            }
        }
        // Returning true keeps the job open until jobFinished is called from the worker.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        runs.stop(key(params))
        // The job is rescheduled only while the click is still fresh.
        return freshFleetPush(params.extras.getLong(CLICKED), System.currentTimeMillis())
    }

    /**
     * shutdown lets tasks already queued finish but accepts no new ones.
     */
    override fun onDestroy() { runs.clear(); worker.shutdown(); super.onDestroy() }

    companion object {
        /**
         * Every pause uses this one ID, so scheduling again replaces a pending pause job.
         */
        const val ID = 375
        private const val EVENT = "event"; private const val SESSION = "session"; private const val ORDERS = "orders"; private const val CLICKED = "clicked"

        fun schedule(context: Context, event: String) {
            // Without a signed-in session nothing is scheduled.
            val session = accountSession(context) ?: return
            val clicked = System.currentTimeMillis()
            // Any failure while reading the database falls back to a plain account sync instead of
            // the pause job.
            val targets = runCatching {
                ProductDatabase(context).use { database ->
                    val rows = UnifiedAccountStorage(database).read()
                    // The pending interaction counts only if its id matches the tapped event, and
                    // otherwise no order ids are sent.
                    val pending = UnifiedInteraction.pending(rows, clicked)?.takeIf { it.id("id") == event }
                    val generation = AccountSyncStore(database).state().generation
                    generation to if (rows == null || pending == null) emptyList() else listOfNotNull(
                        UnifiedInteraction.command(rows, "pause", pending.id("shiftId"), clicked).currentOrderId
                    )
                }
            }.getOrNull() ?: return AccountSyncJob.schedule(context)
            val extras = PersistableBundle().apply {
                // Only a digest of the token goes into the persisted extras.
                putString(EVENT, event); putString(SESSION, AccountSnapshot.digest(session.token))
                putLong("generation", targets.first); putLong(CLICKED, clicked)
                putStringArray(ORDERS, targets.second.toTypedArray())
            }
            // The zero deadline runs the job as soon as any network is available. It survives
            // reboot, and backoff starts at 10 s.
            context.getSystemService(JobScheduler::class.java).schedule(
                JobInfo.Builder(ID, ComponentName(context, FleetPauseJob::class.java))
                    .setExtras(extras).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setOverrideDeadline(0).setPersisted(true)
                    .setBackoffCriteria(10_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build()
            )
        }
    }
}
