/*
 * Holds a shared Compose slider thumb: a 16 dp circle filled with the accent color, the same at
 * every slider value because the state argument is ignored.
 */
package ru.dalvitra.driverassistant.radar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.dalvitra.driverassistant.product.accent

internal object ComposableSingletonsRadarActivity {
    /**
     * The opt-in is needed because SliderState belongs to the experimental Material 3 API.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    internal val accentSliderThumb: @Composable (SliderState) -> Unit = { Box(Modifier.size(16.dp).background(accent, CircleShape)) }
}
