/*
 * Renders a product snapshot's notifications as one scrollable Compose list: a header with a back
 * button, an empty-state message when there are no notices, then one card per notice. Tapping a
 * card passes that notice to the caller through open. While busy, both the back button and card
 * taps are disabled.
 */
package ru.dalvitra.driverassistant.product

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun NotificationScreen(state: ProductSnapshot, busy: Boolean, back: () -> Unit, open: (ProductNotice) -> Unit) {
    // Back is always intercepted; while busy it is swallowed instead of navigating.
    BackHandler { if (!busy) back() }
    Surface(Modifier.fillMaxSize(), color = background) {
        LazyColumn(
            Modifier.safeDrawingPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The header is one lazy item, so it scrolls away with the notices.
            item {
                TextButton(back, enabled = !busy) { Text("Назад") }
                Text("Уведомления", style = MaterialTheme.typography.headlineMedium)
            }
            // This placeholder is added only when notices is empty, so the items call below then
            // adds nothing.
            if (state.notices.isEmpty()) item { Text("Диспетчер пока не отправил сообщений по текущей версии личного кабинета.", color = muted) }
            // Notice ids are used as keys, so they must be unique: LazyColumn rejects duplicate
            // keys.
            items(state.notices, key = { it.id }) { notice ->
                Card(
                    Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !busy, onClick = { open(notice) })
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(notice.title, fontWeight = FontWeight.Bold)
                        Text(
                            if (notice.read) "Прочитано" else "Не прочитано",
                            color = if (notice.read) muted else accent
                        )
                        Text(notice.body)
                        // If no shift in the snapshot matches shiftId, the range line is left out.
                        // Shift times use the shift's own zone, and a null endedAt shows an
                        // ongoing label instead of an end time.
                        notice.shiftId?.let { shiftId ->
                            state.shifts.firstOrNull { shift -> shift.id == shiftId }?.let { shift ->
                                Text(
                                    date(shift.startedAt, shift.config.zone) + " — " +
                                        (shift.endedAt?.let { finish -> date(finish, shift.config.zone) } ?: "Смена идёт")
                                )
                            }
                        }
                        // The update time uses the snapshot-level zone and falls back to
                        // "Europe/Moscow" when state.config is null.
                        Text(date(notice.updatedAt, state.config?.zone ?: "Europe/Moscow"), color = muted)
                    }
                }
            }
        }
    }
}
