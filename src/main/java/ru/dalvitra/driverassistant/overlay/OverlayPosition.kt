/*
 * Converts the overlay button's top-left pixel position to and from fractions of the free travel
 * left on screen, which is the screen size minus the button size. A position saved on one screen
 * size can then be placed proportionally on another. normalize clamps before dividing, and restore
 * multiplies by that travel and rounds.
 */
package ru.dalvitra.driverassistant.overlay

import kotlin.math.roundToInt

internal object OverlayPosition {
    /**
     * Keeps the button fully on screen: with a 1080 px wide screen and a 120 px wide button, x may
     * range over 0..960, so 1000 becomes 960 and -5 becomes 0.
     */
    fun clamp(
        x: Int,
        y: Int,
        screenWidth: Int,
        screenHeight: Int,
        buttonWidth: Int,
        buttonHeight: Int,
    ): PixelOverlayPosition = PixelOverlayPosition(
        x = x.coerceIn(0, availableDistance(screenWidth, buttonWidth)),
        y = y.coerceIn(0, availableDistance(screenHeight, buttonHeight)),
    )

    /**
     * Scales each stored fraction by the current free travel, so 0.5 on a 720 px screen with a 120
     * px button gives x = 300.
     */
    fun restore(
        stored: NormalizedOverlayPosition,
        screenWidth: Int,
        screenHeight: Int,
        buttonWidth: Int,
        buttonHeight: Int,
    ): PixelOverlayPosition = PixelOverlayPosition(
        x = (OverlayOpacity.clampFraction(stored.xFraction) *
            availableDistance(screenWidth, buttonWidth)).roundToInt(),
        y = (OverlayOpacity.clampFraction(stored.yFraction) *
            availableDistance(screenHeight, buttonHeight)).roundToInt(),
    )

    fun normalize(
        position: PixelOverlayPosition,
        screenWidth: Int,
        screenHeight: Int,
        buttonWidth: Int,
        buttonHeight: Int,
    ): NormalizedOverlayPosition {
        // Clamping first keeps the resulting fractions within 0..1 even when the pixel position
        // lies off screen.
        val clamped = clamp(
            x = position.x,
            y = position.y,
            screenWidth = screenWidth,
            screenHeight = screenHeight,
            buttonWidth = buttonWidth,
            buttonHeight = buttonHeight,
        )
        return NormalizedOverlayPosition(
            xFraction = fraction(
                clamped.x,
                availableDistance(screenWidth, buttonWidth),
            ),
            yFraction = fraction(
                clamped.y,
                availableDistance(screenHeight, buttonHeight),
            ),
        )
    }

    /**
     * Never negative, so a button larger than the screen gets zero travel and is pinned at 0.
     */
    private fun availableDistance(screenSize: Int, buttonSize: Int): Int =
        (screenSize - buttonSize).coerceAtLeast(0)

    private fun fraction(position: Int, availableDistance: Int): Float =
        if (availableDistance == 0) {
            // Zero travel would divide by zero, so the only possible position maps to 0.
            0f
        } else {
            position.toFloat() / availableDistance
        }
}
