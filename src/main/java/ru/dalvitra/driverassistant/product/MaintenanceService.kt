/*
 * Computes maintenance status for a snapshot. The odometer is the highest reading among the
 * config, the shift start and end readings and the expense service readings. Kilometres left are
 * the last service odometer plus the interval, minus that highest reading. recordMaintenance
 * accepts only readings up to that highest value.
 */
package ru.dalvitra.driverassistant.product

fun ProductSnapshot.knownOdometer(): Long =
    maxOf(
        config?.odometer ?: 0,
        shifts.maxOfOrNull { maxOf(it.startOdometer ?: 0, it.endOdometer ?: 0) } ?: 0,
        shifts.flatMap { it.expenses }.mapNotNull { it.serviceOdometer }.maxOrNull() ?: 0
    )

// Null when neither the config nor any expense has ever recorded a service odometer.
fun ProductSnapshot.lastServiceOdometer(): Long? =
    maxOf(
        config?.lastMaintenanceOdometer ?: 0,
        shifts.flatMap { it.expenses }
            .filter { it.serviceOdometer != null }
            .maxByOrNull { it.createdAt }
            ?.serviceOdometer ?: 0
    ).takeIf { config?.lastMaintenanceOdometer != null || shifts.flatMap { it.expenses }.any { it.serviceOdometer != null } }

fun ProductSnapshot.kilometersUntilMaintenance(): Long? {
    val currentConfig = config ?: return null
    val last = lastServiceOdometer() ?: return null
    // Goes negative once overdue, e.g. last 50000 + interval 10000 − known 61000 = −1000.
    return last + currentConfig.maintenanceIntervalKm - knownOdometer()
}

fun ProductSnapshot.recordMaintenance(odometer: Long): DriverConfig {
    require(odometer in 0..knownOdometer()) { "Одометр ТО должен быть от 0 до ${knownOdometer()} км" }
    return requireNotNull(config) { "Сначала настройте автомобиль" }.copy(lastMaintenanceOdometer = odometer)
}
