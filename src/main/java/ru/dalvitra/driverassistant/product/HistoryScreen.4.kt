/*
 * Renders one day of a history list in Compose: a narrow date column with a timeline line, beside
 * a rounded card showing the day's net total, an optional status line and the day's shifts. All
 * data arrives as parameters. The card header forwards taps, along with the date and the shared
 * selection state, to historyScreenDayClick, and each shift is drawn by historyScreenShiftContent
 * inside a HintTarget.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.dalvitra.driverassistant.R

// One day's entry in the history list: date column, day totals card, status and shifts.
@Composable
private fun LazyItemScope.HistoryDayItem(
    date: LocalDate,
    selectedState: MutableState<Boolean>,
    onDayClick: (LocalDate) -> Unit,
    dayEarnings: List<DayEarnings>?,
    totals: AnalyticsTotals,
    shifts: List<Shift>,
    hintSeen: Boolean,
    allShifts: List<Shift>,
    nowMillis: Long,
    onShiftClick: (Shift) -> Unit,
    snapshot: ProductSnapshot,
) {
    // The line sits at x = 20dp, the centre of the 40dp date column, and runs from 84dp down to
    // the row's bottom. It is skipped when the row is 84dp tall or less.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                // Vertical timeline line below the date column
                if (size.height > 84.dp.toPx()) {
                    drawLine(
                        Color(0xFF29282F),
                        Offset(20.dp.toPx(), 84.dp.toPx()),
                        Offset(20.dp.toPx(), size.height),
                        1.dp.toPx(),
                    )
                }
            },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(modifier = Modifier.width(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(date.dayOfMonth.toString(), color = accent, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            // "EE" with the Russian locale yields the short weekday name, and replaceFirstChar
            // capitalises only its first character.
            Text(
                date.format(DateTimeFormatter.ofPattern("EE", Locale("ru"))).replaceFirstChar { it.titlecase() },
                color = muted,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(16.dp))
            Box(Modifier.size(6.dp).background(accent, CircleShape))
        }
        // weight(1f) gives the card all width left after the 40dp column and the 12dp gap. clip
        // comes before background so the fill follows the 24dp corners, and padding comes after so
        // it is inset inside the card.
        Column(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(24.dp))
                .background(cardColor)
                .padding(14.dp),
        ) {
            // Keyed on all three captured values, so the same lambda instance is reused across
            // recompositions until one of them changes.
            val onClick = remember(selectedState, date, onDayClick) {
                { historyScreenDayClick(date, onDayClick, selectedState) }
            }
            // The tag embeds LocalDate's ISO text, giving one tag per day. clickable precedes
            // padding, so the 4dp vertical padding is part of the tap area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("history-day:$date")
                    .clickable(onClick = onClick)
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A zero total counts as non-negative and gets the second label; only a negative
                // sign switches it.
                Text(
                    if (totals.clean.signum() < 0) "Итог дня" else "Чистыми за день",
                    modifier = Modifier.weight(1f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                )
                // When income is unknown a dash replaces the amount, but the colour is still
                // picked from the sign of clean.
                Text(
                    if (!totals.incomeKnown) "—" else money(totals.clean),
                    modifier = Modifier.widthIn(max = 124.dp),
                    color = if (totals.clean.signum() < 0) Color(0xFFFF858D) else Color(0xFF1ADD57),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The null content description leaves the chevron without an accessibility label.
                Icon(painterResource(R.drawable.az_profile_chevron), null, Modifier.size(18.dp), tint = muted)
            }
            // The status line needs both an earnings list and totals marked incomplete.
            if (dayEarnings != null && totals.incomplete) {
                // single requires exactly one entry for this date and throws if there are none or
                // several.
                val earnings = dayEarnings.single { it.day == date }
                Text(dayStatus(earnings), color = muted, fontSize = 12.sp)
            }
            if (shifts.isEmpty()) {
                Text("В этот день смен не было", Modifier.padding(vertical = 18.dp), color = muted, fontSize = 14.sp)
            }
            // A divider precedes every shift, including the first, separating it from the header.
            shifts.forEach { shift ->
                HorizontalDivider(Modifier.padding(top = 16.dp), color = Color(0xFF29282F))
                // Only a shift whose id matches the first element of allShifts (across all days,
                // not just this one) can activate the hint, and only while the hint is unseen.
                HintTarget(
                    ContextHint.HISTORY,
                    active = !hintSeen && shift.id == allShifts.firstOrNull()?.id,
                ) {
                    historyScreenShiftContent(shift, nowMillis, dayEarnings, onShiftClick, snapshot, date)
                }
            }
        }
    }
}
