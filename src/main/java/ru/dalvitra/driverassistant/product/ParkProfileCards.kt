/*
 * Renders the driver's park profile as a column of rounded cards driven by a ParkProfileUi state,
 * a phone string and a join callback. The first card always shows an avatar with initials, the
 * name or a placeholder title, and a phone line. A Connected state adds a status row and the park
 * label, then a second card with balance and update time. A Standalone state instead gets an offer
 * card whose button calls join. Any other state gets only the first card, with a note that park
 * data is not yet available.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ParkProfileCards(profile: ParkProfileUi, phone: String, join: () -> Unit) {
    // A safe cast, so every Connected-only branch below keys off this being non-null rather than
    // re-checking the type.
    val connected = (profile as? ParkProfileUi.Connected)
    val fullName = connected?.fullName ?: "Твой профиль"
    // The parts list is shared by the title and subtitle lines, so both read the same split of the
    // name.
    val parts = fullName.split(*charArrayOf())
    Column(
        Modifier.fillMaxWidth()
            .background(cardColor, RoundedCornerShape(24.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(56.dp).background(accent.copy(alpha = .10f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Initials are shown only for a real profile name, not for the placeholder
                val initials = connected?.fullName?.split(*charArrayOf())?.filter { it.isNotBlank() }?.take(2)?.joinToString("") { it.take(1) } ?: ""
                Text(initials, color = accent, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.weight(1f)) {
                Text(parts.takeIf { connected != null && it.size == 3 }?.take(2)?.joinToString(" ") ?: fullName, fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp)
                if (connected != null && parts.size == 3) Text(parts.last(), color = muted, fontSize = 14.sp, lineHeight = 20.sp)
                // Only for non-connected states: Standalone gets the no-park note, and every other
                // state gets the data-unavailable note.
                if (connected == null) Text(if (profile == ParkProfileUi.Standalone) "Без подключения к парку" else "Данные парка пока недоступны", color = muted, fontSize = 14.sp, lineHeight = 20.sp)
            }
        }
        if (connected != null) {
            val statusValue = connected.status
            // A null status never equals the literal, so it gets the muted color together with the
            // unknown-status text below.
            val statusColor = if (statusValue == "") positive else muted
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.size(8.dp).background(statusColor, CircleShape))
                Text(
                    statusValue ?: "Статус неизвестен",
                    color = statusColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                    modifier = Modifier.weight(1f),
                )
                Text("Яндекс Про", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
            }
        }
        // A blank phone shows the unconfirmed note; otherwise only the last two characters are
        // shown, e.g. "+79001234567" shows "67".
        Text(if (phone.isBlank()) "Номер не подтверждён" else "${phone.takeLast(2)}", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
        if (connected != null) Text("Профиль парка «Вектор»", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
    }
    Spacer(Modifier.height(16.dp))
    // Connected shows the balance card, Standalone shows the offer card, and any other state adds
    // nothing after the first card's spacer.
    if (connected != null) {
        Column(
            Modifier.fillMaxWidth().background(accent.copy(alpha = .10f), RoundedCornerShape(24.dp)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Баланс в парке", color = muted, fontSize = 14.sp, lineHeight = 20.sp)
            // A null balance switches to the placeholder text at 20/28sp; a present balance is
            // drawn at 36/44sp.
            Text(connected.balance ?: "Данные пока не получены", color = accent, fontSize = if (connected.balance == null) 20.sp else 36.sp, fontWeight = FontWeight.Black, lineHeight = if (connected.balance == null) 28.sp else 44.sp)
            Text(connected.updatedAt?.let { "Обновлено $it" } ?: "Время обновления неизвестно", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
        }
        Spacer(Modifier.height(16.dp))
    } else if (profile == ParkProfileUi.Standalone) {
        Column(
            Modifier.fillMaxWidth().background(cardColor, RoundedCornerShape(24.dp)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Работай через парк «Вектор»", fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp)
            Text("14 дней без комиссии парка. Затем — 4 ₽ за выполненный заказ.", color = muted, fontSize = 14.sp, lineHeight = 20.sp)
            // The join callback passed into this composable is wired straight to this full-width
            // button.
            AzimuthButton("", join, Modifier.fillMaxWidth(), radius = 18.dp, labelColor = Color.White)
        }
        Spacer(Modifier.height(16.dp))
    }
}
