/*
 * Builds chart points for earnings analytics, either one per aggregated period from totals or one
 * per shift from an expense allocation. Each point keeps income, costs and trip count, plus flags
 * saying whether income is known and whether values are preliminary. Rendering code picks a metric
 * string and calls value, incomplete and formatted, which together turn a point into an amount, a
 * starred amount or a dash.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

data class AnalyticsPoint(
    val label: String,
    val income: BigDecimal,
    val costs: BigDecimal,
    val trips: Int,
    val incomeKnown: Boolean = true,
    val incomeIncomplete: Boolean = false,
    val costsPreliminary: Boolean = false,
) {
    // "costs" is always known; "clean" is income minus costs; any other metric is income.
    fun value(metric: String): BigDecimal? {
        if (metric == "costs") return costs
        // Unknown income makes the income and clean values null, which formatted shows as a dash.
        if (!incomeKnown) return null
        return if (metric == "clean") income - costs else income
    }

    fun incomplete(metric: String): Boolean {
        if (metric == "costs") return costsPreliminary
        // A clean value is incomplete when either part is preliminary, but only if income is
        // known; otherwise it shows as a dash with no star.
        if (metric == "clean") return incomeKnown && (incomeIncomplete || costsPreliminary)
        return incomeKnown && incomeIncomplete
    }

    // Incomplete values are marked with "*", unknown ones shown as a dash.
    fun formatted(metric: String): String = value(metric)?.let { money(it) }
        ?.plus(if (incomplete(metric)) "*" else "")
        ?: "—"

    companion object {
        fun fromTotals(label: String, totals: AnalyticsTotals, trips: Int): AnalyticsPoint =
            AnalyticsPoint(
                label = label,
                income = totals.onHand,
                costs = totals.costs,
                trips = trips,
                incomeKnown = totals.incomeKnown,
                incomeIncomplete = totals.incomeIncomplete,
                costsPreliminary = totals.dayCount != null && totals.costsPreliminary,
            )

        fun fromShifts(allocation: ExpenseAllocation): List<AnalyticsPoint> {
            // requireNotNull throws IllegalArgumentException if the state has no config.
            val zone = ZoneId.of(requireNotNull(allocation.state.config).zone)
            // Each label has two lines: the day with a Russian month abbreviation, then the start
            // time in the configured zone.
            val formatter = DateTimeFormatter.ofPattern("d MMM\nHH:mm", Locale.forLanguageTag("ru-RU"))
            return allocation.state.shifts
                .sortedBy { it.startedAt }
                .map { shift ->
                    val finance = ShiftProjection.calculate(allocation.state, shift, allocation.now).finance
                    AnalyticsPoint(
                        label = Instant.ofEpochMilli(shift.startedAt).atZone(zone).format(formatter),
                        income = finance.onHand,
                        costs = allocation.finance(shift).costs,
                        trips = OrderAttribution.count(allocation.state, shift),
                        incomeKnown = finance.incomeKnown,
                        incomeIncomplete = finance.incomePreliminary || !finance.incomeKnown,
                        costsPreliminary = false,
                    )
                }
        }
    }
}
