/*
 * Renders an animated shift summary onto a 540-unit-wide canvas, with each frame set by a progress
 * value from 0 to 1. The constructor turns the map's point segments into Paths and PathMeasures
 * once and sums their lengths, so each frame only slices those paths. draw fades in the stats rows
 * in staggered groups and counts the amounts up with an easing curve. It then fades in the route
 * card and traces the route up to a share of its total length. Every drawing step shares one Paint
 * and resets its style and color before use.
 */
package ru.dalvitra.driverassistant.track

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import ru.dalvitra.driverassistant.R
import ru.dalvitra.driverassistant.product.Shift
import ru.dalvitra.driverassistant.product.ShiftFinance
import ru.dalvitra.driverassistant.product.money
import ru.dalvitra.driverassistant.product.resultHourly
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class ShiftAnimationCard(context: Context, private val shift: Shift, private val now: Long, private val finance: ShiftFinance, private val map: ExportMap?, private val showMap: Boolean, private val showClean: Boolean, private val showHourly: Boolean) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val regular = context.resources.getFont(R.font.inter)
    private val semibold = Typeface.create(regular, 600, false)
    /**
     * Each segment starts its own Path with moveTo, so gaps between recorded segments are not
     * joined by a line.
     */
    private val paths = map?.segments?.map { seg -> Path().apply { seg.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) } } }.orEmpty()
    private val measures = paths.map { PathMeasure(it, false) }
    /**
     * Total route length, which the trace in draw spends across the segments in order.
     */
    private val length = measures.sumOf { it.length.toDouble() }.toFloat()
    private val trace = Path()
    private val position = FloatArray(2)
    private val zone = ZoneId.of(shift.config.zone)
    // Для разовой смены без указанного дохода суммы показываются как '—'.
    private val unknown = shift.standalone && shift.reportedIncome == null

    fun draw(canvas: Canvas, progress: Float) {
        canvas.drawColor(Color.rgb(10, 9, 13))
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(22, 21, 26)
        canvas.drawRoundRect(RectF(16f, 16f, 524f, 436f), 28f, 28f, paint)
        val clamped = progress.coerceIn(0f, 1f)
        // w maps progress 0.07–0.60 onto 0–1, and grow eases it out as 1−(1−w)³. Example: progress
        // 0.335 gives w = 0.5 and grow = 0.875.
        val w = ((clamped - .07f) / .53f).coerceIn(0f, 1f); val grow = 1f - (1f - w).let { it * it * it }
        // Group i starts 0.025 later than the one before it and fades in over 0.35 of progress
        // with a smoothstep curve. Group 5 starts at 0.125 and is fully shown at 0.475.
        fun localAlpha(i: Int) = (((clamped - i * .025f) / .35f).coerceIn(0f, 1f)).let { it * it * (3 - 2 * it) }
        // Each group gets its own alpha layer and slides up 9 units while fading in. restore ends
        // both the layer and the translate.
        fun group(i: Int, block: () -> Unit) { val a = localAlpha(i); canvas.saveLayerAlpha(0f, 0f, 540f, 440f, (255 * a).toInt()); canvas.translate(0f, (1 - a) * 9f); block(); canvas.restore() }
        fun row(label: String, value: String, y: Float) { text(canvas, label, 40f, y, gray = true, maxWidth = 240f); text(canvas, value, 500f, y, size = 24f, right = true, maxWidth = 210f) }
        // grow passes through toString, so BigDecimal receives the float's short decimal form
        // rather than its exact binary value.
        fun amount(value: BigDecimal) = if (unknown) "—" else money(value.multiply(BigDecimal(grow.toString())))
        group(0) { row("Начало смены", time(shift.startedAt), 61f); text(canvas, date(shift.startedAt), 500f, 85f, 16f, gray = true, right = true) }
        // Meters become kilometers scaled by grow, truncated toward zero.
        group(1) { row("Пробег", shift.enteredMeters()?.let { "${(it / 1000.0 * grow).toLong()} км" } ?: "—", 126f) }
        group(2) { row("Общий доход", amount(finance.onHand), 167f) }
        if (showClean) group(3) { text(canvas, "Чистый заработок", 40f, 214f, 20f, gray = true); text(canvas, amount(finance.clean), 40f, 278f, 60f) }
        if (showHourly) group(4) { text(canvas, "Чистый заработок в час", 40f, 322f, 20f, gray = true); text(canvas, shift.resultHourly(now, finance)?.let { if (unknown) "—" else "${amount(it)}/ч" } ?: "—", 40f, 353f, 26f) }
        // While the shift has no end time, the current time is shown as its end.
        group(5) { row("Конец смены", time(shift.endedAt ?: now), 394f); text(canvas, date(shift.endedAt ?: now), 500f, 419f, 16f, gray = true, right = true) }

        val route = ((clamped - .075f) / .35f).coerceIn(0f, 1f); val routeAlpha = route * route * (3 - 2 * route)
        // This layer and its translate stay open through the whole route card and are closed by
        // the final restore.
        canvas.saveLayerAlpha(0f, 436f, 540f, 920f, (255 * routeAlpha).toInt()); canvas.translate(0f, (1 - routeAlpha) * 12f)
        paint.color = Color.rgb(22, 21, 26); paint.style = Paint.Style.FILL; canvas.drawRoundRect(RectF(16f, 448f, 524f, 908f), 28f, 28f, paint)
        text(canvas, "Маршрут смены", 40f, 478f, 22f)
        if (showMap && map != null) {
            canvas.save(); canvas.translate(24f, 496f); canvas.clipRect(0f, 0f, 492f, 366f); canvas.drawBitmap(map.bitmap, null, RectF(0f, 0f, 492f, 366f), paint)
            // The trace runs from progress 0.10 to 0.95. Example: progress 0.525 gives 0.5, so
            // half the total length is drawn.
            var left = length * ((clamped - .10f) / .85f).coerceIn(0f, 1f)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 2.5f; paint.strokeCap = Paint.Cap.ROUND; paint.strokeJoin = Paint.Join.ROUND; paint.color = Color.rgb(214, 171, 255)
            for (measure in measures) {
                if (left <= 0f) break
                // trace is reset on each pass, so each segment draws only its own slice.
                val amount = minOf(left, measure.length); trace.reset(); measure.getSegment(0f, amount, trace, true); canvas.drawPath(trace, paint)
                // A dot marks the moving head, but only in the segment where the remaining length
                // runs out. From progress 0.95 on, the dot is hidden.
                if (left <= measure.length && clamped < .95f) { measure.getPosTan(amount, position, null); paint.style = Paint.Style.FILL; canvas.drawCircle(position[0], position[1], 5f, paint); paint.style = Paint.Style.STROKE }
                left -= measure.length
            }
            canvas.restore(); text(canvas, "© OpenStreetMap · OpenMapTiles", 40f, 882f, 14f, gray = true); text(canvas, "openstreetmap.org/copyright", 40f, 900f, 12f, gray = true)
        } else text(canvas, if (!showMap) "Маршрут скрыт" else "Карта недоступна или маршрут не записан", 40f, 680f, gray = true)
        canvas.restore()
    }

    private fun text(canvas: Canvas, value: String, x: Float, y: Float, size: Float = 20f, gray: Boolean = false, right: Boolean = false, maxWidth: Float = 460f) {
        paint.style = Paint.Style.FILL; paint.color = if (gray) Color.rgb(153, 150, 161) else Color.WHITE; paint.typeface = if (gray) regular else semibold; paint.textSize = size; paint.textAlign = if (right) Paint.Align.RIGHT else Paint.Align.LEFT
        // Text that is too wide is scaled so it fits maxWidth exactly. Example: 300 units at size
        // 20 with a limit of 240 gives size 16.
        val measured = paint.measureText(value); if (measured > maxWidth) paint.textSize = size * maxWidth / measured
        canvas.drawText(value, x, y, paint)
    }
    /**
     * Formats the date in the shift's zone with Russian month names.
     */
    private fun date(time: Long) = Instant.ofEpochMilli(time).atZone(zone).format(DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru")))
    private fun time(time: Long) = Instant.ofEpochMilli(time).atZone(zone).format(DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT))
}
