/*
 * Renders an offscreen MapLibre image of a recorded track and returns it with every track point
 * projected to bitmap pixels. capture reads the bundled style on the IO dispatcher, and when asked
 * it adds the route as a GeoJSON source and line layer through exportJson. On the main thread it
 * then frames the points with MapFrame.fit and camera, and suspends until the snapshotter reports
 * back. snapshot is a shorthand that draws the route and keeps only the bitmap. Suppressed
 * attribution is recorded in a weak set of Options that the overridden addOverlay reads.
 */
package ru.dalvitra.driverassistant.track

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CancellationException
import java.util.Collections
import java.util.WeakHashMap
import kotlin.coroutines.resume
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.sinh
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.Style
import org.maplibre.android.module.http.HttpRequestUtil
import org.maplibre.android.snapshotter.MapSnapshot
import org.maplibre.android.snapshotter.MapSnapshotter
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

object GraphiteMap {

    /**
     * Passes the application context, so the MapLibre instance is never handed the caller's own
     * context; request logging and failure URL printing are switched off.
     */
    fun initialize(context: Context) {
        MapLibre.getInstance(context.applicationContext)
        HttpRequestUtil.setLogEnabled(false)
        HttpRequestUtil.setPrintRequestUrlOnFailure(false)
    }

    fun style(context: Context): String =
        context.assets.open("maps/graphite.json").bufferedReader().use { it.readText() }

    /**
     * Throws JSONException if the style has no "sources" object or "layers" array; the route layer
     * is appended last, so it draws above every layer already in the style.
     */
    fun exportJson(json: String, segments: List<List<TrackPoint>>): String {
        val root = JSONObject(json)
        val sources = root.getJSONObject("sources")
        val lines = routeLines(segments).toJson()
        sources.put("export-route", JSONObject().put("type", "geojson").put("data", JSONObject(lines)))
        root.getJSONArray("layers").put(JSONObject("""
            {
              "id":"export-route-line",
              "type":"line",
              "source":"export-route",
              "layout":{"line-cap":"round","line-join":"round"},
              "paint":{"line-color":"#D6ABFF","line-width":5}
            }
        """.trimIndent()))
        return root.toString()
    }

    suspend fun snapshot(context: Context, segments: List<List<TrackPoint>>): Bitmap? =
        capture(context, segments, drawRoute = true)?.bitmap

    suspend fun capture(
        context: Context,
        segments: List<List<TrackPoint>>,
        drawRoute: Boolean = false,
        width: Int = 888,
        height: Int = 905
    ): ExportMap? {
        // Track points are only checked here; when every segment is empty, null is returned before
        // the style is read or MapLibre is touched.
        val points = segments.flatten()
        if (points.isEmpty()) return null

        val json = withContext(Dispatchers.IO) {
            if (drawRoute) exportJson(style(context), segments)
            else style(context)
        }
        // Kept outside the coroutine blocks so the cancellation handler below can still reach a
        // bitmap that was already produced.
        var result: ExportMap? = null

        return try {
            // The snapshotter is created, started and cancelled on the main thread, and initialize
            // runs first, so callers need not initialize MapLibre themselves.
            withContext(Dispatchers.Main.immediate) {
                initialize(context)
                // After 15 seconds the inner suspension is cancelled and capture returns null
                // instead of throwing.
                withTimeoutOrNull(15_000) {
                    suspendCancellableCoroutine<ExportMap?> { continuation ->
                        val options = MapSnapshotter.Options(width, height)
                            .withPixelRatio(1f)
                            .withStyleBuilder(Style.Builder().fromJson(json))
                            .withCameraPosition(camera(MapFrame.fit(points, width, height)))
                            .withLogo(false)
                            .withAttribution(false)
                        val snapshotter = object : MapSnapshotter(context, options) {
                            // The logo and the attribution are drawn by one overlay; the cards
                            // print their own credit line.
                            override fun addOverlay(mapSnapshot: MapSnapshot) {
                                // The options object captured from the enclosing block is the key,
                                // so only snapshots built with withAttribution(false) skip the
                                // overlay.
                                if (options !in withoutAttribution) super.addOverlay(mapSnapshot)
                            }
                        }
                        // The cancellation handler can run on any thread, so cancel is posted to
                        // the main looper.
                        continuation.invokeOnCancellation {
                            Handler(Looper.getMainLooper()).post {
                                snapshotter.cancel()
                            }
                        }
                        // A snapshot that arrives after cancellation or timeout is not returned to
                        // anyone, so its bitmap is recycled at once.
                        snapshotter.start({ snapshot ->
                            if (continuation.isActive) {
                                // Segment boundaries are kept, so point j of segment i is at
                                // projected[i][j], ready for drawing over the bitmap.
                                val projected = segments.map { segment ->
                                    segment.map { point ->
                                        snapshot.pixelForLatLng(LatLng(point.latitude, point.longitude))
                                    }
                                }
                                result = ExportMap(snapshot.bitmap, projected)
                                // If cancellation wins the race after resume, the resumed value is
                                // dropped and its bitmap is recycled.
                                continuation.resume(result) { _, abandoned, _ ->
                                    // Recycle the bitmap if the resumed value is dropped by cancellation.
                                    abandoned?.bitmap?.recycle()
                                }
                            } else {
                                snapshot.bitmap.recycle()
                            }
                        }, { _ ->
                            if (continuation.isActive) continuation.resume(null)
                        })
                    }
                }
            }
        } catch (exception: CancellationException) {
            // A result already delivered before an outer cancellation is recycled and the
            // exception is rethrown, so cancellation still propagates.
            result?.bitmap?.recycle()
            throw exception
        }
    }

    /** One GeoJSON line per segment, so gaps between segments stay open. */
    private fun routeLines(segments: List<List<TrackPoint>>): FeatureCollection =
        FeatureCollection.fromFeatures(segments.map { segment ->
            Feature.fromGeometry(LineString.fromLngLats(segment.map { Point.fromLngLat(it.longitude, it.latitude) }))
        })

    /** Options whose snapshots get no attribution overlay (MapSnapshotter.Options has no such switch). */
    private val withoutAttribution: MutableSet<MapSnapshotter.Options> = Collections.newSetFromMap(WeakHashMap())

    /**
     * Returns the receiver so it chains like the other Options builders; weak keys let discarded
     * Options leave the set.
     */
    private fun MapSnapshotter.Options.withAttribution(show: Boolean) = apply {
        if (show) withoutAttribution.remove(this) else withoutAttribution.add(this)
    }

    /** Adapts viewport-top geographic MapFrame into MapLibre's centre reference. */
    fun camera(frame: MapFrame): CameraPosition {
        // Frame edges are world-pixel offsets; dividing by worldSize gives the centre as a 0..1
        // fraction of the Mercator world.
        val centreX = (frame.left + frame.width / 2.0) / frame.worldSize
        val centreY = (frame.top + frame.height / 2.0) / frame.worldSize
        // Fraction 0.5 gives 0°, and 0 and 1 give -180° and 180°.
        val longitude = centreX * 360.0 - 180.0
        // Inverse Web Mercator: centreY 0.5 gives 0 rad and latitude 0°, while centreY 0.25 gives
        // π/2 and atan(sinh(π/2)) ≈ 66.5°.
        val radians = PI * (1.0 - 2.0 * centreY)
        val latitude = Math.toDegrees(atan(sinh(radians)))
        // The camera zoom is one level below frame.zoom, which halves the map scale.
        return CameraPosition.Builder()
            .target(LatLng(latitude, longitude))
            .zoom(frame.zoom - 1.0)
            .build()
    }
}
