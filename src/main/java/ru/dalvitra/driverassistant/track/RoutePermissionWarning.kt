/*
 * Keeps the permission-loss warning state in SharedPreferences and drives one notification from
 * it. observe reads the stored state and advances it with RoutePermissionState.observe. It saves
 * the result and, only in the PENDING phase, posts the notification and marks it HANDLED. dismiss
 * marks a matching shift HANDLED and removes the notification. Both entry points are synchronized
 * on the object, so their read-modify-write sequences do not interleave.
 */
package ru.dalvitra.driverassistant.track

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Предупреждение о потере разрешения на точную геопозицию во время смены.
 * Состояние хранится в SharedPreferences; уведомление показывается один раз за смену.
 */
object RoutePermissionWarning {
    private const val CHANNEL = "route_permission_warning"
    const val PREFS = "route_permission_warning"
    const val NOTIFICATION_ID = 26
    const val TITLE = "Запись маршрута остановлена"
    const val TEXT =
        "Разреши точную геопозицию, чтобы продолжить запись. " +
            "Смена и расчёт заработка продолжаются."
    const val SETTINGS = "Открыть настройки"
    private val pendingState = MutableStateFlow<String?>(null)
    /**
     * Holds the stored shift id while the phase is PENDING and null otherwise, refreshed on every
     * write.
     */
    val pending: StateFlow<String?> = pendingState.asStateFlow()
    /**
     * While true, observe leaves the state PENDING without posting.
     */
    var foreground = false

    internal fun read(context: Context): RoutePermissionState {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or unknown stored phase name falls back to NONE.
        val phase = RoutePermissionPhase.entries
            .firstOrNull { it.name == preferences.getString("phase", null) }
            ?: RoutePermissionPhase.NONE
        return RoutePermissionState(preferences.getString("shift", null), phase)
    }

    private fun write(context: Context, state: RoutePermissionState) {
        // Storage is rewritten only on change, but pending is republished every call.
        if (read(context) != state) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().run {
                putString("shift", state.shiftId)
                putString("phase", state.phase.name)
                // commit writes synchronously, so the next read in the same call sees the new
                // values.
                commit()
            }
        }
        pendingState.value = state.shiftId.takeIf { state.phase == RoutePermissionPhase.PENDING }
    }

    @Synchronized
    fun observe(
        context: Context,
        activeShiftId: String?,
        granted: Boolean = ShiftRouteService.hasPermission(context),
    ) {
        val state = read(context).observe(activeShiftId, granted)
        write(context, state)
        val manager = context.getSystemService(NotificationManager::class.java)
        if (state.phase != RoutePermissionPhase.PENDING) {
            // HANDLED keeps any shown notification; NONE and GRANTED remove it.
            if (state.phase != RoutePermissionPhase.HANDLED) manager.cancel(NOTIFICATION_ID)
            return
        }
        // Skipping here keeps PENDING, so a later observe can still post.
        if (foreground || !manager.areNotificationsEnabled()) return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Маршрут смены", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // A channel the user switched off counts as not shown and leaves the state PENDING.
        if (manager.getNotificationChannel(CHANNEL)?.importance == NotificationManager.IMPORTANCE_NONE) {
            return
        }
        val intent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            settingsIntent(context),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(TITLE)
            .setContentText(TEXT)
            .setStyle(Notification.BigTextStyle().bigText(TEXT))
            .setContentIntent(intent)
            .addAction(Notification.Action.Builder(null, SETTINGS, intent).build())
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .build()
        try {
            manager.notify(NOTIFICATION_ID, notification)
            // Only a successful notify moves PENDING to HANDLED.
            write(context, state.handled())
        } catch (_: SecurityException) {
            // Уведомление не показано: состояние остаётся PENDING.
        }
    }

    @Synchronized
    fun dismiss(context: Context, shiftId: String) {
        val state = read(context)
        // A dismiss for a shift other than the stored one changes nothing.
        if (state.shiftId != shiftId) return
        // handled changes only PENDING, but the notification is cancelled in every phase.
        write(context, state.handled())
        context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
    }

    /** Открывает системную страницу настроек приложения. */
    fun settingsIntent(context: Context): Intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:${context.packageName}"),
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
