/*
 * Renders a shift's route card, passes it through PNG and back, and checks its 1080×1920 size and
 * that the route line is drawn in the map area. The two-hour shift carries 61 fixes spaced 0.001°
 * of latitude apart, so there is a route to draw.
 */
package ru.dalvitra.driverassistant.track

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.BigDecimal.ZERO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.dalvitra.driverassistant.product.DriverConfig
import ru.dalvitra.driverassistant.product.Shift
import ru.dalvitra.driverassistant.product.ShiftFinance

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RouteCardTest {
    @Test
    fun rendersTheShiftsRouteOnA1080x1920Png() {
        val start = 1_700_000_000_000L
        // The shift ends 7 200 000 ms (two hours) after it starts, and the same end time is passed
        // to render.
        val shift = Shift("s1", start, start + 7_200_000, null, null, DriverConfig(0, 0, 0, 0, 0, 0, 0, 0, 10_000))
        // About 6.7 km due north, a fix every 10 s.
        val points = (0..60).map { TrackPoint(55.70 + it * 0.001, 37.60, start + it * 10_000L, 5f, "a") }
        val finance = ShiftFinance(ZERO, ZERO, ZERO, ZERO, ZERO, ZERO, BigDecimal(5_000), emptyList())
        val card = RouteCard.render(
            ApplicationProvider.getApplicationContext(), shift, start + 7_200_000, points,
            showMap = true, showClean = true, showHourly = true, showTrips = false,
            finance = finance, workMillis = 7_200_000, tripCount = 0, mileageKnown = true,
        )
        // Encoding to PNG and decoding again checks the card as it would be saved, not only the
        // bitmap in memory.
        val png = ByteArrayOutputStream().also { assertTrue(card.compress(Bitmap.CompressFormat.PNG, 100, it)) }.toByteArray()
        val decoded = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(1080 to 1920, decoded.width to decoded.height)
        // Without map tiles the route itself is stroked in the card's purple inside the map area.
        val map = IntArray(888 * 905).also { decoded.getPixels(it, 0, 888, 96, 770, 888, 905) }
        // Only pixels of exactly this colour count, and more than 1 000 of them must be found.
        assertTrue(map.count { it == Color.rgb(207, 100, 255) } > 1_000)
    }
}
