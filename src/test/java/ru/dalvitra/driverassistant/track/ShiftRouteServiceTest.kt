/*
 * Drives the shift route service with a saved active shift and simulated GPS fixes, then checks
 * the permission warning notification. sync is given the shift id, and the test builds the service
 * from the start intent it leaves behind. The test waits for the GPS request, sends two fixes 10 s
 * apart and expects both in the route store, in order. The second test checks that losing location
 * posts one warning and that a repeated loss for the same shift id posts nothing more. settle
 * idles the main looper until a condition holds, because the service writes on IO threads.
 */
package ru.dalvitra.driverassistant.track

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.dalvitra.driverassistant.product.DriverConfig
import ru.dalvitra.driverassistant.product.ProductDatabase
import ru.dalvitra.driverassistant.product.Shift

@RunWith(RobolectricTestRunner::class)
class ShiftRouteServiceTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val locations = context.getSystemService(LocationManager::class.java)!!

    @Test
    fun recordsTheActiveShiftsFixesIntoTheRouteStore() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val config = DriverConfig(0, 0, 0, 0, 0, 0, 0, 0, 10_000)
        // The shift started a minute ago, so it is active when the service reads it; use closes
        // the database after the save.
        ProductDatabase(context).use { it.saveShift(Shift.start("s1", System.currentTimeMillis() - 60_000, null, config)) }
        ShiftRouteService.sync(context, "s1")
        // The service is built from the intent that sync started, so it runs with whatever sync
        // put in it.
        Robolectric.buildService(ShiftRouteService::class.java, shadowOf(context).nextStartedService).create().startCommand(0, 1)
        // A fix sent before the service asks for GPS updates would be lost, so the test waits for
        // its location request.
        settle { shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }
        // Stamped 10 s in the past, so the second fix, stamped now, is 10 s later in wall time.
        fix(55.750, System.currentTimeMillis() - 10_000)
        // The status is set on the main thread with the end of the write, so the next fix is heard.
        settle { ShiftRouteService.status.value == "Маршрут записывается" }
        // Only the first fix is stored at this point.
        assertEquals(1, stored().size)
        // Robolectric's wall clock runs in real time while its elapsed clock is moved here, so the
        // fixes carry wall times 10 s apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        fix(55.751, System.currentTimeMillis())
        settle { stored().size == 2 }
        // 0.001° of latitude is about 111 m, so 111 m in 10 s is about 11 m/s, inside
        // RouteTrack.accept's 5 s and 60 m/s limits.
        assertEquals(listOf(55.750, 55.751), stored().map { it.latitude })
    }

    @Test
    fun warnsOnceWhenLocationIsLostMidShift() {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        // A granted permission posts nothing.
        RoutePermissionWarning.observe(context, "s1", granted = true)
        assertNull(notifications.getNotification(RoutePermissionWarning.NOTIFICATION_ID))
        RoutePermissionWarning.observe(context, "s1", granted = false)
        val warning = notifications.getNotification(RoutePermissionWarning.NOTIFICATION_ID)
        assertEquals(RoutePermissionWarning.TITLE, warning.extras.getString(Notification.EXTRA_TITLE))
        // After cancelAll, a second loss for the same shift id must not post the warning again.
        manager.cancelAll()
        RoutePermissionWarning.observe(context, "s1", granted = false)
        assertNull(notifications.getNotification(RoutePermissionWarning.NOTIFICATION_ID))
    }

    /**
     * Opens the route store for each read and closes it with use.
     */
    private fun stored() = RouteStore(context).use { it.read("s1") }

    private fun fix(latitude: Double, time: Long) {
        // Each fix carries the current elapsed time; idling the main looper afterwards delivers it
        // to the listeners.
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            longitude = 37.62
            accuracy = 5f
            this.time = time
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The service writes on IO threads and resumes on the main looper. */
    private fun settle(done: () -> Boolean) {
        // Up to 500 rounds with a 10 ms sleep, about 5 s plus idle time, before the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("the service did not get there")
    }
}
