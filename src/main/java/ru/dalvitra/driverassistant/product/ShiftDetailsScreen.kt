/*
 * Draws one shift as a lazy list: hero, facts, controls, then one row per event from the shift's
 * history. Pause and resume go straight to update, while updates and insurance go through preview
 * dialogs first. Every compare builds a fresh ShiftUpdatesPreview with the current time and the
 * chosen transfers, and the updates dialog feeds its retries and transfer choices back into it.
 * Each optional action appears only when its callback is supplied, and the caller chooses which
 * actions apply.
 */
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One shift: its hero card, times and money, and its events; an open shift pauses and resumes
 * here, a closed one is shared, edited or deleted. The updates received for the shift and the
 * insurance share of a closed shift with monthly insurance open their previews here.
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
    expense: (String) -> Unit = {},
    correctInsurance: ((InsurancePreview, () -> Unit) -> Unit)? = null,
    applyUpdates: ((ShiftUpdatesPreview, () -> Unit) -> Unit)? = null,
    assign: () -> Unit = {},
    error: (String) -> Unit = {},
    trip: (String) -> Unit = {},
    bonus: (String) -> Unit = {},
) {
    val zone = shift.config.zone
    val events = shift.history(state)
    // Keyed by the shift id, so opening another shift starts with the dialog closed.
    var insurance by rememberSaveable(shift.id) { mutableStateOf(false) }
    var updates by remember { mutableStateOf<ShiftUpdatesPreview?>(null) }
    // Each open, retry and transfer compares the shift with its updates anew.
    fun compare(transfers: Map<String, String>) {
        try {
            // A value the preview rejects leaves the previous preview in place and is reported
            // through error.
            updates = ShiftUpdates.preview(state, shift.id, System.currentTimeMillis(), transfers)
        } catch (e: IllegalArgumentException) {
            error(e.message ?: "Проверьте значения")
        }
    }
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
            // An open shift gets the pause control, and a closed one the saved note and share.
            if (shift.endedAt == null) item("pause") {
                PauseButton(shift, busy, update, Modifier.fillMaxWidth())
            } else {
                item("saved", content = ComposableSingletonsDetailScreens.shiftSavedLambda)
                if (share != null) item("share") { AzimuthButton("Поделиться", share, Modifier.fillMaxWidth(), enabled = !busy) }
            }
            // Shown only with a callback and when the snapshot holds updates for this shift at
            // this moment.
            if (applyUpdates != null && ShiftBonuses.hasUpdates(state, shift.id, now)) item("updates") {
                AzimuthButton("Обновления смены", { compare(emptyMap()) }, Modifier.fillMaxWidth(), enabled = !busy, outline = true, leadingIcon = null)
            }
            // Only a closed shift whose insurance is monthly can correct its share.
            if (correctInsurance != null && shift.endedAt != null && shift.insuranceMonth != null) item("insurance") {
                TextButton({ insurance = true }, Modifier.fillMaxWidth(), enabled = !busy, content = ComposableSingletonsDetailScreens.shiftInsuranceLambda)
            }
            // Keyed by the event key so rows keep their state when events change.
            items(events, key = { it.key }) { event -> ShiftEventRow(event, zone, trip, expense, bonus) }
            item("edit") { AzimuthButton("Исправить данные", edit, Modifier.fillMaxWidth(), enabled = !busy, outline = true, leadingIcon = null) }
            if (delete != null) item("delete") { TextButton(delete, Modifier.fillMaxWidth(), enabled = !busy, content = ComposableSingletonsDetailScreens.deleteShiftLambda) }
        }
    }
    // A saved correction closes the dialog through the completion.
    if (insurance && correctInsurance != null) InsuranceCorrectionDialog(state, shift, now, busy, { insurance = false }, error) { correctInsurance(it) { insurance = false } }
    // The dialog can dismiss, retry with the same transfers, hand over to assignment, apply, or
    // compare again with new transfers. Applying clears the preview only after the save completes.
    updates?.let { p ->
        if (applyUpdates != null) ShiftUpdatesDialog(p, busy, { updates = null }, { compare(p.transfers) }, { updates = null; assign() }, { applyUpdates(p) { updates = null } }, ::compare)
    }
}

/** Pauses an open shift, or resumes a paused one, now. */
@Composable
internal fun PauseButton(shift: Shift, busy: Boolean, update: (Shift, () -> Unit) -> Unit, modifier: Modifier = Modifier) =
    AzimuthButton(if (shift.paused) "Продолжить" else "Пауза", {
        // Both pause and resume are stamped at the click, not at composition.
        val at = System.currentTimeMillis()
        update(if (shift.paused) shift.resume(at) else shift.pause(at)) {}
    }, modifier, enabled = !busy, white = true)
