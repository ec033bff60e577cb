/*
 * Compose building blocks for the Outside screens. They share package-level colors: `cardColor`,
 * `accent`, `muted`, `positive` and `negative`. Each composable draws the state it is given and
 * reports user actions through callbacks, so the caller owns all values. The date field is the
 * exception in part, because it remembers a lambda that opens the platform date picker and sends
 * back an ISO date string. Two plain functions turn an amount into a sign color and a date range
 * into a Russian label.
 */
package ru.dalvitra.driverassistant.product

import android.app.DatePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.dalvitra.driverassistant.R

// Layout pieces shared by the Outside screens.

@Composable
fun OutsideCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Clip and background come before the caller's modifier, so a caller's `clickable` ripple
    // stays inside the rounded shape. Padding comes last, so the click area also covers the padded
    // edge.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(cardColor)
            .then(modifier)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

@Composable
fun OutsideChoice(label: String, selected: Boolean, enabled: Boolean, modifier: Modifier = Modifier, select: () -> Unit) {
    // `minimumInteractiveComponentSize` is applied first, so the touch target meets the Material
    // minimum even though the visible chip only promises 35dp of height.
    Box(
        modifier
            .minimumInteractiveComponentSize()
            .clip(RoundedCornerShape(12.dp))
            .background(
                when {
                    // The chip's background and text color both depend on `selected`, which gives
                    // the accent fill with white, semibold text.
                    selected -> accent
                    else -> cardColor
                }
            )
            .selectable(selected, enabled, role = Role.RadioButton, onClick = select)
            .heightIn(min = 35.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = when {
                selected -> Color.White
                else -> muted
            },
            fontSize = 14.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center, lineHeight = 17.sp,
        )
    }
}

@Composable
fun OutsideMetric(label: String, value: String, color: Color = Color.White, tag: String? = null) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 0.58/0.42 weights split the row's width, so a long label wraps within its share
        // instead of pushing the value off screen.
        Text(
            label, Modifier.weight(0.58f), color = muted,
            fontSize = 14.sp, lineHeight = 17.sp,
        )
        Text(
            value,
            modifier = Modifier
                .weight(0.42f)
                .let { value -> if (tag != null) value.testTag(tag) else value },
            color = color,
            fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End, lineHeight = 19.sp,
        )
    }
}

/**
 * The color comes from the sign alone, so zero at any scale, such as 0.00, stays white. Any
 * negative amount, such as -5, gets `negative`.
 */
fun outsideMoneyColor(value: BigDecimal): Color = when (value.signum()) {
    1 -> positive
    -1 -> negative
    else -> Color.White
}

/**
 * `until` is exclusive, so the label ends one day earlier. A range from day 3 to `until` day 10 of
 * the same month reads "3–9 <month> <year>".
 */
fun outsidePeriodLabel(from: LocalDate, until: LocalDate, month: Boolean): String {
    val locale = Locale.forLanguageTag("ru-RU")
    val last = until.minusDays(1)
    if (month) {
        // "LLLL" gives the standalone Russian month name, and its first letter is then title-cased
        // for a heading.
        return from.format(java.time.format.DateTimeFormatter.ofPattern("LLLL yyyy", locale)).let {
            it.replaceFirstChar { c -> c.titlecase(locale) }
        }
    }
    // The comparison uses `last` rather than `until`. A range from the 1st to the 1st of the next
    // month therefore still counts as one month.
    if (from.year == last.year && from.month == last.month) {
        // "MMMM" after a day number gives the genitive month form, and the year is printed once at
        // the end.
        return "${from.dayOfMonth}–${last.format(java.time.format.DateTimeFormatter.ofPattern("d MMMM yyyy", locale))}"
    }
    // A range spanning months or years shows both ends in full, with abbreviated month names.
    val formatter = java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy", locale)
    return "${from.format(formatter)} — ${last.format(formatter)}"
}

@Composable
fun OutsideDateField(raw: String, today: LocalDate, busy: Boolean, change: (String) -> Unit) {
    val context = LocalContext.current
    // Only ISO `yyyy-MM-dd` text parses. For invalid text the picker starts at `today`, while the
    // field shows the raw text, or a dash when it is blank.
    val parsed = runCatching { LocalDate.parse(raw) }.getOrNull()
    val selected = parsed ?: today
    // Keying `remember` on `selected` and `change` rebuilds the opener, so the dialog always
    // starts at the current date and reports to the latest callback.
    val open = remember(context, selected, change) {
        {
            DatePickerDialog(
                context,
                { _, year, month, day -> change(LocalDate.of(year, month + 1, day).toString()) },
                selected.year, selected.monthValue - 1, selected.dayOfMonth,
            ).show()
        }
    }
    OutsideCard(
        Modifier
            .testTag("outside-date")
            .clickable(enabled = !busy, role = Role.Button, onClick = open)
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Дата", Modifier.weight(1f), color = muted, fontSize = 14.sp)
            Text(
                parsed?.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru-RU"))) ?: raw.ifBlank { "—" },
                Modifier.weight(3f),
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End, lineHeight = 19.sp,
            )
            Icon(
                painterResource(R.drawable.az_design_chevron_right),
                null,
                Modifier
                    .padding(start = 8.dp)
                    .size(16.dp),
                tint = muted,
            )
        }
    }
}

@Composable
fun OutsideComment(value: String, insurance: Boolean, enabled: Boolean, change: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Text(
            "Комментарий", color = muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            lineHeight = 17.sp,
        )
        // `contentDescription` gives the field an accessible name, because the visible heading is
        // a separate `Text`.
        BasicTextField(
            value,
            change,
            Modifier
                .fillMaxWidth()
                .background(cardColor, RoundedCornerShape(14.dp))
                .padding(14.dp)
                .testTag("outside-comment")
                .semantics { contentDescription = "Комментарий" },
            enabled = enabled,
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = Color.White, fontSize = 14.sp, lineHeight = 17.sp),
            cursorBrush = SolidColor(accent),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The placeholder shows only while the value is empty and is drawn under the
                    // inner field in the same `Box`. Its wording depends on `insurance`.
                    if (value.isEmpty()) Text(
                        text = if (insurance) "Например, суточная страховка" else "Например, аренда за день",
                        color = Color(0xFF62616A), fontSize = 14.sp, lineHeight = 17.sp,
                    )
                    inner()
                }
            },
        )
    }
}
