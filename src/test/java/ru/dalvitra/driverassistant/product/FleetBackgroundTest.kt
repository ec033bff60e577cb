/*
 * Runs each background path of the fleet and account sync features through the Android entry the
 * system would use: a Firebase message to FleetMessagingService, a PendingIntent broadcast to
 * FleetShiftReceiver, and JobService runs. A test first binds the device to a signed-in account
 * with bound(). It then feeds a park status event by push, runs the job that the push scheduled,
 * and checks the local store, the shown notification and the server's snapshot. Jobs are found by
 * their scheduler ids, so each run needs the job to have been scheduled by the step before it.
 */
package ru.dalvitra.driverassistant.product

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Context
import android.os.PersistableBundle
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService
import ru.dalvitra.driverassistant.StandInServers
import ru.dalvitra.driverassistant.auth.AuthSession
import ru.dalvitra.driverassistant.stubs.StandIns

/** The background jobs, each started through its own Android entry, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class FleetBackgroundTest {
    /**
     * The rule is active around each test, and the sign-in, sync and park HTTP calls below go to
     * the servers it provides.
     */
    @get:Rule val servers = StandInServers()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val scheduler = context.getSystemService(JobScheduler::class.java)
    private val notifications = context.getSystemService(NotificationManager::class.java)
    private val config = testConfig
    /**
     * Whole epoch seconds, the unit of the status event times built below.
     */
    private val now get() = System.currentTimeMillis() / 1000

    /** A device (with an open shift, in a day book if [dayBook]) whose account a first sync bound to the signed-in driver. */
    private fun bound(phone: String, openShift: Boolean = true, dayBook: Boolean = false): AuthSession = signIn(context, phone).also {
        // Writes shift "s1", begun an hour ago at odometer 1000 with no end, so it stays open.
        ProductDatabase(context).use { database ->
            val shift = Shift("s1", System.currentTimeMillis() - 3_600_000, null, 1000, null, config)
            // A day book stores the shift through its own writer with no previous version;
            // otherwise the plain config is saved, and the shift only when openShift is set.
            if (dayBook) {
                database.createDayProfile(config, DayTerms(LocalDate.now().minusDays(1), 200_000, 0, 0, "daily", 0, false, 0, 10_000, false))
                database.saveDayShift(shift, null, System.currentTimeMillis())
            } else {
                database.saveConfig(config)
                if (openShift) database.saveShift(shift)
            }
            // With consent given, the first sync must end on the "saved" screen; that binds the
            // store to this account, which the later pending() and snapshot checks rely on.
            val api = HttpAccountSyncApi("https://sync.example", false, context = context)
            val engine = AccountSyncEngine(database, api, UnifiedClient.installation(context, database)) { accountSession(context) }
            assertEquals("saved", engine.run(consent = true).screen)
        }
    }

    /** Runs the pending job [id] as the scheduler would, waiting for jobFinished. */
    private fun <T : JobService> runJob(type: Class<T>, id: Int, extras: PersistableBundle = scheduler.getPendingJob(id).extras): ShadowJobService {
        // The default extras come from the pending job, so [id] must already be scheduled unless
        // extras are passed in.
        val service = Robolectric.buildService(type).create().get()
        val shadow = Shadow.extract<ShadowJobService>(service)
        // onStartJob must return true, meaning the work goes on in the background and reports back
        // through jobFinished.
        assertTrue(service.onStartJob(JobParameters(null, null, id, extras, null, null, 0, false, false, false, null, null, null)))
        val until = System.currentTimeMillis() + 30_000
        // Polls every 20 ms for up to 30 s; the assert after the loop fails the test if the job
        // never finished.
        while (!shadow.isJobFinished && System.currentTimeMillis() < until) Thread.sleep(20)
        assertTrue(shadow.isJobFinished)
        // The shadow is returned so callers can check whether the job asked to be rescheduled.
        return shadow
    }

    /**
     * Creates the messaging service and hands it a data-only message of type fleet_status, version
     * 1, that carries the encoded event.
     */
    private fun push(event: String) = Robolectric.buildService(FleetMessagingService::class.java).create().get()
        .onMessageReceived(RemoteMessage.Builder("park@fcm.googleapis.com")
            .setData(mapOf("type" to "fleet_status", "version" to "1", "event_id" to event)).build())

    /**
     * Reads the account's snapshot from the server and decodes its payload, so the assertions see
     * what a sync actually uploaded.
     */
    private fun serverShifts(session: AuthSession) = AccountSnapshot.decode(
        HttpAccountSyncApi("https://sync.example", false).snapshot(session.token).getString("payload"),
    ).shifts

    /**
     * Null when no notification with the shift id is active, and also when more than one is.
     */
    private fun shown(): Notification? = notifications.activeNotifications.singleOrNull { it.id == FleetShiftNotifications.ID }?.notification

    @Test
    fun syncJobUploadsAChangedSnapshot() {
        // Bound with no open shift, so the first sync uploads none; "s2" is written after binding,
        // so only the job can carry it.
        val session = bound("79990000031", openShift = false)
        ProductDatabase(context).use { it.saveShift(Shift("s2", System.currentTimeMillis(), null, 1000, null, config)) }
        AccountSyncJob.schedule(context)
        // Asking for no reschedule means the upload went through in this run.
        assertFalse(runJob(AccountSyncJob::class.java, 371).isRescheduleNeeded)
        // The server holds exactly the shift that was added after binding.
        assertEquals(listOf("s2"), serverShifts(session).map { it.id })
    }

    @Test
    fun aParkPushProposesAPauseThatTheNotificationCarriesToTheServer() = pausesFromTheNotification("79990000032", false)

    // A day book saves the paused shift through its own writer.
    @Test
    fun theNotificationPausesAShiftOfTheDayBook() = pausesFromTheNotification("79990000037", true)

    private fun pausesFromTheNotification(phone: String, dayBook: Boolean) {
        val session = bound(phone, dayBook = dayBook)
        // The driver went offline 30 s ago; the park confirmed it after 20 s offline.
        val t = now
        val event = StandIns.park.statusEvent(phone, listOf(
            Triple("free", t - 600, t - 50), Triple("offline", t - 30, t - 28), Triple("offline", t - 30, t - 2),
        ))
        push(event)
        // The push left FleetPushJob pending under 373; running it turns the event into a pending
        // stop proposal for the open shift "s1" and shows the notification.
        runJob(FleetPushJob::class.java, 373)
        assertEquals(FleetShiftProposal(event, "stop", "s1"), ProductDatabase(context).use { FleetShiftStore(it).pending(session, System.currentTimeMillis()) })
        // Finds the pause action by its title and reads its PendingIntent through the Robolectric
        // shadow.
        val pause = shadowOf(requireNotNull(shown()).actions.single { it.title.toString() == "На паузу" }.actionIntent)
        assertTrue(pause.isBroadcast)
        // The receiver gets the intent wrapped by the PendingIntent, as the broadcast would
        // deliver it, and leaves FleetPauseJob pending for the next step.
        FleetShiftReceiver().onReceive(context, pause.savedIntent)
        runJob(FleetPauseJob::class.java, FleetPauseJob.ID)
        assertEquals(true, ProductDatabase(context).use { it.activeShift()?.paused })
        // A sync then carries the paused state on to the account's snapshot.
        runJob(AccountSyncJob::class.java, 371)
        assertEquals(true, serverShifts(session).single().paused)
    }

    @Test
    fun aReminderShowsTheNotificationWhenItIsDue() {
        bound("79990000033", openShift = false)
        // The driver is back on the line since 8 s ago: the prompt is due 10 s after the change.
        val t = now
        push(StandIns.park.statusEvent("79990000033", listOf(Triple("offline", t - 900, t - 40), Triple("free", t - 8, t - 1))))
        runJob(FleetPushJob::class.java, 373)
        // The prompt is not yet due, so the push job shows nothing and schedules a reminder
        // instead.
        assertNull(shown())
        val reminder = requireNotNull(scheduler.getPendingJob(FleetReminderJob.ID))
        // Waits out the reminder's latency in real time; by the comment's numbers that is about 2
        // s, so the prompt is due when the reminder runs.
        Thread.sleep(reminder.minLatencyMillis)
        runJob(FleetReminderJob::class.java, FleetReminderJob.ID)
        assertEquals("Вы вышли на линию", requireNotNull(shown()).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun aPushOlderThanTwoMinutesIsIgnored() {
        val session = bound("79990000034")
        val t = now
        push(StandIns.park.statusEvent("79990000034", listOf(
            Triple("free", t - 600, t - 50), Triple("offline", t - 30, t - 28), Triple("offline", t - 30, t - 2),
        )))
        // The job starts only after the push is two minutes old.
        val late = PersistableBundle(scheduler.getPendingJob(373).extras).apply { putLong("received", getLong("received") - 121_000) }
        // With "received" moved back 121 s, just past the two-minute limit, the job ends for good:
        // no reschedule, no stored proposal and no notification.
        assertFalse(runJob(FleetPushJob::class.java, 373, late).isRescheduleNeeded)
        assertNull(ProductDatabase(context).use { FleetShiftStore(it).pending(session, System.currentTimeMillis()) })
        assertNull(shown())
    }
}
