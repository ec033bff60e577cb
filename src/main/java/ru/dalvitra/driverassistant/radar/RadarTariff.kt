/*
 * One tariff row; every value but id and name may be null.
 */
package ru.dalvitra.driverassistant.radar

import java.math.BigDecimal

data class RadarTariff(val id: String, val name: String, val multiplier: BigDecimal?, val priceMinor: Long?, val supplyMinor: Long?, val isHidden: Boolean? = null, val area: RadarTariffArea? = null)
