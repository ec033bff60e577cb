package ru.dalvitra.driverassistant.radar

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.math.BigDecimal
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.dalvitra.driverassistant.ComposeProbe
import ru.dalvitra.driverassistant.StandInServers
import ru.dalvitra.driverassistant.stubs.StandIns

/** Runs the main looper until [done] holds (the fetch runs on IO), then lets Compose apply the new state. */
internal fun awaitRadar(done: () -> Boolean) {
    val until = System.nanoTime() + 20_000_000_000L
    while (!done()) {
        check(System.nanoTime() < until) { "radar did not get there in 20 s" }
        ComposeProbe.settle(1)
        Thread.sleep(20)
    }
    Snapshot.sendApplyNotifications()
    ComposeProbe.settle()
}

/** The stand-in's first demand zone, Moscow's centre: there each tariff's multiplier is the zone's demand. */
private val centre = JSONObject(File(StandIns.data, "routestats.json").readText()).getJSONArray("zones").getJSONObject(0)

/** Each tariff's multiplier at the centre as the screen writes it: 1.8 as "1,8×". */
internal val centreMultipliers: Map<String, String> = centre.getJSONObject("demand").let { demand ->
    demand.keys().asSequence().associateWith { "${BigDecimal.valueOf(demand.getDouble(it)).stripTrailingZeros().toPlainString().replace('.', ',')}×" }
}

/** Grants location, then sends a fresh GPS fix at the centre once the radar listens. */
internal fun locateAtCentre(app: Application, listening: () -> Unit) {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val manager = shadowOf(app.getSystemService(LocationManager::class.java))
    manager.setLocationEnabled(true)
    manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    listening()
    manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = centre.getDouble("lat"); longitude = centre.getDouble("lon"); accuracy = 12f
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos(); time = System.currentTimeMillis()
    })
}

@RunWith(RobolectricTestRunner::class)
class RadarActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var screen: ActivityController<RadarActivity>

    @get:Rule val servers = StandInServers()

    @Before fun openGate() { RadarRequestGate.nextElapsed = 0L }

    // Closed after each test: a poll or Compose frame left pending stalls the next test.
    @After fun close() {
        StandIns.routeStats.failWith = null
        screen.pause().stop().destroy()
        ComposeProbe.settle()
    }

    private fun enable(): RadarActivity {
        screen = Robolectric.buildActivity(RadarActivity::class.java).setup()
        return screen.get().also { ComposeProbe.click(it, "Включить радар") }
    }

    @Test
    fun showsEachTariffsMultiplierThatTheStandInComputedAtTheMoscowLocation() {
        RadarPreferences(app).selected = centreMultipliers.keys
        lateinit var activity: RadarActivity
        locateAtCentre(app) { activity = enable() }
        awaitRadar { activity.state.data != null }
        val texts = ComposeProbe.texts(activity)
        assertTrue(texts.toString(), "Радар работает" in texts)
        centreMultipliers.forEach { (id, value) -> assertEquals(id, value, texts[texts.indexOf(RadarParserV1.names[id]) + 1]) }
    }

    @Test
    fun withoutLocationPermissionShowsThePermissionState() {
        val texts = ComposeProbe.texts(enable())
        assertTrue(texts.toString(), "Нет доступа к геопозиции" in texts)
        assertTrue(texts.toString(), "Разрешить геопозицию" in texts)
    }

    @Test
    fun aServerErrorShowsTheErrorAndRetriesAfterTheLongerDelay() {
        StandIns.routeStats.failWith = 500
        lateinit var activity: RadarActivity
        locateAtCentre(app) { activity = enable() }
        awaitRadar { activity.state.error != null }
        val texts = ComposeProbe.texts(activity)
        assertTrue(texts.toString(), "Не удалось получить данные" in texts)
        assertTrue(texts.toString(), "Повторим запрос автоматически." in texts)
        // After an error the next request waits a minute (5 s after a success).
        assertTrue(activity.state.nextRequestElapsed - SystemClock.elapsedRealtime() in 50_000..60_000)
    }
}
