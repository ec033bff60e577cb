/*
 * Builds an animated shift summary: it optionally computes public route segments, captures a map
 * of them, then draws a ShiftAnimationCard frame by frame into ShiftAnimationEncoding and returns
 * the encoded file with a still poster. The frame and map bitmaps are always released, and the
 * file and poster too on failure.
 */
package ru.dalvitra.driverassistant.track

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import ru.dalvitra.driverassistant.product.Shift
import ru.dalvitra.driverassistant.product.ShiftFinance

object ShiftAnimation {
    suspend fun create(
        context: Context,
        shift: Shift,
        now: Long,
        finance: ShiftFinance,
        points: List<TrackPoint>,
        showMap: Boolean,
        showClean: Boolean,
        showHourly: Boolean,
    ): ShiftAnimationExport {
        // Only standalone shifts are accepted; others fail with IllegalArgumentException.
        require(shift.standalone) { "Animated summary is available for standalone shifts" }
        // Segments are only computed when the map is shown, off the calling thread.
        val segments = withContext(Dispatchers.Default) {
            if (showMap) RouteTrack.publicSegments(points) else emptyList()
        }
        // map may be null; its bitmap is recycled in the outer finally once encoding ends.
        val map = GraphiteMap.capture(context, segments, width = 492, height = 366)
        var file: File? = null
        var poster: Bitmap? = null
        try {
            return withContext(Dispatchers.Default) {
                val card = ShiftAnimationCard(
                    context,
                    shift,
                    now,
                    finance,
                    map,
                    showMap = showMap,
                    showClean = showClean,
                    showHourly = showHourly,
                )
                // One 540×920 bitmap is redrawn at each progress step and its pixels copied into
                // the encoder's buffer with a row stride of 540.
                val frame = Bitmap.createBitmap(
                    540,
                    920,
                    Bitmap.Config.ARGB_8888,
                )
                try {
                    val canvas = Canvas(frame)
                    // ensureActive throws on cancellation: write deletes its partial file and the
                    // catch below rethrows.
                    file = ShiftAnimationEncoding.write(
                        File(context.cacheDir, "shares"),
                        540,
                        920,
                        checkCancelled = { ensureActive() },
                    ) { progress, pixels ->
                        card.draw(canvas, progress)
                        frame.getPixels(
                            pixels,
                            0,
                            540,
                            0,
                            0,
                            540,
                            920,
                        )
                    }
                    // The poster copies the last drawn frame before the frame is recycled.
                    poster = checkNotNull(frame.copy(Bitmap.Config.ARGB_8888, false))
                    ShiftAnimationExport(file!!, poster!!)
                } finally {
                    frame.recycle()
                }
            }
        } catch (error: Throwable) {
            // On any failure, cancellation included, the written file and poster are discarded
            // before rethrowing.
            file?.delete()
            poster?.recycle()
            throw error
        } finally {
            map?.bitmap?.recycle()
        }
    }
}
