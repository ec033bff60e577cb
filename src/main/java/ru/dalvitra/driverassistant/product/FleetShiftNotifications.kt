package ru.dalvitra.driverassistant.product

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Bundle
import ru.dalvitra.driverassistant.R

object FleetShiftNotifications {
    const val CHANNEL = "fleet_shift_actions"
    const val ID = 381
    const val EVENT = "fleet_shift_event"
    const val ACTION = "fleet_shift_action"
    /**
     * Volatile because the getter reads it without taking the lock.
     */
    @Volatile private var appForeground = false
    /**
     * Generation counter, changed only under the lock: a foreground change or cancel bumps it, so
     * a refresh that read data outside the lock discards its result if anything happened
     * meanwhile.
     */
    private var refreshVersion = 0L

    var foreground: Boolean
        get() = appForeground
        set(value) = synchronized(this) {
            appForeground = value
            refreshVersion += 1
        }

    fun title(kind: String) = when (kind) {
        "start" -> "Вы вышли на линию"
        "stop" -> "Вы ушли с линии"
        "stop_order" -> "Вы ушли с линии"
        else -> "Вы снова на линии"
    }

    fun body(kind: String) = when (kind) {
        "start" -> "Начать смену в Азимуте?"
        "stop" -> "Поставить смену на паузу или завершить?"
        "stop_order" -> "Поставить смену на паузу или завершить?"
        else -> "Продолжить текущую смену?"
    }

    private fun intent(context: Context, event: FleetShiftProposal, action: String, receiver: Boolean): PendingIntent {
        // AzimuthActivity is named by its class name until it is in the build.
        val target = if (receiver) FleetShiftReceiver::class.java.name else "ru.dalvitra.driverassistant.product.AzimuthActivity"
        // The per-event, per-action data URI makes each PendingIntent distinct despite the shared
        // request code ID; without it, FLAG_UPDATE_CURRENT would let the last built action
        // overwrite the extras of all the others.
        val intent = Intent().setClassName(context, target)
            .setData(Uri.parse("azimuth-internal://fleet/${event.id}/$action"))
            .putExtra(EVENT, event.id)
            .putExtra(ACTION, action)
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        return if (receiver) PendingIntent.getBroadcast(context, ID, intent, flags)
        else PendingIntent.getActivity(
            context, ID,
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            flags
        )
    }

    @Suppress("DEPRECATION")
    @Synchronized
    fun cancel(context: Context) {
        // Bumping the version makes any in-flight refresh drop its snapshot instead of re-posting
        // after this cancel.
        refreshVersion += 1
        context.getSystemService(NotificationManager::class.java).cancel(ID)
        // 374 is the id of the scheduled reminder job
        context.getSystemService(JobScheduler::class.java).cancel(374)
    }

    @Suppress("DEPRECATION")
    fun refresh(context: Context) {
        // Only the version is taken under the lock; the database read below runs unlocked.
        val version = synchronized(this) {
            if (foreground) {
                cancel(context)
                return
            }
            refreshVersion += 1
            refreshVersion
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        val account = accountSession(context)
        if (account == null) {
            synchronized(this) {
                if (version == refreshVersion) cancel(context)
            }
            return
        }
        val now = System.currentTimeMillis()
        // Any read failure becomes null, which cancels the notification.
        val snapshot = runCatching {
            ProductDatabase(context).use { database ->
                val unified = UnifiedAccountStorage(database).read()
                if (unified == null) {
                    val store = FleetShiftStore(database)
                    val hint = store.pending(account, now, true) ?: return@use null
                    val state = store.read(account)
                    val presence = requireNotNull(state.presence)
                    // Without stored times, the reminder is due 10 s after the presence change and
                    // expires after 120 s.
                    Reminder(hint, state.reminderAt ?: presence.changedAt + 10_000L,
                        state.expiresAt ?: presence.changedAt + 120_000L)
                } else {
                    val sync = AccountSyncStore(database).state(false)
                    if (sync.owner != account.userId || sync.locked || sync.claim != null) return@use null
                    val hint = UnifiedInteraction.pending(unified, now, true) ?: return@use null
                    Reminder(FleetShiftProposal(hint.id("id"), hint.string("kind"),
                        hint.optionalId("shiftId")),
                        UnifiedInteraction.reminderDue(unified, hint),
                        UnifiedInteraction.reminderExpires(unified, hint))
                }
            }
        }.getOrNull()
        synchronized(this) {
            // A newer refresh, a cancel or a foreground switch happened during the read, so this
            // snapshot is stale.
            if (version != refreshVersion || foreground) return
            if (snapshot == null) {
                cancel(context)
                return
            }
            // Not due yet: clear what is shown and schedule the job for the remaining delay, e.g.
            // due 8000 ms ahead gives a delay of 8000.
            if (now < snapshot.due) {
                cancel(context)
                FleetReminderJob.schedule(context, snapshot.due - now)
                return
            }
            val hint = snapshot.hint
            context.getSystemService(JobScheduler::class.java).cancel(374)
            val CHANNEL_NAME = "\u0421\u043C\u0435\u043D\u0430 \u0447\u0435\u0440\u0435\u0437 \u043F\u0430\u0440\u043A" ; manager.createNotificationChannel(NotificationChannel(CHANNEL, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH))
            // If the user turned notifications or this channel off, nothing is posted.
            if (!manager.areNotificationsEnabled() || manager.getNotificationChannel(CHANNEL)!!.importance == NotificationManager.IMPORTANCE_NONE) return
            val builder = Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.az_design_compass).setColor(0xFFC993FF.toInt())
                .setLargeIcon(Icon.createWithResource(context, R.drawable.azimuth_launcher))
                .setContentTitle(title(hint.kind)).setContentText(body(hint.kind))
                .setStyle(Notification.BigTextStyle().bigText(body(hint.kind)))
                .setContentIntent(intent(context, hint, "open", false))
                .setDeleteIntent(intent(context, hint, "dismiss", true))
                .setOnlyAlertOnce(true).setAutoCancel(false)
                .setTimeoutAfter((snapshot.expires - now).coerceAtLeast(1L))
                .addExtras(Bundle().apply { putString(EVENT, hint.id) })
                .setVisibility(Notification.VISIBILITY_PRIVATE)
            // Pause goes to the receiver without opening the app; the other actions open the
            // activity.
            fun button(label: String, action: String, receiver: Boolean = false) =
                builder.addAction(Notification.Action.Builder(
                    null, label, intent(context, hint, action, receiver)).build())
            // Unknown kinds get no buttons.
            when (hint.kind) {
                "start" -> button("Начать смену", "start")
                "stop" -> { button("На паузу", "pause", true); button("Завершить", "finish") }
                "stop_order" -> { button("На паузу", "pause", true); button("Завершить", "finish") }
                "resume" -> button("Продолжить", "resume")
            }
            runCatching {
                // The account may have changed while the notification was built.
                if (foreground ||
                    accountSession(context)?.token != account.token) {
                    cancel(context)
                    return
                }
                // A different event under the same ID is removed first, so setOnlyAlertOnce does
                // not silence the new one.
                if (manager.activeNotifications
                        .any { it.id == ID && it.notification.extras.getString(EVENT) != hint.id }) {
                    manager.cancel(ID)
                }
                manager.notify(ID, builder.build())
            }
        }
    }

    private data class Reminder(
        val hint: FleetShiftProposal,
        val due: Long,
        val expires: Long
    )
}
