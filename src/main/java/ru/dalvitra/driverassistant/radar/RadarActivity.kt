/*
 * Shows the radar screen and keeps radar data fresh in one of two ways: while visible it polls
 * through radarUpdates itself, or it hands refreshing to RadarOverlayService and mirrors that
 * service's state. startRefresh is the single gate for in-activity polling, and stopRefresh the
 * single reset. Opening the overlay is a step-by-step permission sequence driven by pendingOverlay
 * and awaitingPermission; continueOverlay resumes it from onResume and from each permission
 * callback. The request cooldown lives in RadarRequestGate.nextElapsed and survives activity
 * recreation through the saved bundle.
 */
package ru.dalvitra.driverassistant.radar

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.dalvitra.driverassistant.product.AzimuthTheme
import ru.dalvitra.driverassistant.product.ProvideContextualHints

class RadarActivity : ComponentActivity() {
    /**
     * True once the user turns the radar on, but forced to false while the overlay service runs,
     * so the screen is given enabled || overlay instead.
     */
    internal var enabled by mutableStateOf(false)
    internal var state by mutableStateOf(RadarViewState())
    internal var client: RadarClient = RadarClient()
    /**
     * Location supplier handed to radarUpdates; it is a replaceable property, so another supplier
     * can be substituted.
     */
    internal var locate: suspend () -> RadarLocation = { radarLocation() }
    private lateinit var preferences: RadarPreferences
    private var permitted by mutableStateOf(false)
    private var foreground by mutableStateOf(false)
    private var refreshJob: Job? = null
    private var overlay by mutableStateOf(false)
    /**
     * Plain var, not Compose state: set while an overlay request is in progress, and it blocks
     * startRefresh so the activity does not poll in parallel.
     */
    private var pendingOverlay = false
    private var overlayWanted by mutableStateOf(false)
    private var selected by mutableStateOf(setOf("econom"))
    private var appearance by mutableStateOf(RadarOverlayAppearance())
    private var overlayError by mutableStateOf<String?>(null)
    private var permissionSettings by mutableStateOf(false)
    /**
     * Set while a system dialog or settings screen is open for the overlay flow, so the
     * continueOverlay run from onResume on return does not launch it a second time.
     */
    private var awaitingPermission = false

    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        awaitingPermission = false
        permitted = hasRadarLocationPermission()
        // True when both permissions are denied and neither would show a rationale; after a denial
        // this usually means the system will not show the dialog again, so the screen offers the
        // settings route.
        permissionSettings = !permitted && listOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ).none(::shouldShowRequestPermissionRationale)
        // A pending overlay request takes this result; otherwise the request came from enableRadar
        // and polling is attempted.
        if (pendingOverlay) {
            if (permitted) continueOverlay() else failOverlay("Для окна нужна геопозиция")
        } else startRefresh()
    }

    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "tariffs") selected = preferences.selected
        // Only the three appearance keys reload the appearance; other keys are ignored.
        if (key in setOf("sizeSp", "backgroundTransparency", "textColor")) {
            appearance = preferences.appearance
        }
    }

    private val drawPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            awaitingPermission = false
            // The result code is not used; the real grant is read from Settings.canDrawOverlays.
            if (Settings.canDrawOverlays(this)) continueOverlay()
            else failOverlay("Разрешите Азимуту показ поверх других приложений")
        }

    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        awaitingPermission = false
        // The grant result is ignored, so the flow goes on either way; notificationAsked is
        // already true, so it is not asked again.
        continueOverlay()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = RadarPreferences(this)
        selected = preferences.selected
        appearance = preferences.appearance
        preferences.listen(preferenceListener)
        overlayWanted = preferences.overlayWanted
        // With no saved bundle the radar starts off.
        enabled = savedInstanceState?.getBoolean("radarEnabled") == true
        val localElapsed = SystemClock.elapsedRealtime()
        // Restore the saved request cooldown only if it ends within the next minute.
        savedInstanceState?.getLong("radarNextElapsed")?.let { saved ->
            val distance = saved - localElapsed
            // Example: saved 30_000 ms ahead of now is kept, while 90_000 ahead or a time already
            // past is dropped; maxOf never shortens a cooldown that is already later.
            if (distance in 0..60_000) {
                RadarRequestGate.nextElapsed = maxOf(RadarRequestGate.nextElapsed, saved)
            }
        }
        lifecycleScope.launch {
            // While the service runs, the activity stops its own polling and shows the service's
            // state; when the service stops, startRefresh decides whether local polling resumes.
            RadarOverlayService.running.collect { active ->
                overlay = active
                if (active) {
                    enabled = false
                    stopRefresh()
                    state = RadarOverlayService.state.value
                } else startRefresh()
            }
        }
        lifecycleScope.launch {
            RadarOverlayService.state.collect {
                // Service state is mirrored only while the overlay is active, so it never
                // overwrites local polling results.
                if (overlay) state = it
            }
        }
        setContent {
            AzimuthTheme {
                ProvideContextualHints(foreground) {
                    val now = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
                    // Tick the clock once a second while the screen is visible.
                    LaunchedEffect(foreground) {
                        // The effect restarts when foreground changes, so the loop ends once the
                        // screen is hidden and resumes when it is shown again.
                        while (foreground) {
                            now.longValue = SystemClock.elapsedRealtime()
                            delay(1_000)
                        }
                    }
                    RadarScreen(
                        state = state,
                        enabled = enabled || overlay,
                        permitted = permitted,
                        nowElapsed = now.longValue,
                        enable = ::enableRadar,
                        disable = ::disableRadar,
                        refresh = ::refreshNow,
                        back = ::finish,
                        showOverlay = ::requestOverlay,
                        selected = selected,
                        select = { preferences.selected = it },
                        overlay = overlay,
                        hideOverlay = ::stopOverlay,
                        overlayError = overlayError,
                        appearance = appearance,
                        saveAppearance = { preferences.appearance = it },
                        overlayWanted = overlayWanted,
                        wantOverlay = {
                            overlayWanted = it
                            preferences.overlayWanted = it
                        },
                        permissionSettings = permissionSettings,
                    )
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("radarEnabled", enabled)
        // Saved as elapsed-realtime milliseconds; onCreate only restores it if it is still within
        // a minute ahead.
        outState.putLong("radarNextElapsed", RadarRequestGate.nextElapsed)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Must be set before startRefresh, which returns early while not in foreground.
        foreground = true
        permitted = hasRadarLocationPermission()
        startRefresh()
    }

    override fun onResume() {
        super.onResume()
        // Resumes a pending overlay request after returning from a permission screen; it is a
        // no-op when nothing is pending or a dialog is still awaited.
        continueOverlay()
    }

    override fun onStop() {
        // Cleared first so that no startRefresh triggered during the stop can launch a new job.
        foreground = false
        stopRefresh()
        super.onStop()
    }

    override fun onDestroy() {
        // Pairs with listen in onCreate; otherwise the listener would go on updating this
        // destroyed activity's state.
        preferences.unlisten(preferenceListener)
        super.onDestroy()
    }

    internal fun enableRadar() {
        enabled = true
        permitted = hasRadarLocationPermission()
        // Without permission the refresh is started later from the permissions callback.
        if (permitted) startRefresh() else permissions.launch(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        )
    }

    internal fun disableRadar() {
        pendingOverlay = false
        // pendingOverlay is cleared first so that a permission result arriving later does not
        // reopen the overlay.
        if (overlay) stopOverlay()
        enabled = false
        stopRefresh()
    }

    private fun stopRefresh() {
        refreshJob?.cancel()
        refreshJob = null
        client.cancel()
        // Clears the shown data but keeps the cooldown end, so the screen can still count down to
        // the next allowed request.
        if (!overlay) state = RadarViewState(nextRequestElapsed = RadarRequestGate.nextElapsed)
    }

    private fun refreshNow() {
        // A manual refresh is honoured only when idle and the cooldown has passed; with the
        // overlay on, the service performs it instead.
        if (!state.loading && SystemClock.elapsedRealtime() >= RadarRequestGate.nextElapsed) {
            if (overlay) startService(
                Intent(this, RadarOverlayService::class.java)
                    .setAction("ru.dalvitra.driverassistant.radar.REFRESH"),
            ) else {
                stopRefresh()
                startRefresh()
            }
        }
    }

    private fun startRefresh() {
        // Polls only when visible, enabled, permitted, and with neither the overlay running nor
        // one being requested.
        if (!foreground || !enabled || !permitted || overlay ||
            RadarOverlayService.running.value || pendingOverlay
        ) return
        // Prevents a second concurrent polling job.
        if (refreshJob?.isActive == true) return
        refreshJob = lifecycleScope.launch {
            radarUpdates(
                client = client,
                locate = locate,
            ) { state = it }
        }
    }

    private fun requestOverlay() {
        overlayError = null
        pendingOverlay = true
        enabled = true
        stopRefresh()
        // Local polling is stopped first, since pendingOverlay now blocks startRefresh until the
        // flow ends.
        continueOverlay()
    }

    private fun continueOverlay() {
        if (!pendingOverlay || awaitingPermission || !foreground) return
        permitted = hasRadarLocationPermission()
        if (!permitted) {
            awaitingPermission = true
            // Each check that launches a request returns at once; the callback calls
            // continueOverlay again to move to the next check.
            permissions.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            return
        }
        if (!Settings.canDrawOverlays(this)) {
            awaitingPermission = true
            try {
                drawPermission.launch(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName"),
                    ),
                )
            } catch (_: RuntimeException) {
                failOverlay("Откройте разрешение «Поверх других приложений» в настройках Android")
            }
            return
        }
        // On API 33+ notifications are asked for only once ever, whatever the answer, because
        // notificationAsked is saved before the launch.
        if (Build.VERSION.SDK_INT >= 33 && !preferences.notificationAsked) {
            preferences.notificationAsked = true
            awaitingPermission = true
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        // Cleared before the service starts; overlay itself becomes true only when the running
        // flow reports it.
        pendingOverlay = false
        stopRefresh()
        try {
            startForegroundService(Intent(this, RadarOverlayService::class.java))
        } catch (_: RuntimeException) {
            failOverlay("Не удалось включить окно. Проверьте разрешения Android и повторите.")
        }
    }

    /**
     * Abandons the overlay request, stores the message for the screen, clears the saved overlay
     * preference, and falls back to polling inside the activity.
     */
    private fun failOverlay(message: String) {
        awaitingPermission = false
        pendingOverlay = false
        overlayError = message
        enabled = true
        overlayWanted = false
        preferences.overlayWanted = false
        startRefresh()
    }

    private fun stopOverlay() {
        // Set before the stop is sent, so that when running turns false the collector's
        // startRefresh resumes local polling.
        enabled = true
        if (RadarOverlayService.running.value) {
            startService(
                Intent(this, RadarOverlayService::class.java)
                    .setAction("ru.dalvitra.driverassistant.radar.STOP"),
            )
        }
    }
}
