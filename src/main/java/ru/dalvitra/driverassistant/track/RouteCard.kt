/*
 * Draws a fixed 1080×1920 shift summary card: a radial-gradient background, a dark rounded panel,
 * the shift date and headline amount, work time, optional hourly and trip rows, then a clipped map
 * area. The map area holds either a supplied tile bitmap or the public route segments stroked in
 * purple, plus attribution. All text goes through drawText, which resets color, typeface, size and
 * alignment on the one shared Paint, so no text setting carries over between calls. Finance, work
 * time, trip count and mileage default to values taken from the shift at now, but callers may pass
 * them precomputed.
 */
package ru.dalvitra.driverassistant.track

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import ru.dalvitra.driverassistant.product.Shift
import ru.dalvitra.driverassistant.product.ShiftFinance
import ru.dalvitra.driverassistant.product.compactDuration
import ru.dalvitra.driverassistant.product.money

object RouteCard {
    private val muted = Color.rgb(185, 182, 198)
    private val purple = Color.rgb(207, 100, 255)
    private const val WHITE = Color.WHITE

    /**
     * checkCancelled is invoked only once, after the route has been fitted to the map frame and
     * before any map content is drawn, so the caller gets a single hook at that point.
     */
    fun render(
        context: Context,
        shift: Shift,
        now: Long,
        points: List<TrackPoint>,
        showMap: Boolean,
        showClean: Boolean,
        showHourly: Boolean,
        showTrips: Boolean,
        checkCancelled: () -> Unit = {},
        mapBitmap: Bitmap? = null,
        finance: ShiftFinance = shift.finances(now),
        incomplete: Boolean = false,
        workMillis: Long = shift.workMillis(now),
        tripCount: Int = shift.completedTripCount(),
        mileageKnown: Boolean = shift.enteredMeters() != null,
    ): Bitmap {
        val width = 1080
        val height = 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(9, 8, 15))

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                850f,
                1830f,
                1000f,
                intArrayOf(Color.rgb(154, 0, 255), Color.rgb(45, 5, 115), Color.rgb(9, 8, 15)),
                null,
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        // The gradient shader must be cleared, or every later fill and text draw would still paint
        // with the gradient instead of paint.color.
        paint.shader = null
        paint.color = Color.rgb(18, 17, 26)
        canvas.drawRoundRect(RectF(64f, 90f, 1016f, 1748f), 70f, 70f, paint)

