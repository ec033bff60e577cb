/*
 * Immutable value pairing two BigDecimal means with an Int count each; equality follows
 * BigDecimal.equals, so 1.0 differs from 1.00.
 */
package ru.dalvitra.driverassistant.radar

import java.math.BigDecimal

data class RadarTariffArea(
    val innerMean: BigDecimal,
    val outerMean: BigDecimal,
    val innerKnown: Int,
    val outerKnown: Int,
)
