package ru.dalvitra.driverassistant.radar

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.dalvitra.driverassistant.StandInServers
import ru.dalvitra.driverassistant.routing.GeoPoint

@RunWith(RobolectricTestRunner::class)
class RadarClientTest {
    @get:Rule val servers = StandInServers()

    @Test
    fun fetchesEachTariffsMultiplierInMoscow() {
        val data = RadarClient().fetch(GeoPoint(55.7558, 37.6173))
        assertEquals("RUB", data.currency)
        assertEquals(listOf("econom" to BigDecimal("1.8"), "business" to BigDecimal("1.6"), "comfortplus" to BigDecimal("1.4"), "vip" to BigDecimal("1.2"), "minivan" to BigDecimal("1.3")),
            data.tariffs.map { it.id to it.multiplier })
    }
}
