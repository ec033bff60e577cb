/*
 * Shows a form for editing one day's income after commissions and hands the result to the caller
 * as a new DayRecord. The typed text lives in saveable state keyed by date, and each accepted edit
 * is also passed to persist. If unifiedIncomeUi supplies data for the date, the labels and hints
 * switch to manual income and the park amount. On save, the text is parsed, copied into the
 * earlier record or a new one for the date, and passed to save along with that earlier record.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

@Composable
fun DayIncomeForm(
    record: DayRecord?,
    date: LocalDate,
    busy: Boolean,
    close: () -> Unit,
    draft: String?,
    persist: (String) -> Unit,
    error: (String) -> Unit,
    closed: Boolean = true,
    save: (DayRecord?, DayRecord) -> Unit
) {
    val source = unifiedIncomeUi()
    val day = source?.forDay(date)
    // The record and save callback are captured once per date, so later recompositions with new
    // values keep the originals until the date changes.
    val previous = remember(date) { record }
    val submit = remember(date) { save }
    val income = rememberSaveable(date.toString()) {
        // A saved draft wins; otherwise the stored income is divided by 100 with integer division,
        // e.g. 150099 shows as "1500".
        mutableStateOf(draft ?: record?.income?.let { (it / 100).toString() }.orEmpty())
    }
    ShiftForm("Изменить доход", busy, close, spacing = 24.dp) {
        Text(date.format(dayDateFormat) + " · весь день", color = muted, fontSize = 14.sp, lineHeight = 20.sp)
        DesignField(
            if (day == null) "Доход после комиссий" else "Ручной доход после комиссий", income.value, {
                // Only up to 7 digits are accepted, and other input is dropped. An empty string
                // passes, since all() is true for it.
                if (it.length <= 7 && it.all(Char::isDigit)) { income.value = it; persist(it) }
            }, Modifier.fillMaxWidth(), Modifier.testTag("day-income-amount"), !busy,
            keyboard = KeyboardType.Number, singleLine = true, unit = "₽", large = true
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                if (day != null && day.periods.isNotBlank()) "Вручную за день: ${day.periods}."
                else (previous?.income?.let { "Было ${money(it)}." } ?: "Доход ещё не указан.") +
                    " Новая сумма заменит прежнюю.",
                color = muted, fontSize = 13.sp, lineHeight = 19.sp
            )
            Text(
                if (day != null) "Доход парка и отдельно внесённые доходы сюда не включай."
                else "Расходы вычтем сами. Отдельно внесённые доходы не включай повторно.",
                color = muted, fontSize = 13.sp, lineHeight = 19.sp
            )
        }
        ParameterRow(
            if (day != null) "Через парк" else "Дата",
            if (day != null) day.api?.let(::money) ?: "—" else date.format(dayDateFormat)
        )
        AzimuthButton("Сохранить изменения", {
            try {
                // Blank text saves a null income; parseRubles may throw, which the catch below
                // reports.
                val money = income.value.takeIf { it.isNotBlank() }?.let { parseRubles(it) }
                val base = previous ?: DayRecord(day = date)
                submit(
                    previous,
                    base.copy(income = money, confirmed = money != null && closed)
                )
            } catch (e: IllegalArgumentException) {
                error(e.message ?: "Проверьте сумму")
            }
        }, Modifier.fillMaxWidth().testTag("day-income-save"), !busy)
        // This note only informs the user; the recalculation is not triggered here.
        Text("Итог дня пересчитается автоматически", Modifier.fillMaxWidth(), muted, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}
