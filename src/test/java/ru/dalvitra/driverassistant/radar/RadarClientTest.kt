package ru.dalvitra.driverassistant.radar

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
    fun fetchesEachTariffsMultiplierFromRoutestats() {
        val data = RadarClient().fetch(GeoPoint(55.7558, 37.6173))
        val econom = data.tariffs.first { it.id == "econom" }
        assertEquals("RUB", data.currency)
        assertEquals("1.8", econom.multiplier!!.toPlainString())
        assertEquals(52_200L, econom.priceMinor)
    }
}
