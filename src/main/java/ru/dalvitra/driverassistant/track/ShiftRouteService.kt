/*
 * Records the active shift's GPS route from a foreground location service. `sync` starts the
 * service for a shift id, or stops it. `onStartCommand` binds the service to that id and launches
 * a loop that re-reads the shift on the IO dispatcher every 5 seconds, manages the GPS listener,
 * and stops the service when the account is locked, the shift changes or pauses, or fine location
 * permission is missing. `onLocationChanged` filters each fix and appends accepted points to
 * `RouteStore`, tagging them with a segment id that is renewed after each GPS gap. The mutable
 * fields are used on the main thread, and progress goes to the shared status flow.
 */
package ru.dalvitra.driverassistant.track

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalvitra.driverassistant.product.AccountSyncStore
import ru.dalvitra.driverassistant.product.AzimuthActivity
import ru.dalvitra.driverassistant.product.ProductDatabase

class ShiftRouteService : Service(), LocationListener {
    /**
     * `Main.immediate` runs coroutine bodies on the main thread, next to the location callbacks,
     * and `SupervisorJob` keeps one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var manager: LocationManager
    private lateinit var product: ProductDatabase
    private lateinit var store: RouteStore
    private var shiftId: String? = null
    /**
     * Last accepted point of the current segment, which `RouteTrack.accept` compares the next fix
     * against; it is cleared whenever a new segment or owner starts.
     */
    private var previous: TrackPoint? = null
    private var segment: String = UUID.randomUUID().toString()
    /**
     * Elapsed-realtime mark of the last fix or of listener registration; the loop reports no
     * signal once it is over 60,000 ms old, for example registered at 100,000 with no fix by
     * 160,001.
     */
    private var lastFixElapsed = 0L
    private var listening = false
    /**
     * True while a point write is in flight, so fixes arriving meanwhile are dropped rather than
     * queued.
     */
    private var writing = false
    private var monitoring: Job? = null

