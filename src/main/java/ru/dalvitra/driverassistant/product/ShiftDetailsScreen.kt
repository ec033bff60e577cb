package ru.dalvitra.driverassistant.product

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One shift: its hero card, times and money, and its events; an open shift pauses and resumes
 * here, a closed one is shared, edited or deleted.
 */
@Composable
internal fun ShiftDetailsScreen(
    state: ProductSnapshot,
    shift: Shift,
    now: Long,
    busy: Boolean,
    modifier: Modifier,
    back: () -> Unit,
    update: (Shift, () -> Unit) -> Unit,
    delete: (() -> Unit)?,
    edit: () -> Unit,
    share: (() -> Unit)?,
) {
    val zone = shift.config.zone
    val events = shift.history(state)
    BackHandler(onBack = back)
    Column(modifier) {
        ScreenHeader("Смена", back)
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            item("hero") { ShiftHero(shift, now) }
            item("facts") {
                OriginalCard {
                    ParameterRow("Начало", date(shift.startedAt, zone))
                    ParameterRow("Конец", shift.endedAt?.let { date(it, zone) } ?: "Смена идёт")
                    ParameterRow("Время работы", compactDuration(shift.workMillis(now)))
                    ParameterRow("Поездок", shift.completedTripCount().toString())
                    ParameterRow("Расходы", money(shift.costs()))
                }
            }
            if (shift.endedAt == null) item("pause") {
                PauseButton(shift, busy, update, Modifier.fillMaxWidth())
            } else {
                item("saved", content = ComposableSingletonsDetailScreens.shiftSavedLambda)
                if (share != null) item("share") { AzimuthButton("Поделиться", share, Modifier.fillMaxWidth(), enabled = !busy) }
            }
            items(events, key = { it.key }) { event -> ShiftEventRow(event, zone, {}, {}, {}) }
            item("edit") { AzimuthButton("Исправить данные", edit, Modifier.fillMaxWidth(), enabled = !busy, outline = true, leadingIcon = null) }
            if (delete != null) item("delete") { TextButton(delete, Modifier.fillMaxWidth(), enabled = !busy, content = ComposableSingletonsDetailScreens.deleteShiftLambda) }
        }
    }
}

/** Pauses an open shift, or resumes a paused one, now. */
@Composable
internal fun PauseButton(shift: Shift, busy: Boolean, update: (Shift, () -> Unit) -> Unit, modifier: Modifier = Modifier) =
    AzimuthButton(if (shift.paused) "Продолжить" else "Пауза", {
        val at = System.currentTimeMillis()
        update(if (shift.paused) shift.resume(at) else shift.pause(at)) {}
    }, modifier, enabled = !busy, white = true)
