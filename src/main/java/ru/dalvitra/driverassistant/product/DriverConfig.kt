/*
 * Holds a driver's odometer, cost, energy, insurance, maintenance and vehicle settings, and checks
 * every field when an instance is built. Each rule in the init block is a require call, so bad
 * input throws IllegalArgumentException; the last line throws a DateTimeException for an invalid
 * zone instead.
 */
package ru.dalvitra.driverassistant.product

import java.time.ZoneId

data class DriverConfig(
    val odometer: Long,
    val rent: Long,
    val insurance: Long,
    val fuelPer100: Long,
    val fuelPrice: Long,
    val electricityPer100: Long,
    val electricityPrice: Long,
    val maintenancePrice: Long,
    val maintenanceIntervalKm: Long,
    val engine: String = "ДВС",
    val zone: String = ZoneId.systemDefault().id,
    val energyPrices: EnergyPrices? = null,
    val priceConfiguredAt: Long = 0,
    val lastMaintenanceOdometer: Long? = null,
    val initialMaintenanceReserve: Long = 0,
    val insurancePeriod: String = "daily",
    val insuranceSchedule: List<InsuranceSetting> = emptyList(),
    val insuranceHistory: List<HistoricalInsurance> = emptyList(),
    val fuelKind: String? = null,
    val vehicleName: String = "",
    val vehiclePlate: String = "",
    val vehicleBrand: String = "",
    val vehicleModel: String = "",
    val vehicleYear: String = "",
    /** Аренда уже включает страховку. */
    val insuranceIncludedInRent: Boolean = false,
    /** Аренда уже включает ТО. */
    val maintenanceIncludedInRent: Boolean = false,
    val taxStatus: String? = null,
) {
    init {
        // A non-null taxStatus must be a key of DriverTaxStatus.labels.
        require(taxStatus == null || DriverTaxStatus.labels.containsKey(taxStatus))
        require(vehicleBrand.length <= 50 && vehicleModel.length <= 50) { "Проверьте марку, модель и год выпуска" }
        // An empty year passes; otherwise toIntOrNull returns null for text such as "abc", and
        // null is never in 1900..2100, so it fails.
        require(vehicleYear.isEmpty() || vehicleYear.toIntOrNull() in 1900..2100) { "Проверьте марку, модель и год выпуска" }
        require(vehicleName.length <= 100 && vehiclePlate.length <= 20) { "Слишком длинные данные автомобиля" }
        // The odometer bound is exclusive, so 9_999_999 passes and 10_000_000 fails; an interval
        // of 0 km is rejected.
        require(odometer in 0 until 10_000_000 && maintenanceIntervalKm in 1..1_000_000) { "Проверьте пробег и интервал ТО" }
        require(listOf(rent, insurance, fuelPrice, electricityPrice, maintenancePrice).all { it in 0..100_000_000 }) { "Проверьте стоимость" }
        require(fuelPer100 in 0..100_000 && electricityPer100 in 0..100_000) { "Проверьте расход энергии" }
        require(engine in listOf("ДВС", "Электромобиль", "Гибрид", "Подключаемый гибрид")) { "Выберите тип автомобиля" }
        require(priceConfiguredAt >= 0)
        require(lastMaintenanceOdometer == null || lastMaintenanceOdometer in 0 until 10_000_000) { "Проверьте одометр последнего ТО" }
        require(initialMaintenanceReserve in 0..100_000_000)
        require(fuelKind == null || (fuelKind.isNotBlank() && fuelKind.length <= 40)) { "Укажите вид топлива (до 40 символов)" }
        require(insurancePeriod in listOf("daily", "monthly"))
        // effectiveAt must rise strictly, so two adjacent entries with the same effectiveAt fail.
        require(insuranceSchedule.zipWithNext().all { (left, right) -> left.effectiveAt < right.effectiveAt })
        // No two history entries may share both period and date.
        require(insuranceHistory.map { it.period to it.date }.distinct().size == insuranceHistory.size)
        // The result is discarded; the call only rejects an unknown or malformed zone id by
        // throwing.
        ZoneId.of(zone)
    }
}
