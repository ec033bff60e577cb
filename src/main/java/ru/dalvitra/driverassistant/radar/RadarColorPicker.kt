/*
 * An HSV colour picker made of a hue/saturation wheel drawn on a Canvas and two sliders, one for
 * saturation and one for brightness. The incoming colour is split into hue, saturation and
 * brightness states on first composition only. The remember blocks have no key, so a later
 * different color argument does not reset them. Wheel touches go through radarWheelSelection, the
 * accessibility setProgress action sets hue, and the sliders set saturation or brightness. Each
 * path writes its state and then calls publish, which rebuilds an ARGB int from all three values
 * and passes it to the newest callback.
 */
package ru.dalvitra.driverassistant.radar

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Maps an offset from the wheel centre (in units of the wheel radius) to a hue in degrees
 * and a saturation in 0..1. At the exact centre the hue is undefined, so the current one is kept.
 */
internal fun radarWheelSelection(
    normalizedX: Float,
    normalizedY: Float,
    currentHue: Float
): Pair<Float, Float> {
    // Distance from the centre becomes the saturation, clamped so a drag past the rim gives 1; for
    // example (0.6, 0.8) gives 1.0, and (3, 4) gives 5, clamped to 1.
    val saturation = hypot(normalizedX, normalizedY).coerceIn(0f, 1f)
    // An exact zero offset has no direction, so the hue stays as it was and only saturation drops
    // to 0.
    val hue = if (saturation == 0f) {
        currentHue
    } else {
        ((atan2(normalizedY, normalizedX) * 180f / PI.toFloat()) + 360f) % 360f
    }
    // atan2 returns -180..180 degrees, and adding 360 then taking % 360 maps that to 0..360; for
    // example (0, -1) gives -90, then 270. Because screen y points down, hue grows clockwise, the
    // same convention the indicator uses.
    return hue to saturation
}

@Composable
internal fun RadarColorPicker(
    color: Int,
    onColorChanged: (Int) -> Unit
) {
    // colorToHSV fills the array as hue in degrees, saturation 0..1 and value 0..1.
    val initial = remember { FloatArray(3).also { android.graphics.Color.colorToHSV(color, it) } }
    val hue = remember { mutableFloatStateOf(initial[0]) }
    val saturation = remember { mutableFloatStateOf(initial[1]) }
    val brightness = remember { mutableFloatStateOf(initial[2]) }
    // The gesture block is keyed on Unit and is not restarted on recomposition, so it reads the
    // callback through this state to reach the newest lambda.
    val latestOnColorChanged = rememberUpdatedState(onColorChanged)

    fun publish() {
        latestOnColorChanged.value(
            android.graphics.Color.HSVToColor(
                floatArrayOf(hue.floatValue, saturation.floatValue, brightness.floatValue)
            )
        )
    }

    // Converts a pixel position into offsets in units of the radius before mapping it to hue and
    // saturation.
    fun select(position: Offset, center: Offset, radius: Float) {
        val (selectedHue, selectedSaturation) = radarWheelSelection(
            normalizedX = (position.x - center.x) / radius,
            normalizedY = (position.y - center.y) / radius,
            currentHue = hue.floatValue
        )
        hue.floatValue = selectedHue
        saturation.floatValue = selectedSaturation
        publish()
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Canvas(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .widthIn(max = 220.dp)
                .fillMaxWidth()
                .aspectRatio(1f)
                .semantics(mergeDescendants = false) {
                    contentDescription = "Цветовой круг"
                    stateDescription = "Оттенок ${hue.floatValue.roundToInt()}°"
                    progressBarRangeInfo = ProgressBarRangeInfo(hue.floatValue, 0f..360f)
                    setProgress { value ->
                        if (value.isFinite()) {
                            // Clamping first and then applying % 360 turns 360 into 0, keeping hue
                            // in 0..360. Non-finite input is rejected with false.
                            hue.floatValue = value.coerceIn(0f, 360f) % 360f
                            publish()
                            true
                        } else {
                            false
                        }
                    }
                }
                .focusable()
                .pointerInput(Unit) {
                    awaitEachGesture {
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // Centre and radius are computed from the current size for each gesture,
                        // so a resized canvas is handled.
                        val center = Offset(size.width / 2f, size.height / 2f)
                        val radius = min(size.width, size.height) / 2f
                        // Ignore touches that start outside the wheel
                        if (radius <= 0f || (down.position - center).getDistance() > radius) return@awaitEachGesture
                        down.consume()
                        select(down.position, center, radius)
                        do {
                            val event = awaitPointerEvent()
                            // Only the pointer that started the gesture is followed. If that
                            // pointer is missing from an event, the drag ends.
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            change.consume()
                            // The release event has pressed false, so its position is not applied,
                            // and the loop exits after it.
                            if (change.pressed) select(change.position, center, radius)
                        } while (change.pressed)
                    }
                }
        ) {
            val radius = min(size.width, size.height) / 2f
            // A zero-size canvas draws nothing.
            if (radius <= 0f) return@Canvas
            drawCircle(
                brush = Brush.sweepGradient(
                    listOf(Color.Red, Color.Yellow, Color.Green, Color.Cyan, Color.Blue, Color.Magenta, Color.Red),
                    center = center
                ),
                radius = radius
            )
            // The white overlay fades to transparent at the rim, so the centre shows saturation 0
            // and the edge shows 1, the same distance mapping radarWheelSelection uses.
            drawCircle(
                brush = Brush.radialGradient(listOf(Color.White, Color.White.copy(alpha = 0f)), center = center, radius = radius),
                radius = radius
            )

            val radians = hue.floatValue * PI.toFloat() / 180f
            // Example: hue 90 and saturation 0.5 place the indicator half a radius straight below
            // the centre.
            val indicator = center + Offset(cos(radians), sin(radians)) * radius * saturation.floatValue
            // The wheel itself is drawn at full brightness, but the indicator fill uses the
            // brightness state as well.
            drawCircle(
                Color(android.graphics.Color.HSVToColor(floatArrayOf(hue.floatValue, saturation.floatValue, brightness.floatValue))),
                radius = 7.dp.toPx(),
                center = indicator
            )
            // The wider black ring under the thinner white ring keeps the outline visible on both
            // light and dark colours.
            drawCircle(Color.Black, radius = 8.dp.toPx(), center = indicator, style = Stroke(width = 4.dp.toPx()))
            drawCircle(Color.White, radius = 8.dp.toPx(), center = indicator, style = Stroke(width = 2.dp.toPx()))
        }

        RadarSetting(
            label = "Насыщенность",
            display = "${(saturation.floatValue * 100).roundToInt()}%",
            value = saturation.floatValue * 100f,
            range = 0f..100f,
            description = "Насыщенность цвета",
            change = { value ->
                saturation.floatValue = value.coerceIn(0f, 100f) / 100f
                publish()
            }
        )
        RadarSetting(
            label = "Яркость",
            display = "${(brightness.floatValue * 100).roundToInt()}%",
            value = brightness.floatValue * 100f,
            range = 0f..100f,
            description = "Яркость цвета",
            change = { value ->
                brightness.floatValue = value.coerceIn(0f, 100f) / 100f
                publish()
            }
        )
    }
}
