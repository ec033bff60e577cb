/*
 * One shift's work on one calendar day, checked when it is built.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.time.LocalDate

data class DayWork(
    val shiftId: String,
    val day: LocalDate,
    val workMillis: Long,
    val meters: Long?,
    val mileageSource: DayMileageSource,
    val energy: BigDecimal?,
) {
    init {
        // A null meters value passes, because let then yields null, which is != false.
        require(shiftId.isNotBlank() && workMillis >= 0 && meters?.let { it >= 0 } != false)
        require(energy == null || energy.signum() >= 0)
        // Meters are null exactly when the mileage source is UNKNOWN, so either both are set or
        // neither is.
        require((meters == null) == (mileageSource == DayMileageSource.UNKNOWN))
    }
}
