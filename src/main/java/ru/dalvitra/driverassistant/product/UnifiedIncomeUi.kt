/*
 * Builds per-day income entries for display from a unified snapshot, and renders a review notice
 * for them. The class converts the snapshot to JSON once per instance and derives from it period
 * lookups, per-day accounting at the given time, and day-book records keyed by date. Every later
 * lookup reads these fixed values. build assembles a day from manual and API portions plus
 * unresolved record reviews. legacyReview turns unresolved legacy archive reviews for one shift
 * into a preliminary entry, and reviewForDay prefers the former and falls back to the latter.
 * unifiedIncomeUi caches an instance per unified state.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import org.json.JSONObject

class UnifiedIncomeUi(private val value: UnifiedSnapshot, now: Long) {
    private val root = value.toJson()
    private val periods = UnifiedPeriods(root.getJSONObject("dayBook"))
    /**
     * Accounting is computed once at construction with the passed time, so results reflect that
     * instant until a new instance is made.
     */
    private val days = UnifiedDayAccounting.calculate(value, now).days.associateBy { it.day }
    private val records = root.getJSONObject("dayBook").rows("records").associateBy { it.date("day") }
    private val archive = value.reads.archive

    fun forDay(date: LocalDate) = build(date, false)

    /**
     * Returns the built day only if it carries review text. Otherwise it checks legacy shifts
     * started on that date in the periods' zone and returns the first with an open review, or else
     * the built day, which may be null or have no review.
     */
    fun reviewForDay(date: LocalDate): UnifiedIncomeDay? {
        val caseReview = build(date, true)
        if (caseReview != null && caseReview.needsReview) return caseReview
        // Otherwise fall back to an open review of a legacy shift started on that day
        return archive?.state?.shifts
            ?.filter { OutsideOperations.today(it.startedAt, periods.zone.id) == date }
            ?.firstNotNullOfOrNull { legacyReview(it.id) }
            ?: caseReview
    }

    fun legacyReview(shiftId: String): UnifiedIncomeDay? {
        val state = archive?.state ?: return null
        // singleOrNull gives null both when the id is absent and when it occurs more than once.
        val shift = state.shifts.singleOrNull { it.id == shiftId } ?: return null
        // Only this shift's reviews with a null resolvedAt count, and ifEmpty returns null from
        // the function when none remain.
        val reviews = root.getJSONObject("legacyArchive").rows("reviews")
            .filter { it.id("shiftId") == shiftId && it.isNull("resolvedAt") }
            .ifEmpty { return null }
        val date = OutsideOperations.today(shift.startedAt, periods.zone.id)
        // The entry has no API amount and empty period text, treats manual income as applicable,
        // is preliminary, and keeps the shift id. Several reviews are joined by blank lines.
        return UnifiedIncomeDay(
            date, null, "", true,
            reviews.joinToString("\n\n") { explanation(it.getJSONObject("basis"), date) },
            true, shiftId
        )
    }

    private fun explanation(basis: JSONObject, date: LocalDate): String {
        // A basis with completedAt yields the fixed manual-period message and skips the time
        // comparison.
        if (basis.has("completedAt")) return "Период ручного дохода изменился. Проверь сумму за день."
        // The new source comes from newSource when present, otherwise from the period containing
        // newCompletedAt. A missing period counts as not API.
        val apiReplacement = if (basis.has("newSource")) basis.string("newSource") in setOf("api", "legacy_api")
        else periods.at(basis.number("newCompletedAt"))?.source == "api"
        val oldValue = basis.number("oldCompletedAt")
        val newValue = basis.number("newCompletedAt")
        val oldDate = periods.date(oldValue)
        val newDate = periods.date(newValue)
        // When old and new completion fall on different dates, both date-time pairs are shown;
        // otherwise the given date is shown once with both end times.
        val head = if (oldDate != newDate) {
            "${oldDate.format(dayDateFormat)}, ${timeLabel(oldValue, periods.zone.id)} →\n${newDate.format(dayDateFormat)}, ${timeLabel(newValue, periods.zone.id)}"
        } else {
            "${date.format(dayDateFormat)} · окончание: ${timeLabel(oldValue, periods.zone.id)} → ${timeLabel(newValue, periods.zone.id)}"
        }
        return "$head\n\n${if (apiReplacement) "Теперь учтена через парк. Проверь, не входит ли она также в ручную сумму." else "Теперь относится к ручному доходу. Проверь, включена ли она в сумму за день."}"
    }

    private fun build(date: LocalDate, includeManualReview: Boolean): UnifiedIncomeDay? {
        val manual = periods.portions(date, "manual")
        // A portion ending on a later date is labelled 24:00, so a period past midnight ends on
        // this day.
        val periodsText = manual.joinToString(", ") { "${timeLabel(it.number("from"), periods.zone.id)}–${
            if (periods.date(it.number("until")) > date) "24:00" else timeLabel(it.number("until"), periods.zone.id)
        }" }
        // An empty list of open reviews becomes null, so needsReview stays false.
        val reviewText = records[date]?.rows("reviews")
            ?.filter { it.isNull("resolvedAt") && it.string("reason") != "work_changed" }
            ?.takeIf { it.isNotEmpty() }
            ?.joinToString("\n\n") { review ->
                if (review.string("reason") in setOf("completion_source_changed", "completion_epoch_changed", "epoch_boundary_changed")) {
                    explanation(review.getJSONObject("basis"), date)
                } else {
                    "Период ручного дохода изменился. Проверь сумму за день."
                }
            }
        // A day without API portions is kept only when manual review is requested and review text
        // exists. forDay passes false, so it gets null for such days.
        if (periods.portions(date, "api").isEmpty() && (!includeManualReview || reviewText == null)) return null
        return UnifiedIncomeDay(
            date,
            days[date]?.apiIncome?.known,
            periodsText,
            if (manual.isEmpty()) records[date]?.optionalNumber("income") != null else true,
            reviewText,
            days[date]?.let { it.income.gaps.isNotEmpty() || it.apiCoverageUnknown } ?: true
        )
    }
}

@Composable
fun unifiedIncomeUi(): UnifiedIncomeUi? {
    val unified = LocalUnifiedControl.current.state?.unified
    // A new instance, with a fresh current time, is made only when the unified state changes; a
    // null state yields null.
    return remember(unified) {
        unified?.let { UnifiedIncomeUi(it, System.currentTimeMillis()) }
    }
}

@Composable
fun UnifiedReviewNotice(
    day: UnifiedIncomeDay?,
    edit: () -> Unit,
) {
    // The remember call comes before the early return, so it runs on every composition.
    val open = remember {
        mutableStateOf(false)
    }
    // A null day or a day without review text draws nothing, which makes the requireNotNull below
    // hold.
    if (day?.needsReview != true) return
    if (open.value) {
        AppAlertDialog(
            onDismissRequest = { open.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        open.value = false
                        edit()
                    },
                ) { Text("Редактировать") }
            },
            dismissButton = {
                TextButton(onClick = { open.value = false }) {
                    Text("Скрыть")
                }
            },
            title = { Text("Нужна проверка дня") },
            text = { Text(requireNotNull(day.reviewText)) },
        )
    }
    // Zero padding with a minimum height of 48 dp keeps the button tappable.
    TextButton(
        onClick = { open.value = true },
        modifier = Modifier.heightIn(min = 48.dp),
        contentPadding = PaddingValues(0.dp),
    ) {
        Text(
            text = "Нужно проверить",
            style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
            color = androidx.compose.material3.MaterialTheme.colorScheme.error,
        )
    }
}