        val date = Instant.ofEpochMilli(shift.startedAt)
            .atZone(ZoneId.of(shift.config.zone))
            .format(DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru")))
            .uppercase()
        drawText(paint, canvas, "МОЯ СМЕНА · $date", 120f, 204f, 31f, muted)
        // Headline choice: a generic title when the clean amount is hidden, a dash when the
        // figures are incomplete, otherwise the formatted clean amount.
        drawText(
            paint, canvas,
            when {
                !showClean -> "МОЯ СМЕНА"
                incomplete -> "—"
                else -> money(finance.clean)
            },
            112f, 363f, 142f, bold = true,
        )
        if (showClean) drawText(paint, canvas, "ЧИСТЫМИ", 120f, 420f, 27f, muted)

        drawText(paint, canvas, "В работе", 120f, 515f, 38f, muted)
        drawText(paint, canvas, compactDuration(workMillis), 950f, 515f, 38f, bold = true, alignRight = true, maxWidth = 430f)
        if (showHourly) {
            // Hourly = clean × 3,600,000 / workMillis at scale 12, HALF_UP; e.g. clean 1500 over
            // 5,400,000 ms (1.5 h) gives 1000. Zero or negative work time shows a dash and avoids
            // dividing by zero.
            val hourly = if (workMillis <= 0 || incomplete) "—"
            else money(
                finance.clean.multiply(BigDecimal.valueOf(3_600_000))
                    .divide(BigDecimal.valueOf(workMillis), 12, RoundingMode.HALF_UP)
            )
            drawText(paint, canvas, "Чистыми в час", 120f, 590f, 38f, muted, maxWidth = 440f)
            drawText(paint, canvas, hourly, 950f, 590f, 38f, bold = true, alignRight = true, maxWidth = 380f)
        }
        // Standalone shifts never show the trip row, even when showTrips is set.
        if (showTrips && !shift.standalone) {
            drawText(paint, canvas, "Поездки", 120f, 665f, 38f, muted)
            drawText(paint, canvas, tripCount.toString(), 950f, 665f, 38f, bold = true, alignRight = true)
        }
        if (!mileageKnown) {
            drawText(paint, canvas, "Расчёт неполный: пробег неизвестен", 120f, 724f, 26f, muted)
        }

        // 888×905 px, the same size given to MapFrame.fit, so frame pixels only need offsetting by
        // left and top.
        val mapArea = RectF(96f, 770f, 984f, 1675f)
        // With showMap off the segment list is empty, which routes drawing to the "route hidden"
        // branch below.
        val publicSegments = if (showMap) RouteTrack.publicSegments(points) else emptyList()
        val flatPoints = publicSegments.flatten()
        val clip = Path().apply { addRoundRect(mapArea, 42f, 42f, Path.Direction.CW) }
        // The clip is bracketed by save/restore so the footer drawn after restore is not cut to
        // the rounded map shape.
        canvas.save()
        canvas.clipPath(clip)
        paint.color = Color.rgb(12, 15, 25)
        canvas.drawRect(mapArea, paint)
        if (publicSegments.isNotEmpty()) {
            val frame = MapFrame.fit(flatPoints, 888, 905)
            checkCancelled()
            val tileRendered = mapBitmap != null
            mapBitmap?.let { canvas.drawBitmap(it, null, mapArea, Paint(Paint.FILTER_BITMAP_FLAG)) }
            // Without a tile bitmap, each segment gets its own Path, so gaps between public
            // segments are not joined by a line.
            if (mapBitmap == null) publicSegments.forEach { segment ->
                val path = Path()
                segment.forEachIndexed { index, point ->
                    val (px, py) = frame.pixel(point)
                    val x = mapArea.left + px
                    val y = mapArea.top + py
                    if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                paint.style = Paint.Style.STROKE
                paint.strokeCap = Paint.Cap.ROUND
                paint.strokeJoin = Paint.Join.ROUND
                // Each (width, alpha) pair is one stroke pass over the same path.
                listOf(5f to 255).forEach { (width, alphaValue) ->
                    paint.color = purple
                    paint.alpha = alphaValue
                    paint.strokeWidth = width
                    canvas.drawPath(path, paint)
                }
                // Fill style and full alpha are restored because the attribution strip and later
                // text share this paint.
                paint.style = Paint.Style.FILL
                paint.alpha = 255
            }
            // A translucent strip over the bottom 85 px of the map sits behind the attribution
            // lines.
            paint.color = Color.argb(225, 12, 12, 20)
            canvas.drawRect(RectF(mapArea.left, mapArea.bottom - 85f, mapArea.right, mapArea.bottom), paint)
            drawText(paint, canvas, "© OpenStreetMap contributors · OpenMapTiles", 128f, 1623f, 24f)
            drawText(paint, canvas, "openstreetmap.org/copyright", 128f, 1657f, 23f, muted)
            // Shown whenever no tile bitmap was supplied, above the hand-stroked route.
            if (!tileRendered) drawText(paint, canvas, "Подложка загружена не полностью", 128f, 824f, 25f)
        } else {
            drawText(
                paint, canvas,
                if (showMap) "Нет маршрута для публикации" else "Маршрут скрыт",
                150f, 1190f, 40f, muted, maxWidth = 780f,
            )
            if (showMap) {
                drawText(
                    paint, canvas, "Короткие участки и концы маршрута скрыты",
                    150f, 1250f, 27f, muted, maxWidth = 780f,
                )
            }
        }
        canvas.restore()

        drawText(paint, canvas, "АЗИМУТ · ЗНАЙ СВОЙ ЗАРАБОТОК", 145f, 1833f, 34f, bold = true, maxWidth = 790f)
        return bitmap
    }

    /**
     * Text is shrunk, never wrapped: if its measured width exceeds maxWidth, the size scales by
     * maxWidth/width. For example, 1000 px at size 38 with maxWidth 840 becomes about 31.9. With
     * alignRight, x is the right edge.
     */
    private fun drawText(
        paint: Paint,
        canvas: Canvas,
        text: String,
        x: Float,
        y: Float,
        size: Float,
        color: Int = WHITE,
        bold: Boolean = false,
        alignRight: Boolean = false,
        maxWidth: Float = 840f,
    ) {
        paint.color = color
        // Typeface is set on every call because the shared paint may still carry bold from a
        // previous item.
        paint.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        paint.textSize = size
        paint.textAlign = if (alignRight) Paint.Align.RIGHT else Paint.Align.LEFT
        // Shrink the text so it fits into maxWidth
        if (paint.measureText(text) > maxWidth) {
            paint.textSize *= maxWidth / paint.measureText(text)
        }
        canvas.drawText(text, x, y, paint)
    }
}
