/*
 * Draws the analytics tab from AnalyticsModel. The mode gives the list of periods and an initial
 * period, and the period index picks the one shown; its totals come from AnalyticsModel.totals and
 * its bars from analyticsPoints. Mode, metric, the chosen flag and the highlighted bar live in
 * saveable state. Bar and period are keyed on mode, so switching mode resets both. Each bar's
 * height is scaled against the largest absolute value of the current metric.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.time.LocalDate

/**
 * Each id is the value held in mode.value and passed to AnalyticsModel; the second string is the
 * button label.
 */
private val analyticsModes = listOf("day" to "День", "week" to "Неделя", "month" to "Месяц")
/**
 * These ids are what barValue and point.formatted receive as the metric.
 */
private val analyticsMetrics = listOf("income" to "Доход", "costs" to "Расходы", "clean" to "Чистыми")

/** A bar's value: the metric of [point], zero where it is unknown. */
internal fun barValue(metric: String, point: AnalyticsPoint): BigDecimal = point.value(metric) ?: BigDecimal.ZERO

/** Earnings by day, week or month: a period picker, the chart of the chosen period and its totals. */
@Composable
internal fun AnalyticsScreen(state: ProductSnapshot, now: Long, modifier: Modifier, profile: () -> Unit) {
    val mode = rememberSaveable { mutableStateOf("day") }
    val metric = rememberSaveable { mutableStateOf("income") }
    val chosen = rememberSaveable { mutableStateOf(false) }
    val bar = rememberSaveable(mode.value) { mutableStateOf<Int?>(null) }
    val initial = AnalyticsModel.initial(state, mode.value, now)
    val periods = AnalyticsModel.periods(state, mode.value, initial, now)
    // The index starts at the initial period's place in the list. When that period is absent,
    // indexOf gives -1, and selected falls back to the initial period itself.
    val period = rememberSaveable(mode.value) { mutableStateOf(periods.indexOf(AnalyticsModel.period(mode.value, initial))) }
    val selected = periods.getOrNull(period.value) ?: AnalyticsModel.period(mode.value, initial)
    val totals = AnalyticsModel.totals(state, selected, now)
    val points = analyticsPoints(state, mode.value, selected, now)
    // The bar scale is the largest absolute bar, or 1 when there are no points or all are zero, so
    // the division never divides by zero. For example, bars of 500 and -250 give an extent of 500.
    val extent = points.maxOfOrNull { barValue(metric.value, it).abs() }?.takeIf { it.signum() > 0 } ?: BigDecimal.ONE
    val chart = rememberLazyListState()
    // Keyed on the shown period: moving to another period clears the highlighted bar and scrolls
    // the chart back to its first bar.
    LaunchedEffect(selected) { bar.value = null; if (points.isNotEmpty()) chart.scrollToItem(0) }
    Column(modifier) {
        ScreenHeader("Аналитика", null, profile)
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            item("modes") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Choosing a mode also clears chosen. The bar and the period reset on their
                    // own because their saved state is keyed on mode.
                    analyticsModes.forEach { (id, label) -> TextButton({ mode.value = id; chosen.value = false }) { Text(label, color = if (mode.value == id) accent else muted) } }
                }
            }
            item("metrics") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    analyticsMetrics.forEach { (id, label) -> TextButton({ metric.value = id }) { Text(label, color = if (metric.value == id) accent else muted) } }
                }
            }
            item("period") {
                Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    // The arrows step the index and are disabled at either end. From -1, the ›
                    // arrow moves to the first period.
                    TextButton({ period.value -= 1 }, enabled = period.value > 0) { Text("‹", color = accent) }
                    Text(periodLabel(selected.from, selected.until), Modifier.weight(1f))
                    TextButton({ period.value += 1 }, enabled = period.value < periods.lastIndex) { Text("›", color = accent) }
                }
            }
            item("chart") {
                LazyRow(state = chart, modifier = Modifier.fillMaxWidth()) {
                    items(points.size) { index ->
                        val point = points[index]
                        val value = barValue(metric.value, point)
                        Column(
                            Modifier.width(60.dp).selectable(index == bar.value, onClick = { chosen.value = true; bar.value = index }),
                            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
                        ) {
                            Text(point.formatted(metric.value), color = muted, fontSize = 10.sp, maxLines = 1)
                            Box(Modifier.height(150.dp), contentAlignment = androidx.compose.ui.Alignment.BottomCenter) {
                                // The height is |value| / extent, rounded to four decimals, times
                                // 144 dp, and never less than 2 dp. For example, 250 against an
                                // extent of 500 gives 0.5 × 144 = 72 dp. The highlighted bar uses
                                // the accent colour, and negative bars use the negative colour.
                                Box(Modifier.width(24.dp).height((value.abs().divide(extent, 4, java.math.RoundingMode.HALF_UP).toFloat() * 144f).coerceAtLeast(2f).dp).background(if (index == bar.value) accent else if (value.signum() < 0) negative else muted))
                            }
                            Text(point.label, fontSize = 10.sp, lineHeight = 12.sp, maxLines = 2)
                        }
                    }
                }
            }
            item("totals") {
                OriginalCard {
                    HeroAmount(money(totals.clean), true)
                    // When totals.incomeKnown is false, the income row shows a dash instead of an
                    // amount.
                    ParameterRow("Доход", if (totals.incomeKnown) money(totals.onHand) else "—")
                    ParameterRow("Расходы", money(totals.costs))
                    ParameterRow("Смен", totals.shifts.size.toString())
                }
            }
        }
    }
}

/**
 * until is exclusive. A one-day range shows just its day; a longer one shows from through the day
 * before until.
 */
private fun periodLabel(from: LocalDate, until: LocalDate): String =
    if (until == from.plusDays(1)) from.toString() else "$from — ${until.minusDays(1)}"
