/*
 * Checks the overlay text built from radar state: a fresh multiplier is rounded to two decimals
 * with a comma, while a tariff missing from the data, a stale value or an error shows a dash.
 */
package ru.dalvitra.driverassistant.radar

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test

class RadarPresentationTest {
    private val data = RadarData("RUB", listOf(RadarTariff("econom", "Эконом", BigDecimal("1.456"), 29000, null)))

    @Test
    fun overlayShowsFreshValuesAndDashesWhenStaleOrFailed() {
        val fresh = RadarViewState(data = data, receivedElapsed = 1_000L)
        // Received at 1 000 ms, the value still shows at 90 999 ms but turns to a dash at 91 000
        // ms, when it is 90 s old.
        assertEquals("Э 1,46×\nK —", radarOverlayText(fresh, setOf("econom", "business"), 90_999L))
        assertEquals("Э —", radarOverlayText(fresh, setOf("econom"), 91_000L))
        assertEquals("Э —", radarOverlayText(fresh.copy(error = "Нет сети"), setOf("econom"), 2_000L))
    }
}
