/*
 * Starts the radar overlay service with overlay drawing allowed, one selected tariff and a GPS fix
 * at the first demand zone's centre, then checks the overlay's text and that a STOP intent tears
 * the service down. RadarRequestGate.nextElapsed is set to zero before each test, so a request
 * time left by an earlier test does not carry over.
 */
package ru.dalvitra.driverassistant.radar

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import ru.dalvitra.driverassistant.StandInServers

@RunWith(RobolectricTestRunner::class)
class RadarOverlayServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule val servers = StandInServers()

    @Before fun openGate() { RadarRequestGate.nextElapsed = 0L }

    @Test
    fun showsTheSelectedTariffsMultiplierAndStopsOnStop() {
        ShadowSettings.setCanDrawOverlays(true)
        RadarPreferences(app).selected = setOf("business")
        lateinit var controller: ServiceController<RadarOverlayService>
        // The service is created and started inside the callback, so its location listener is in
        // place before locateAtCentre sends the fix.
        locateAtCentre(app) { controller = Robolectric.buildService(RadarOverlayService::class.java, Intent()).create().startCommand(0, 1) }
        val service = controller.get()
        awaitRadar { RadarOverlayService.state.value.data != null }
        // The overlay line is the letter K and the centre multiplier, e.g. "K 1,8×" for a demand
        // of 1.8.
        assertEquals("K ${centreMultipliers.getValue("business")}", service.window!!.body.text.toString())

        // A second start command with the STOP action must clear the running flag, drop the window
        // and stop the service itself.
        controller.withIntent(Intent(RadarOverlayService.STOP)).startCommand(0, 2)
        assertFalse(RadarOverlayService.running.value)
        assertNull(service.window)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
