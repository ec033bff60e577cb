/*
 * Builds the scrollable content of one day in the history screen as lazy-list items in a fixed
 * order: a date header, a day details card, a section title, timeline rows from DayTimeline.day,
 * and an optional evidence block. closeDay chooses between an external close callback and
 * resetting a local state holder.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// Delegates to the external close handler when present; otherwise clears the local state and reports null.
private fun closeDay(
    onCloseDay: (() -> Unit)?,
    onStateChanged: (String?) -> Unit,
    state: MutableState<String?>,
) {
    // With an external handler present, the early return leaves the local state and onStateChanged
    // untouched.
    if (onCloseDay != null) {
        onCloseDay()
        return
    }
    state.value = null
    onStateChanged(null)
}

/**
 * The nullability of evidenceSection does two things: it decides whether the trailing evidence
 * item exists and whether the card saves closing hours.
 */
private fun LazyListScope.historyItems(
    snapshot: ProductSnapshot,
    day: LocalDate,
    now: Long,
    dayOverview: List<DayEarnings>?,
    analyticsTotals: AnalyticsTotals,
    compact: Boolean,
    cardCompact: Boolean,
    onDaySelected: (DayEarnings) -> Unit,
    onCloseDay: (DayEarnings) -> Unit,
    evidenceSection: (@Composable ColumnScope.() -> Unit)?,
    state: String,
    onCloseImport: (String) -> Unit,
    onDocumentImport: (String, String) -> Unit,
    onRecentImport: (String) -> Unit,
) {
    item {
        val title = day.format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.forLanguageTag("ru-RU")))
            .replaceFirstChar { it.titlecase() }
        Text(title, color = muted, fontSize = 14.sp, lineHeight = 20.sp)
    }
    item {
        DayDetailsCard(
            snapshot = snapshot,
            day = day,
            dayEarnings = dayOverview?.singleOrNull { it.day == day },
            analyticsTotals = analyticsTotals,
            now = now,
            compact = cardCompact,
            onSelect = onDaySelected,
            onClose = onCloseDay,
            saveClosingHours = evidenceSection != null,
        )
    }
    item {
        Text(
            "История за день",
            fontSize = if (compact) 18.sp else 20.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = if (compact) 26.sp else 28.sp,
        )
    }

    val segments = DayTimeline.day(snapshot, day, now)
    // An empty timeline still gets a single placeholder item, localized through localized.
    if (segments.isEmpty()) item { EmptyText(localized("Сменных данных за день пока нет.", "No shift data for the day yet.")) }
    for (segment in segments) {
        // Lazy-list keys must be unique, so two segments with the same event key would make the
        // list fail.
        item(key = segment.event.key) {
            TimelineRow(segment, state, onCloseImport, onDocumentImport, onRecentImport)
        }
    }
    if (evidenceSection != null) {
        // The evidence content gets a full-width column with a top offset and 16 dp spacing
        // between its children.
        item { Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) { evidenceSection() } }
    }
}
