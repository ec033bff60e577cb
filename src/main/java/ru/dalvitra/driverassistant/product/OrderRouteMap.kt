/*
 * Draws an order's recorded track and its pickup and dropoff points over a map image captured
 * off-screen. The order details become three point lists (track, first route stop, last route
 * stop). A coroutine passes them to GraphiteMap.capture and keeps the returned ExportMap in state;
 * its projected segments are read at the same indices as the input lists. Drawing scales those
 * pixel positions from the 696 by 440 capture to the on-screen size. An ellipsis shows while
 * capture is pending, and a dash replaces it when capture fails or there is nothing to draw.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import ru.dalvitra.driverassistant.track.ExportMap
import ru.dalvitra.driverassistant.track.GraphiteMap
import ru.dalvitra.driverassistant.track.TrackPoint

@Composable
fun OrderRouteMap(details: OrderDetails?) {
    val context = LocalContext.current
    // The order of the three lists matters: drawing reads index 0 as the track, 1 as marker A and
    // 2 as marker B.
    val segments = remember(details) {
        val track = details?.track?.map {
            TrackPoint(it.latitude, it.longitude, it.at, 0f, it.status)
        }.orEmpty()
        // If either coordinate is missing, return@let yields null, so the pickup list stays empty
        // and its marker is skipped.
        val pickup = details?.route?.firstOrNull()?.let {
            TrackPoint(it.latitude ?: return@let null, it.longitude ?: return@let null, 1L, 0f, "marker")
        }
        // The dropoff needs at least two route stops, so a single-stop route shows only A, not B
        // on top of it.
        val dropoff = details?.route?.takeIf { it.size > 1 }?.lastOrNull()?.let {
            TrackPoint(it.latitude ?: return@let null, it.longitude ?: return@let null, 1L, 0f, "marker")
        }
        listOf(track, listOfNotNull(pickup), listOfNotNull(dropoff))
    }
    // Keyed on segments, so new details reset the map and the failure flag before the effect
    // reruns.
    val map = remember(segments) { mutableStateOf<ExportMap?>(null) }
    val failed = remember(segments) { mutableStateOf(false) }
    LaunchedEffect(segments) {
        if (segments.all { it.isEmpty() }) {
            failed.value = true
            return@LaunchedEffect
        }
        try {
            map.value = GraphiteMap.capture(context, segments, width = 696, height = 440)
            failed.value = map.value == null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            failed.value = true
        }
    }
    val image = map.value
    // When a new image arrives or the composable leaves, onDispose recycles the bitmap of the
    // image this effect started with.
    DisposableEffect(image) {
        val disposed = map.value
        onDispose { disposed?.bitmap?.recycle() }
    }
    Box(
        Modifier.fillMaxWidth().aspectRatio(696f / 440f)
            .clip(RoundedCornerShape(16.dp)).background(background),
        contentAlignment = Alignment.Center,
    ) {
        if (image != null) {
            Canvas(Modifier.fillMaxSize()) {
                val bitmap = image.bitmap.asImageBitmap()
                drawImage(bitmap, dstSize = IntSize(size.width.toInt(), size.height.toInt()))
                // Example: a 348-pixel-wide canvas over the 696-pixel capture gives xScale 0.5, so
                // projected x 200 draws at 100.
                val xScale = size.width / image.bitmap.width
                val yScale = size.height / image.bitmap.height
                val track = image.segments[0]
                for (index in 1 until track.size) {
                    val from = track[index - 1]
                    val to = track[index]
                    // The style comes from the status of the segment's starting point:
                    // transporting draws solid purple at 2.5dp, anything else dashed grey at
                    // 1.5dp. The times and statuses come from segments[0], so the projected track
                    // must match it in length and order.
                    val transporting = segments[0][index - 1].segment == "transporting"
                    // Gaps longer than five minutes are left undrawn.
                    if (segments[0][index].time - segments[0][index - 1].time <= 5 * 60_000L) {
                        drawLine(
                            color = Color(if (transporting) 0xFFD6ABFF else 0xFF9A99A2),
                            start = Offset(from.x * xScale, from.y * yScale),
                            end = Offset(to.x * xScale, to.y * yScale),
                            strokeWidth = (if (transporting) 2.5 else 1.5).dp.toPx(),
                            cap = StrokeCap.Round,
                            pathEffect = if (transporting) null else PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx())),
                        )
                    }
                }
                // Indices 1 and 2 are the pickup and dropoff lists; an empty one is skipped.
                for (index in 1..2) {
                    val point = image.segments[index].firstOrNull() ?: continue
                    drawCircle(
                        Color(0xFFC993FF),
                        radius = 8.dp.toPx(),
                        center = Offset(point.x * xScale, point.y * yScale),
                    )
                }
            }
            // Labels sit in a separate layout because Canvas cannot host Text; the 8dp shift
            // centres each 16dp box on its 8dp-radius circle.
            BoxWithConstraints(Modifier.fillMaxSize()) {
                for (index in 1..2) {
                    val point = image.segments[index].firstOrNull() ?: continue
                    Box(
                        Modifier.offset(
                            x = maxWidth * (point.x / image.bitmap.width) - 8.dp,
                            y = maxHeight * (point.y / image.bitmap.height) - 8.dp,
                        ).size(16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            if (index == 1) "A" else "B",
                            color = Color(0xFF0A090D), fontSize = 10.sp, lineHeight = 12.sp,
                        )
                    }
                }
            }
            // The map attribution shows in the bottom-left corner whenever a map image is drawn.
            Text(
                "© OpenStreetMap · OpenMapTiles · OpenFreeMap",
                Modifier.align(Alignment.BottomStart).background(Color(0xCC0A090D)).padding(4.dp),
                color = muted, fontSize = 9.sp, lineHeight = 12.sp,
            )
        } else {
            // A dash marks failure or an order with no points; an ellipsis means the capture is
            // still running.
            Text(if (failed.value) "—" else "…", color = muted, fontSize = 14.sp)
        }
    }
}
