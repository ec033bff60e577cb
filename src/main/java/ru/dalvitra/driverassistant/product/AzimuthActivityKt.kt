/*
 * Two Compose pieces: a label–value row and a tappable card showing a shift's headline amount. The
 * card keeps one saveable flag that picks between shift.finances(now).clean and shift.onHand(),
 * both formatted with money.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp


/**
 * Both texts get equal weight, so each takes half the row and long text wraps within its half; Top
 * alignment keeps the first lines level when only one side wraps.
 */
@Composable
internal fun Metric(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = muted, fontSize = 14.sp)
        Text(
            value,
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold,
            fontSize = 14.sp,
            textAlign = TextAlign.End,
        )
    }
}

// Tapping the card switches between the on-hand amount and the clean income.
@Composable
internal fun ShiftHero(shift: Shift, now: Long) {
    // Keyed on shift.id and endedAt, so the flag resets to the on-hand view when another shift is
    // shown or the end time changes, yet survives recreation such as rotation.
    var clean by rememberSaveable(shift.id, shift.endedAt) { mutableStateOf(false) }
    // clickable comes before padding, so the padded area is part of the tap target.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(listOf(Color(0xFF49305D), cardColor)),
                RoundedCornerShape(28.dp),
            )
            .clickable { clean = !clean }
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(if (clean) "Чистый доход" else "На руки", fontSize = 18.sp)
        // Only the clean figure takes now.
        Text(
            if (clean) money(shift.finances(now).clean) else money(shift.onHand()),
            fontSize = 42.sp,
            fontWeight = FontWeight.Black,
        )
        Text("Нажмите, чтобы переключить показатель", color = muted, fontSize = 12.sp)
    }
}
