/*
 * Delegates every view setting to the wrapped configuration except the minimum touch target, which
 * grows as the UI scale shrinks.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.DpSize

internal class ScaledViewConfiguration(
    configuration: ViewConfiguration,
    uiScale: Float
) : ViewConfiguration by configuration {
    /**
     * Scale 0.5 turns a 48 dp target into 96 dp; scales above 1 are clamped to 1, so the target
     * stays unchanged.
     */
    override val minimumTouchTargetSize: DpSize =
        configuration.minimumTouchTargetSize / uiScale.coerceAtMost(1f)
}
