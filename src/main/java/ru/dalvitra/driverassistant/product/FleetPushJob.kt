/*
 * Handles a fleet-status push. schedule stores the event id, the receipt time and a random run
 * key. onStartJob, on one worker thread and under AccountSyncEngine.lock, runs a full account
 * sync. If that sync saved, it fetches the park profile and stores it when its status event
 * matches the push. The profile goes through UnifiedRuntime when unified account rows exist, and
 * through FleetShiftStore otherwise. Every write re-checks that the run is live and the session
 * token unchanged. Nothing is retried once the push leaves the freshness window.
 */
package ru.dalvitra.driverassistant.product

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import java.util.UUID
import java.util.concurrent.Executors
import ru.dalvitra.driverassistant.auth.AuthFailure
import ru.dalvitra.driverassistant.auth.AuthStore

class FleetPushJob : JobService() {
    private val worker = Executors.newSingleThreadExecutor()
    private val runs = FleetPushRuns()

    /**
     * The random run_key keeps two pushes distinct even when they share an event and receipt time.
     */
    private fun key(params: JobParameters) =
        "${params.jobId}:${params.extras.getString("run_key")}:${params.extras.getString("event")}:${params.extras.getLong("received")}"

    override fun onStartJob(params: JobParameters): Boolean {
        val run = runs.begin(key(params))
        worker.execute {
            val retry = runCatching {
                val received = params.extras.getLong("received")
                // A stale push finishes without retry before the lock is taken.
                if (!freshFleetPush(received, System.currentTimeMillis())) return@runCatching false
                // Sync and profile writes hold the engine lock, so they can't interleave with
                // other work that holds it.
                synchronized(AccountSyncEngine.lock) {
                // This is checked again after waiting for the lock, because the run may have been
                // stopped meanwhile.
                if (!runs.live(run)) return@synchronized false
                val before = accountSession(this) ?: return@synchronized false
                val retrySync = ProductDatabase(this).use { database ->
                    val baseline = AccountSyncStore(database).state(false)
                    // The job does nothing, with no retry, when stored data belongs to another
                    // user, is locked, or has a claim pending.
                    if (baseline.owner != before.userId || baseline.locked || baseline.claim != null) return@use false
                    val api = HttpAccountSyncApi(
                        "https://sync.example",
                        false,
                        context = this
                    )
                    val result = AccountSyncEngine(
                        database,
                        api,
                        UnifiedClient.installation(this, database)
                    ) {
                        // The supplier yields null once the run stops or the token changes, for
                        // example after signing in as someone else.
                        accountSession(this)?.takeIf { runs.live(run) && it.token == before.token }
                    }.run()
                    // Only an "error" screen retries, and only while the push is fresh. Other
                    // screens finish for good.
                    if (result.screen == "saved") {
                        val payload = api.parkProfile(before.token)
                    val eventId = payload?.optJSONObject("status_event")?.optString("id")
                    // The profile is applied only when its status_event id equals the pushed
                    // event, and a mismatch still finishes without retry.
                    if (eventId == params.extras.getString("event")) {
                        // This generation was read before the sync. The writes require it
                        // unchanged, so a reset during the run aborts them.
                        val generation = baseline.generation
                        val current = UnifiedAccountStorage(database).read()
                        if (current != null) UnifiedRuntime(database, AuthStore.installation(this))
                            .receiveProfile(requireNotNull(payload), before.userId, System.currentTimeMillis()) {
                                // A failed require throws IllegalArgumentException, which the
                                // outer handler turns into a retryFleetPush decision.
                                require(
                                    runs.live(run) && accountSession(
                                        this@FleetPushJob
                                    )?.token == before.token &&
                                        AccountSyncStore(database).state().generation == generation
                                )
                            }
                        else FleetShiftStore(database).receive(payload, before, System.currentTimeMillis(), generation) {
                            runs.live(run) && accountSession(this@FleetPushJob)?.token == before.token
                        }
                        }
                        // A saved sync never retries, whether or not the profile was applied.
                        false
                    } else result.screen == "error" &&
                        freshFleetPush(received, System.currentTimeMillis())
                }
                // This refresh is skipped by the early exits inside the lock.
                if (runs.live(run)) FleetShiftNotifications.refresh(this)
                retrySync
                }
            }.getOrElse { error ->
                if (error !is Exception) throw error
                // Non-Exception throwables are rethrown. Exceptions retry while fresh, unless an
                // AuthFailure carries an account-ending code.
                retryFleetPush(
                    params.extras.getLong("received"),
                    System.currentTimeMillis(),
                    (error as? AuthFailure)?.code
                )
            }
            // jobFinished is skipped for a run that was stopped.
            if (runs.live(run)) jobFinished(params, retry)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        runs.stop(key(params))
        return freshFleetPush(params.extras.getLong("received"), System.currentTimeMillis())
    }

    override fun onDestroy() { runs.clear(); worker.shutdown(); super.onDestroy() }

    companion object {
        /**
         * One shared ID means a newer push replaces a pending one.
         */
        private const val ID = 373

        fun schedule(context: Context, event: String, high: Boolean) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            val extras = PersistableBundle().apply {
                putString("event", event)
                putLong("received", System.currentTimeMillis())
                putString("run_key", UUID.randomUUID().toString())
            }
            val result = scheduler.schedule(
                scheduleJob(
                    context,
                    extras,
                    high
                )
            )
            // When the expedited request is refused, the same extras are scheduled again as a
            // regular job.
            if (result == JobScheduler.RESULT_FAILURE) scheduler.schedule(scheduleJob(context, extras, false))
        }

        private fun scheduleJob(context: Context, extras: PersistableBundle, expedited: Boolean) =
            JobInfo.Builder(ID, ComponentName(context, FleetPushJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setExtras(extras)
                .setBackoffCriteria(10_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).apply {
                    // Expediting exists only from API 31. Every other case runs immediately
                    // through a zero deadline.
                    if (Build.VERSION.SDK_INT >= 31 && expedited) setExpedited(true)
                    else setOverrideDeadline(0)
                }.build()
    }
}
