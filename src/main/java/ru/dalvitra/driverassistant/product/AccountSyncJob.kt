/*
 * Runs account sync as a JobService, one run at a time on a single worker thread, with
 * AccountSyncRuns discarding work from stopped or superseded runs. A run honours the policy
 * cooldown and checks the stored sync state. It then runs AccountSyncEngine with UnifiedClient
 * callbacks, syncs fleet push registration after a save and reschedules itself with the returned
 * delay. schedule enqueues a one-off job (id 371) with a fresh run_key and keeps a persisted
 * 15-minute periodic job (id 372).
 */
package ru.dalvitra.driverassistant.product

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import java.util.UUID
import java.util.concurrent.Executors

class AccountSyncJob : JobService() {
  private val worker = Executors.newSingleThreadExecutor()
  private val runs = AccountSyncRuns()

  /**
   * Runs are told apart by the run_key extra set in schedule; without it the job id is used.
   */
  private fun identity(params: JobParameters): Any = params.extras.getString("run_key") ?: params.jobId

  /**
   * Returns true because the work continues on the worker; jobFinished is called only when finish
   * accepts the run.
   */
  override fun onStartJob(params: JobParameters): Boolean {
    val run = runs.begin(params.jobId, identity(params))
    worker.execute {
      if (runs.live(run)) {
        // Any exception is treated as a 60-second retry.
        val retry = runCatching { syncOnce(params, run) }.getOrDefault(60L)
        if (runs.live(run)) FleetShiftNotifications.refresh(applicationContext)
        if (runs.finish(run)) {
          jobFinished(params, false)
          // Retry is in seconds and becomes a one-off job delay, so 60 gives 60000 ms.
          if (retry > 0) schedule(applicationContext, delayMillis = retry * 1_000)
        }
      }
    }
    return true
  }

  // Returns the delay in seconds before the next attempt, or 0 when none is needed.
  private fun syncOnce(params: JobParameters, run: AccountSyncRuns.Run): Long {
    // Without a session there is nothing to sync and no retry.
    val session = accountSession(applicationContext) ?: return 0
    val scope = AccountSyncPolicy.key("https://sync.example".trimEnd('/'), session.token)
    val cooldown = AccountSyncPolicy.forContext(applicationContext).remaining(scope)
    if (cooldown > 0) return cooldown
    ProductDatabase(applicationContext).use { database ->
      val before = AccountSyncStore(database).state(false)
      // No retry when no owner holds the sync state, or when it is locked without a claim.
      if (before.owner == null || before.locked && before.claim == null) return 0
      val ownerVersion = before.local; val syncedVersion = before.acknowledged
      val result = AccountSyncEngine(
        database,
        HttpAccountSyncApi("https://sync.example", false, context = applicationContext),
        UnifiedClient.installation(applicationContext, database),
        { owner, generation, join -> UnifiedClient.activate(applicationContext, database, owner, generation, join) },
        { owner, generation, binding -> UnifiedClient.activateFleetHistory(applicationContext, database, owner, generation, binding) },
        { owner, body -> UnifiedClient.backupAccounting(applicationContext, owner, body) },
        { accountSession(applicationContext)?.takeIf { runs.live(run) && it.token == session.token } },
      ).run(trigger = if (params.jobId == 372) AccountSyncTrigger.PERIODIC else AccountSyncTrigger.EXPLICIT)
      if (result.screen == "saved" && runs.live(run)) FleetPushRegistration.sync(applicationContext, database) { runs.live(run) }
      // Error screens retry no sooner than 60 seconds, so a retryAfter of 10 becomes 60; every
      // other screen needs no retry.
      return if (result.screen in listOf("error", "claimederror", "loaderror")) result.retryAfter.coerceAtLeast(60) else 0
    }
  }

  override fun onStopJob(params: JobParameters): Boolean {
    // Returning true asks JobScheduler to reschedule the stopped job under its backoff policy.
    runs.stop(params.jobId, identity(params))
    return true
  }

  override fun onDestroy() {
    // shutdown lets an already submitted task finish but accepts no new ones.
    runs.clear()
    worker.shutdown()
    super.onDestroy()
  }

  companion object {
    fun schedule(context: Context, immediate: Boolean = true, delayMillis: Long = 2_000) {
      if ("https://sync.example".isBlank()) return
      val scheduler = context.getSystemService(JobScheduler::class.java)
      val component = ComponentName(context, AccountSyncJob::class.java)
      fun identity() = PersistableBundle().apply { putString("run_key", UUID.randomUUID().toString()) }
      // Scheduling id 371 again replaces a pending one-off job, and the latency is never below
      // 2000 ms.
      if (immediate) scheduler.schedule(JobInfo.Builder(371, component)
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setExtras(identity())
        .setMinimumLatency(delayMillis.coerceAtLeast(2_000))
        .setBackoffCriteria(60_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
        .build())
      // The periodic job is only scheduled when absent, so repeated calls do not restart its
      // 900000 ms period; setPersisted keeps it across reboots.
      if (scheduler.getPendingJob(372) == null) scheduler.schedule(JobInfo.Builder(372, component)
        .setExtras(identity())
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPeriodic(900_000)
        .setPersisted(true)
        .build())
    }
  }
}