    override fun onCreate() {
        super.onCreate()
        manager = getSystemService(LocationManager::class.java)
        product = ProductDatabase(this)
        store = RouteStore(this)
        getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(CHANNEL, "Маршрут смены", NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing "shift" extra leaves nothing to record, so the service stops.
        val active = intent?.getStringExtra("shift")
        if (active == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (active == shiftId) {
            // Повторный старт той же смены ничего не меняет.
            return START_NOT_STICKY
        }
        // Перед сменой владельца освобождаем старый GPS-слушатель. Иначе следующий путь
        // остался бы записанным на неверную смену.
        manager.removeUpdates(this)
        // Clearing `listening` makes the loop register again, and that branch also starts a fresh
        // segment.
        listening = false
        previous = null
        segment = UUID.randomUUID().toString()
        shiftId = active
        // startForegroundService обещает немедленный вызов startForeground.
        try {
            // The location service type is passed with the notification; if the platform rejects
            // the call, status reports unavailable and the service stops.
            startForeground(
                25,
                notification("Маршрут хранится на телефоне · запись до паузы или завершения"),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
        } catch (_: RuntimeException) {
            status.value = "Маршрут: запись недоступна"
            stopSelf()
            return START_NOT_STICKY
        }
        status.value = "Маршрут: ожидание GPS"
        // Старый цикл проверки не имеет права продолжить запись после смены активного id.
        monitoring?.cancel()
        monitoring = scope.launch {
            try {
                // Stored routes are pruned against wall-clock time once per start, before polling
                // begins.
                withContext(Dispatchers.IO) { store.prune(System.currentTimeMillis()) }
                while (isActive) {
                    // Запись не продолжается после блокировки аккаунта.
                    val shift = withContext(Dispatchers.IO) {
                        if (AccountSyncStore(product).locked()) null else product.activeShift()
                    }
                    // The warning receives the id only of an unpaused shift, otherwise null.
                    RoutePermissionWarning.observe(this@ShiftRouteService, shift?.takeIf { !it.paused }?.id)
                    // Any mismatch with the id this service was started for ends recording, and
                    // `break` keeps `stopSelf` from repeating.
                    if (shift == null || shift.id != shiftId || shift.paused) {
                        stopSelf()
                        break
                    }
                    if (!hasPermission(this@ShiftRouteService)) {
                        status.value = "Маршрут: нужна точная геопозиция"
                        stopSelf()
                        break
                    }
                    if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        if (!listening) {
                            // Новый GPS-промежуток не должен замкнуть линией паузу/перезапуск.
                            segment = UUID.randomUUID().toString()
                            previous = null
                            // Minimum interval is 10,000 ms with no minimum distance, and
                            // callbacks arrive on the main looper, the same thread as this loop.
                            manager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                10_000L,
                                0f,
                                this@ShiftRouteService,
                                Looper.getMainLooper(),
                            )
                            listening = true
                            // Starting the clock at registration gives GPS 60 seconds to deliver a
                            // first fix before "no signal" appears.
                            lastFixElapsed = SystemClock.elapsedRealtime()
                            status.value = "Маршрут: ожидание GPS"
                        } else if (SystemClock.elapsedRealtime() - lastFixElapsed > 60_000L) {
                            status.value = "Маршрут: нет сигнала GPS"
                        }
                    } else {
                        // With the provider off, updates are removed and `listening` is cleared,
                        // so when it returns the next pass registers under a new segment.
                        manager.removeUpdates(this@ShiftRouteService)
                        listening = false
                        status.value = "Маршрут: включите геолокацию"
                    }
                    delay(5_000)
                }
            } catch (_: SecurityException) {
                status.value = "Маршрут: нужна точная геопозиция"
                stopSelf()
            } catch (_: Exception) {
                // Cancellation arrives as `CancellationException`, which this catch also takes;
                // `isActive` is then false, so a cancelled loop exits without touching status or
                // stopping the service.
                if (isActive) {
                    status.value = "Маршрут: запись недоступна"
                    stopSelf()
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onLocationChanged(location: Location) {
        // Age in nanoseconds on the elapsed-realtime clock since the fix was produced.
        val age = SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos
        // A fix is dropped while a write is pending, or if it lacks accuracy, or if its age is
        // negative or over 30 s (31 s gives 31,000,000,000), or if its wall time is more than 1 s
        // ahead of now.
        if (writing || !location.hasAccuracy() || age !in 0L..30_000_000_000L || location.time > System.currentTimeMillis() + 1_000) return
        val point = TrackPoint(location.latitude, location.longitude, location.time, location.accuracy, segment)
        if (!point.valid()) return
        // Refreshed before ownership is checked, so even a fix rejected later keeps "no signal"
        // from showing.
        lastFixElapsed = SystemClock.elapsedRealtime()
        // Set before launching and cleared in `finally`, so a failed or cancelled write does not
        // block later fixes.
        writing = true
        scope.launch {
            try {
                // shiftId and previous are main-thread fields, so they are read here before the
                // switch to IO.
                val owner = shiftId
                val last = previous
                // Null when the shift no longer matches the owner or `RouteTrack.accept` rejects
                // the point against `last`.
                val accepted = withContext(Dispatchers.IO) {
                    val shift = if (AccountSyncStore(product).locked()) null else product.activeShift()
                    // The point is bound only if the shift is re-read on the IO thread and its id
                    // still equals the captured owner. A change of owner during the read therefore
                    // discards the point.
                    val owned = RouteTrack.forShift(point, shift.takeIf { it?.id == owner })
                    if (owned == null || !RouteTrack.accept(last, owned)) null else {
                        // A non-null owned needs a shift whose id equals owner, so owner is
                        // non-null here.
                        store.append(requireNotNull(owner), owned)
                        owned
                    }
                }
                // If `onStartCommand` switched shift during the write, the appended point stays
                // under the old owner, but `previous` and status are left to the new one.
                if (accepted != null && owner == shiftId) {
                    previous = accepted
                    lastFixElapsed = SystemClock.elapsedRealtime()
                    status.value = "Маршрут записывается"
                }
            } catch (_: Exception) {
                status.value = "Маршрут: не удалось сохранить точку"
                stopSelf()
            } finally {
                writing = false
            }
        }
    }

    /**
     * Only status changes here; the loop removes the listener on its next pass when it sees the
     * provider off.
     */
    override fun onProviderDisabled(provider: String) { status.value = "Маршрут: включите геолокацию" }

    private fun notification(text: String): Notification {
        // Tapping the ongoing notification opens `AzimuthActivity`; request code 0 with
        // `FLAG_UPDATE_CURRENT` reuses one pending intent.
        val pending = PendingIntent.getActivity(this, 0, Intent(this, AzimuthActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Азимут · запись маршрута смены")
            .setContentText(text)
            .setContentIntent(pending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Started-only service; binding returns null.
     */
    override fun onBind(intent: Intent?) = null
    @Deprecated("Platform callback")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    override fun onProviderEnabled(provider: String) = Unit

    override fun onDestroy() {
        manager.removeUpdates(this)
        // Базы закрываются только после завершения всех корутин службы.
        val pendingWrite = scope.coroutineContext[Job]
        scope.cancel()
        CoroutineScope(Dispatchers.IO).launch {
            pendingWrite?.join()
            product.close()
            store.close()
        }
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "shift_route"
        // Текущее состояние записи маршрута для UI.
        internal val status = MutableStateFlow("Маршрут не записывается")
        fun hasPermission(context: Context) =
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        // Повторный start/stop идемпотентен на стороне Android, поэтому безопасно звать
        // после каждой смены id/паузы.
        fun sync(context: Context, shiftId: String?) {
            RoutePermissionWarning.observe(context, shiftId)
            // Recording starts only with both a shift id and fine location permission; otherwise
            // the service is stopped.
            if (shiftId != null && hasPermission(context)) {
                try {
                    // The id travels in the "shift" extra read by `onStartCommand`, which ignores
                    // a repeat of the current id.
                    context.startForegroundService(Intent(context, ShiftRouteService::class.java).putExtra("shift", shiftId))
                } catch (_: RuntimeException) {
                    // Запуск службы может быть запрещён системой.
                    status.value = "Маршрут: откройте приложение для записи"
                }
            } else {
                context.stopService(Intent(context, ShiftRouteService::class.java))
                // A null id is reported as a pause, and a present id as missing permission.
                status.value = when {
                    shiftId == null -> "Маршрут: пауза"
                    else -> "Маршрут: нужна точная геопозиция"
                }
            }
        }
    }
}
