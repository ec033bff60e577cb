/*
 * Geocodes two addresses and routes between them through the local servers, expecting a distance
 * of 700 to 800 m for the first pair.
 */
package ru.dalvitra.driverassistant.routing

import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.dalvitra.driverassistant.StandInServers

@RunWith(RobolectricTestRunner::class)
class RouteLookupTest {
    @get:Rule val servers = StandInServers()

    @Test
    fun geocodesBothAddressesAndRoutesBetweenThem() {
        val lookup = RouteLookup(YandexGeocoder("key"), YandexRouter("key"), ExternalRouteAccess.AuthorizedTest)
        val result = lookup.lookup("Красная площадь, 1", "Тверская улица, 7")
        val metrics = (result as RouteLookupResult.Success).metrics
        assertTrue(metrics.distanceMeters in 700..800)
        // The second pair must give Unavailable, not Success or a thrown error.
        assertTrue(lookup.lookup("Красная площадь, 1", "Невский проспект, 1") is RouteLookupResult.Unavailable)
    }
}
