/*
 * Runs a repeating radar refresh loop: it waits until a shared request gate allows the next
 * attempt, finds the device's position, fetches radar data for that point and publishes each
 * intermediate and final view state. radarUpdates drives the loop and takes location lookup and
 * publishing as parameters, and radarLocation fits the locate step. RadarRequestGate.nextElapsed
 * is the shared state. Every attempt moves it ahead by radarRefreshDelay, whether it succeeds or
 * fails, and the loop sleeps until that time has passed. Failures become error states through
 * asRadarFailure.
 */
package ru.dalvitra.driverassistant.radar

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import ru.dalvitra.driverassistant.routing.GeoPoint

internal suspend fun radarUpdates(
    client: RadarClient,
    locate: suspend () -> RadarLocation,
    publish: (RadarViewState) -> Unit,
) {
    // Seeding from the gate keeps a restarted loop from making a request earlier than the previous
    // loop allowed.
    var state = RadarViewState(nextRequestElapsed = RadarRequestGate.nextElapsed)
    while (coroutineContext.isActive) {
        val remaining = RadarRequestGate.nextElapsed - SystemClock.elapsedRealtime()
        if (remaining > 0) {
            // Publishing before sleeping lets the view show when the next request will happen.
            publish(state.copy(nextRequestElapsed = RadarRequestGate.nextElapsed))
            delay(remaining)
        }
        coroutineContext.ensureActive()
        val pendingState = state.copy(
            loading = true,
            error = null,
            locating = true,
            failure = null,
        )
        publish(pendingState)
        state = try {
            val radarLocation = locate()
            publish(pendingState.copy(locating = false))
            coroutineContext.ensureActive()
            // The gate moves forward before the fetch, so the next attempt is throttled even while
            // this one runs. On failure, asRadarFailure overwrites it.
            RadarRequestGate.nextElapsed = SystemClock.elapsedRealtime() + radarRefreshDelay(null)
            val snapshot = withContext(Dispatchers.IO) {
                // This captures the IO context so the client's plain cancelled callback can see
                // whether this fetch was cancelled.
                val activeContext = coroutineContext
                client.fetch(radarLocation.point, cancelled = { !activeContext.isActive })
            }
            coroutineContext.ensureActive()
            // A success builds a fresh state, so it drops any earlier error and the loading flags.
            RadarViewState(
                data = snapshot,
                receivedElapsed = SystemClock.elapsedRealtime(),
                receivedWall = System.currentTimeMillis(),
                accuracyMeters = radarLocation.accuracyMeters,
                nextRequestElapsed = RadarRequestGate.nextElapsed,
            )
        } catch (exception: TimeoutCancellationException) {
            // TimeoutCancellationException is a subtype of CancellationException, so it must be
            // caught first. Otherwise a location timeout would end the loop. ensureActive still
            // rethrows if the loop itself was cancelled.
            coroutineContext.ensureActive()
            exception.asRadarFailure(
                "Не удалось получить свежую геопозицию. Проверьте геолокацию и попробуйте снова.",
            )
        } catch (exception: CancellationException) {
            // A real cancellation is rethrown so it stops the loop instead of being shown as an
            // error.
            throw exception
        } catch (exception: Exception) {
            coroutineContext.ensureActive()
            exception.asRadarFailure(
                when {
                    // HTTP 429 and 401 or 403 get their own messages. Other statuses fall through
                    // to the generic message.
                    exception is RadarHttpException && exception.status == 429 ->
                        "Сервис временно ограничил запросы. Повторим через минуту."
                    exception is RadarHttpException && exception.status in listOf(401, 403) ->
                        "Источник данных сейчас недоступен для радара."
                    exception is SecurityException ->
                        "Доступ к геопозиции отключён. Разрешите его в настройках Android."
                    exception is RadarLocationUnavailable ->
                        "Геолокация выключена или недоступна. Включите её и попробуйте снова."
                    else -> "Не удалось обновить радар. Проверьте интернет и повторите."
                },
            )
        }
        coroutineContext.ensureActive()
        publish(state)
    }
}

