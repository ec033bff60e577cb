/*
 * Runs a guarded route query and maps each failing stage to a RouteLookupResult. It checks the
 * access switch, then trims and length-checks both addresses before any geocoder call, so bad
 * input never reaches the geocoder. It then geocodes pickup and destination in that order, routes
 * between the points, and sanity-checks the metrics.
 */
package ru.dalvitra.driverassistant.routing

class RouteLookup(
    private val geocoder: Geocoder,
    private val router: Router,
    private val access: ExternalRouteAccess = ExternalRouteAccess.Disabled,
) {
    fun lookup(pickupAddress: String, destinationAddress: String): RouteLookupResult {
        // The default access is Disabled, so lookups return Disabled unless the instance was built
        // with AuthorizedTest.
        if (access != ExternalRouteAccess.AuthorizedTest) return RouteLookupResult.Disabled
        val pickup = pickupAddress.trim()
        if (!validAddress(pickup)) return RouteLookupResult.InvalidInput
        val destination = destinationAddress.trim()
        if (!validAddress(destination)) return RouteLookupResult.InvalidInput
        val from = geocoder.coordinates(pickup) ?: return RouteLookupResult.Unavailable
        // Points are rechecked here because any Geocoder implementation can be plugged in.
        if (!validPoint(from)) return RouteLookupResult.Unavailable
        val to = geocoder.coordinates(destination) ?: return RouteLookupResult.Unavailable
        if (!validPoint(to)) return RouteLookupResult.Unavailable
        val metrics = router.route(from, to) ?: return RouteLookupResult.Unavailable
        if (!validMetrics(metrics)) return RouteLookupResult.Unavailable
        return RouteLookupResult.Success(metrics)
    }

    /**
     * Length is measured after trimming, so "  ab  " counts as 2 characters and gives
     * InvalidInput.
     */
    private fun validAddress(address: String) = address.length in 3..200
    private fun validPoint(point: GeoPoint) =
        point.latitude.isFinite() && point.latitude in -90.0..90.0 &&
            point.longitude.isFinite() && point.longitude in -180.0..180.0
    /**
     * The upper bounds are 2,000 km and one week; zero-length or zero-time routes count as
     * Unavailable.
     */
    private fun validMetrics(metrics: RouteMetrics) =
        metrics.distanceMeters in 1..2_000_000 && metrics.durationSeconds in 1..604_800
}
