/*
 * Runs a foreground location service that shows a radar overlay window only while the screen is
 * on, the keyguard is unlocked and location is enabled. A start command opens a session, enters
 * the foreground and launches a once-a-second monitor loop that calls syncSession and redraw;
 * screen and location-provider broadcasts also call syncSession. syncSession switches `active`,
 * creating the window and launching radarUpdates when conditions hold and removing both when they
 * fail. Results flow through the companion `state`, which the window renders. Every failure path
 * ends in stopRadar, which clears the session and stops the service.
 */
package ru.dalvitra.driverassistant.radar

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class RadarOverlayService : Service() {
    /**
     * Non-null only while `active`: it is assigned in syncSession and cleared in pauseUpdates.
     */
    internal var window: RadarOverlayWindow? = null
        private set
    /**
     * Both are read each time startUpdates runs, so a replacement takes effect on the next start
     * or refresh.
     */
    internal var client: RadarClient = RadarClient()
    internal var locate: suspend () -> RadarLocation = { radarLocation() }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var refreshJob: Job? = null
    private var monitorJob: Job? = null
    private lateinit var preferences: RadarPreferences
    /**
     * `session` means a start command succeeded and no stop has happened. `active` can only become
     * true inside syncSession after the session check, so it implies `session`.
     */
    private var session = false
    private var active = false
    /**
     * These keys only change appearance, so the current state is redrawn without a new request.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in listOf("tariffs", "sizeSp", "backgroundTransparency", "textColor")) {
            redraw()
        }
    }

    inner class LocalBinder : Binder() {
        val service: RadarOverlayService
            get() = this@RadarOverlayService
    }

    /**
     * Hands same-process clients the service instance itself.
     */
    override fun onBind(intent: Intent): IBinder = LocalBinder()

    override fun onCreate() {
        super.onCreate()
        preferences = RadarPreferences(this).also { it.listen(preferenceListener) }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        }
        // From Tiramisu onward the receiver must declare its export mode, and here it is
        // registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Радар поверх приложений", NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is treated as a stop, so the service never resumes a session by itself.
        if (intent?.action == STOP || intent == null) {
            stopRadar()
            return START_NOT_STICKY
        }
        if (intent.action == REFRESH) {
            // If a refresh arrives with no session, this command may have created the service just
            // for it, so it is stopped again.
            if (session) refreshNow() else stopRadar()
            return START_NOT_STICKY
        }
        try {
            // The location permission and overlay permission are checked before entering the
            // foreground. Any RuntimeException from startForeground or the session setup is caught
            // below and stops the service.
            if (!hasRadarLocationPermission() || !Settings.canDrawOverlays(this)) {
                stopRadar()
                return START_NOT_STICKY
            }
            startForeground(NOTIFICATION, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            session = true
            running.value = true
            syncSession()
            // Repeated start commands reuse the running loop instead of starting a second one.
            if (monitorJob?.isActive != true) {
                monitorJob = scope.launch {
                    while (isActive && session) {
                        syncSession()
                        redraw()
                        delay(1_000)
                    }
                }
            }
        } catch (_: RuntimeException) {
            stopRadar()
        }
        return START_NOT_STICKY
    }

    private fun unlocked(): Boolean {
        val power = getSystemService(PowerManager::class.java).isInteractive
        val locked = getSystemService(KeyguardManager::class.java).isKeyguardLocked
        return power && !locked
    }

    private fun syncSession() {
        if (!session) return
        if (!hasRadarLocationPermission() || !Settings.canDrawOverlays(this)) {
            stopRadar()
            return
        }
        val next = unlocked() &&
            getSystemService(LocationManager::class.java).isLocationEnabled
        // If nothing changed, only the inactive message is refreshed. For example, when the screen
        // is off and the overlay was already hidden, the state gets the paused-on-lock text and
        // keeps the gate time.
        if (next == active) {
            if (!next) {
                val message = if (unlocked()) "Включите геолокацию"
                else "Радар приостановлен при блокировке"
                state.value = RadarViewState(error = message, nextRequestElapsed = RadarRequestGate.nextElapsed)
            }
            return
        }
        active = next
        // The old job, request and window are torn down before either branch, so at most one
        // window and one update job exist.
        pauseUpdates()
        if (next) {
            try {
                window = RadarOverlayWindow(this, preferences)
            } catch (_: RuntimeException) {
                stopRadar()
                return
            }
            startUpdates()
        } else {
            val message = if (unlocked()) "Включите геолокацию" else "Радар приостановлен при блокировке"
            state.value = RadarViewState(error = message)
        }
        // The notification text depends on `active`, so it is reposted under the same id after
        // each switch.
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION, notification())
    }

    private fun pauseUpdates() {
        refreshJob?.cancel()
        refreshJob = null
        client.cancel()
        window?.remove()
        window = null
        // The state is reset, but RadarRequestGate.nextElapsed is kept so the request cooldown
        // survives the pause.
        state.value = RadarViewState(nextRequestElapsed = RadarRequestGate.nextElapsed)
    }

    private fun redraw() {
        try {
            // The window is given elapsedRealtime, the same clock as RadarRequestGate.nextElapsed.
            window?.render(state.value, SystemClock.elapsedRealtime())
        } catch (_: RuntimeException) {
            stopRadar()
        }
    }

    private fun startUpdates() {
        refreshJob = scope.launch {
            radarUpdates(client, locate) { next ->
                state.value = next
                redraw()
            }
        }
    }

    internal fun refreshNow() {
        // A refresh is ignored while inactive, while loading, or before the gate opens. For
        // example, with nextElapsed 50_000 and a current time of 48_000 it does nothing.
        if (!active || state.value.loading || SystemClock.elapsedRealtime() < RadarRequestGate.nextElapsed) return
        // The running job and its request are cancelled first so the restart does not race the old
        // one.
        refreshJob?.cancel()
        client.cancel()
        startUpdates()
    }

    internal fun stopRadar() {
        // `session` is cleared first so the monitor loop's condition fails even if cancellation is
        // delayed. This method is reached from every failure path and from onDestroy, so it must
        // tolerate repeated calls.
        session = false
        active = false
        monitorJob?.cancel()
        monitorJob = null
        pauseUpdates()
        stopForeground(STOP_FOREGROUND_REMOVE)
        running.value = false
        stopSelf()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        try {
            // Repositions the window after rotation or other configuration changes, and stops the
            // service if that fails.
            window?.place(true)
        } catch (_: RuntimeException) {
            stopRadar()
        }
    }

    override fun onDestroy() {
        stopRadar()
        preferences.unlisten(preferenceListener)
        unregisterReceiver(receiver)
        // Cancelling the scope ends any coroutine still launched on it.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Tapping the notification opens RadarActivity, and its action sends STOP back to this
     * service. The distinct request codes 0 and 1 keep the two PendingIntents separate.
     */
    private fun notification() = Notification.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle("Азимут · радар Яндекс Go")
        .setContentText(if (active) "Текущая геопозиция · автообновление" else "Обновления приостановлены")
        .setContentIntent(
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, RadarActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        )
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .addAction(
            Notification.Action.Builder(
                null,
                "Остановить",
                PendingIntent.getService(
                    this,
                    1,
                    Intent(this, RadarOverlayService::class.java).setAction(STOP),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            ).build()
        )
        .build()

    /**
     * Every registered broadcast simply triggers syncSession, which rechecks all conditions
     * itself.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            syncSession()
        }
    }

    companion object {
        /**
         * Held in the companion so the UI can observe radar state and whether a session runs
         * without binding.
         */
        internal val state = MutableStateFlow(RadarViewState())
        internal val running = MutableStateFlow(false)
        const val STOP = "ru.dalvitra.driverassistant.radar.STOP"
        const val REFRESH = "ru.dalvitra.driverassistant.radar.REFRESH"
        private const val CHANNEL = "radar_overlay"
        /**
         * Used for both startForeground and notify, so each update replaces the foreground
         * notification.
         */
        private const val NOTIFICATION = 24
    }
}
