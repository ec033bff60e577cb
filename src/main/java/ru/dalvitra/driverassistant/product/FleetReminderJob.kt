/*
 * Runs FleetShiftNotifications.refresh as a scheduled job on one shared background thread.
 * schedule queues job ID 374 with the given minimum delay, a deadline five seconds later, and
 * persistence across reboots. onStartJob returns true, so the job stays open until jobFinished
 * runs in finally, even when refresh throws.
 */
package ru.dalvitra.driverassistant.product

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import java.util.concurrent.Executors

class FleetReminderJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        worker.execute {
            try {
                FleetShiftNotifications.refresh(applicationContext)
            } finally {
                jobFinished(params, false)
            }
        }
        return true
    }

    /**
     * Returning true asks the system to reschedule a job it stopped early.
     */
    override fun onStopJob(params: JobParameters) = true

    companion object {
        const val ID = 374
        private val worker = Executors.newSingleThreadExecutor()

        fun schedule(context: Context, delay: Long) {
            context.getSystemService(JobScheduler::class.java).schedule(
                JobInfo.Builder(ID, ComponentName(context, FleetReminderJob::class.java))
                    .setMinimumLatency(delay)
                    .setOverrideDeadline(delay + 5_000)
                    .setPersisted(true)
                    .build(),
            )
        }
    }
}