private fun Exception.asRadarFailure(message: String): RadarViewState {
    // The delay depends on the exception, so different failures can back off for different times.
    RadarRequestGate.nextElapsed = SystemClock.elapsedRealtime() + radarRefreshDelay(this)
    // Location, connection and all other errors, including HTTP errors, map to three failure
    // kinds.
    val kind = when (this) {
        is TimeoutCancellationException,
        is RadarLocationUnavailable,
        is SecurityException,
        -> RadarFailure.LOCATION
        is UnknownHostException,
        is ConnectException,
        is SocketTimeoutException,
        -> RadarFailure.NETWORK
        else -> RadarFailure.DATA
    }
    // The state is built anew, so previously received data is not carried into the error state.
    return RadarViewState(
        error = message,
        nextRequestElapsed = RadarRequestGate.nextElapsed,
        failure = kind,
    )
}

/**
 * Either permission is enough, because with coarse permission alone radarLocation still uses the
 * network provider.
 */
internal fun Context.hasRadarLocationPermission(): Boolean =
    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * The suppression covers the deprecated onStatusChanged override.
 */
@Suppress("DEPRECATION")
internal suspend fun Context.radarLocation(): RadarLocation {
    val locationManager = getSystemService(LocationManager::class.java)
    val canReadFine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    // GPS is kept only with fine permission, and disabled providers are dropped.
    val providers = listOf(
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER,
    ).filter { provider ->
        (canReadFine || provider == LocationManager.NETWORK_PROVIDER) &&
            locationManager.isProviderEnabled(provider)
    }
    if (providers.isEmpty()) throw RadarLocationUnavailable()
    // If no fix is accepted within 15 seconds, this throws TimeoutCancellationException, which
    // radarUpdates reports as a location failure. Cancellation removes the listener.
    return withTimeout(15_000) {
        suspendCancellableCoroutine { continuation ->
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    // Only fixes at most 30 seconds old with a valid accuracy are accepted.
                    val elapsedNanos = SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos
                    // continuation.isActive stops a second fix, for example from the other
                    // provider, from resuming twice. The range check also rejects a negative age.
                    if (continuation.isActive && elapsedNanos in 0..30_000_000_000L) {
                        if (
                            !location.hasAccuracy() ||
                            !location.accuracy.isFinite() ||
                            location.accuracy < 0f
                        ) return@onLocationChanged
                        // Updates are removed before resuming, so no callbacks arrive after the
                        // result.
                        locationManager.removeUpdates(this)
                        // Accuracy is rounded up, so 12.3 m becomes 13.
                        continuation.resume(
                            RadarLocation(
                                point = GeoPoint(location.latitude, location.longitude),
                                accuracyMeters = ceil(location.accuracy.toDouble()).toInt(),
                            ),
                        )
                    }
                }

                // Provider toggles are ignored, so if a provider turns off mid-wait, only the
                // timeout ends the wait.
                override fun onProviderEnabled(provider: String) = Unit
                override fun onProviderDisabled(provider: String) = Unit

                @Deprecated("Android callback")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
            }
            continuation.invokeOnCancellation { locationManager.removeUpdates(listener) }
            try {
                // Both providers share one listener on the main looper, so callbacks run one at a
                // time, with a 1-second minimum interval and no distance threshold.
                providers.forEach { provider ->
                    locationManager.requestLocationUpdates(
                        provider,
                        1_000L,
                        0f,
                        listener,
                        Looper.getMainLooper(),
                    )
                }
            } catch (exception: Exception) {
                // If registration throws, for example a SecurityException, the listener is removed
                // from any provider already registered before the error propagates.
                locationManager.removeUpdates(listener)
                throw exception
            }
        }
    }
}
