/*
 * Finds the effective fuel and electricity prices by taking the latest matching purchase recorded
 * after the configured prices were last set, and falling back to the configured values when there
 * is none. It also decides when an edited config restarts that window.
 */
@file:JvmName("EnergyPurchaseKt")

package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

fun ProductSnapshot.pricesAt(time: Long, base: DriverConfig): EnergyPrices {
    val defaults = EnergyPrices.from(base)
    return EnergyPrices(
        fuel = latestPrice(time, base, "fuel", defaults.fuel),
        electricity = latestPrice(time, base, "electricity", defaults.electricity)
    )
}

/**
 * The purchase price is multiplied by 100 through movePointRight(2) before it replaces the
 * configured default.
 */
private fun ProductSnapshot.latestPrice(
    time: Long,
    base: DriverConfig,
    kind: String,
    fallback: BigDecimal
): BigDecimal =
    energyPurchaseAt(time, base, kind)?.energy?.price?.movePointRight(2) ?: fallback

/**
 * Purchases made exactly at priceConfiguredAt are excluded, and when createdAt is equal the
 * purchase with the higher id wins.
 */
fun ProductSnapshot.energyPurchaseAt(
    time: Long,
    base: DriverConfig,
    kind: String
): Expense? = shifts.asSequence()
    .flatMap { it.expenses.asSequence() }
    .filter { expense ->
        expense.energy?.kind == kind &&
            expense.createdAt > base.priceConfiguredAt &&
            expense.createdAt <= time
    }
    .maxWithOrNull(compareBy(Expense::createdAt, Expense::id))

/**
 * compareTo ignores scale, so 550 and 550.00 count as unchanged. Only a real price change moves
 * priceConfiguredAt to now, which hides earlier purchases from pricesAt.
 */
fun ProductSnapshot.withCurrentPrices(edited: DriverConfig, now: Long): DriverConfig {
    val current = config ?: return edited.copy(priceConfiguredAt = now)
    val currentPrices = pricesAt(now, current)
    val editedPrices = EnergyPrices.from(edited)
    val changed = currentPrices.fuel.compareTo(editedPrices.fuel) != 0 ||
        currentPrices.electricity.compareTo(editedPrices.electricity) != 0
    return edited.copy(
        priceConfiguredAt = if (changed) now else current.priceConfiguredAt
    )
}

fun DriverConfig.energyType(): String =
    if (engine == "Гибрид" && electricityPer100 > 0) "Подключаемый гибрид" else engine
