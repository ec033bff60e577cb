/*
 * Provides two fixed pieces of the route summary UI as composable lambda values: a slider thumb
 * and a route legend with three entries. Both are built once, the first time the object is
 * accessed, and neither reads any state.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas, each created once under its fixed group key.
@OptIn(ExperimentalMaterial3Api::class)
internal object `ComposableSingletons$ShiftRouteSummaryKt` {
    /**
     * Ignores the SliderState it receives, so the thumb stays the same 18 dp opaque circle at
     * every slider position.
     */
    internal val sliderThumb: (SliderState, Composer, Int) -> Unit = composableLambdaInstance(
        -92187625,
        false,
    ) @Composable { state: SliderState ->
        Box(
            modifier = Modifier
                .size(18.dp)
                .background(
                    color = Color(0xFFD6ABFF),
                    shape = CircleShape,
                ),
        )
    } as (SliderState, Composer, Int) -> Unit

    /**
     * As FlowRow content, the three entries wrap onto new lines when the row runs out of width.
     */
    internal val routeLegend: (FlowRowScope, Composer, Int) -> Unit = composableLambdaInstance(
        1737845581,
        false,
    ) @Composable { _: FlowRowScope ->
        Text(
            text = "━ Весь маршрут",
            color = Color(0xFFAD8BBF),
            fontSize = 11.sp,
        )
        // Uses the same solid-line glyph as the whole-route entry, so only its color tells the
        // last 30 minutes apart.
        Text(
            text = "━ Последние 30 мин",
            color = Color(0xFFD6ABFF),
            fontSize = 11.sp,
        )
        // The dashed glyph and the `muted` color set the 'No GPS' entry apart from the two
        // solid-line entries.
        Text(
            text = "┄ Нет GPS",
            color = muted,
            fontSize = 11.sp,
        )
    } as (FlowRowScope, Composer, Int) -> Unit
}
