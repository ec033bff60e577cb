/*
 * Shows a Compose screen for a driver's car costs: rent, insurance, maintenance and other daily
 * expenses. Every input lives in one JSON string held in saveable state. Each edit, made by the
 * local update function or by the NumberSetting, TimeSetting and IncludedSetting helpers, rewrites
 * one key of that string and hands the new string to persist, and every write path is skipped
 * while busy. The save button parses the JSON into a DayTerms starting at the operational date and
 * passes it to save with a DriverConfig copy; IllegalArgumentException messages go to error.
 */
package ru.dalvitra.driverassistant.product

import android.app.TimePickerDialog
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject
import ru.dalvitra.driverassistant.R

/**
 * Formats a date as day, full month name and four-digit year in Russian; the month comes out in
 * the genitive form that follows a day number.
 */
val dayDateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru-RU"))

@Composable
fun DaySettingsForm(
    config: DriverConfig,
    book: DayBook?,
    now: Long,
    busy: Boolean,
    back: () -> Unit,
    draft: String?,
    persist: (String) -> Unit,
    error: (String) -> Unit,
    categories: List<ExpenseCategory> = emptyList(),
    editCategory: ((String) -> Unit)? = null,
    save: (DriverConfig, DayTerms) -> Unit,
) {
    // The save button's lambda reads this holder, so it always calls the latest save passed in,
    // even if that lambda was built in an earlier composition.
    val currentSave = rememberUpdatedState(save)
    // With an existing book, new terms take effect from the day after today in config.zone, which
    // leaves days already recorded untouched. On first setup, with no book, they start today.
    val operationalDate = if (book != null) OutsideOperations.today(now, config.zone).plusDays(1) else OutsideOperations.today(now, config.zone)
    // Null when there is no book, so every default below falls back to the matching config value.
    val currentTerms = book?.termsAt(operationalDate)
    // The form is edited as a JSON draft in whole rubles so it survives recreation and can be persisted.
    val state = rememberSaveable(book == null) {
        // Money values are divided by 100 with integer division and kept as strings for the text
        // fields, so 150050 becomes "1500" and any remainder is lost. Minutes count from midnight,
        // and 600 means 10:00.
        mutableStateOf(
            draft ?: JSONObject()
                .put("rent", ((currentTerms?.rent ?: config.rent) / 100).toString())
                .put("rentMinute", currentTerms?.rentMinute ?: 600)
                .put("insurance", ((currentTerms?.insurance ?: config.insurance) / 100).toString())
                .put("period", currentTerms?.insurancePeriod ?: config.insurancePeriod)
                .put("insuranceMinute", currentTerms?.insuranceMinute ?: 600)
                .put("insuranceIncluded", currentTerms?.insuranceIncluded ?: config.insuranceIncludedInRent)
                .put("maintenance", ((currentTerms?.maintenancePrice ?: config.maintenancePrice) / 100).toString())
                .put("interval", (currentTerms?.maintenanceIntervalKm ?: config.maintenanceIntervalKm).toString())
                .put("maintenanceIncluded", currentTerms?.maintenanceIncluded ?: config.maintenanceIncludedInRent)
                .toString(),
        )
    }
    // Parsed again on each recomposition and used only for reading. Writes re-parse state.value,
    // so an edit to one key never reverts another key changed since this snapshot was taken.
    val data = JSONObject(state.value)
    // Used only by the insurance period selector. It follows the same busy guard and persist call
    // as the helper composables.
    fun update(key: String, value: Any?) {
        if (!busy) {
            state.value = JSONObject(state.value).put(key, value).toString()
            persist(state.value)
        }
    }
    // Both system back and the header arrow do nothing while busy.
    BackHandler { if (!busy) back() }
    val context = LocalContext.current
    Surface(Modifier.fillMaxSize(), color = background) {
        Column(Modifier.safeDrawingPadding().imePadding()) {
            ScreenHeader("Расходы автомобиля", { if (!busy) back() })
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Shown only when editing an existing book, because only then do the terms start
                // on a later date than today.
                if (book != null) Text("Условия с ${operationalDate.format(dayDateFormat)}. Прошлые дни не изменятся.", color = muted)
                OriginalCard {
                    Text("Аренда", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    NumberSetting(data, busy, state, persist, "Стоимость суток, ₽", "rent")
                    TimeSetting(busy, data, context, state, persist, "Арендные сутки начинаются", "rentMinute")
                    Text(
                        "Учитываем одну оплату за арендные сутки, в которые ты работал. Расходы выходных не переносим.",
                        color = muted,
                        fontSize = 14.sp,
                    )
                }
                OriginalCard {
                    Text("Страховка", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    IncludedSetting(data, busy, state, persist, "Включена в аренду", "insuranceIncluded")
                    // While insurance is included in rent, its fields are hidden and a zero extra
                    // cost is shown instead.
                    if (!data.getBoolean("insuranceIncluded")) {
                        // Only "monthly" counts as monthly here; any other stored value is shown
                        // and treated as daily.
                        val monthly = data.getString("period") == "monthly"
                        DesignSelect(
                            "Период оплаты",
                            data.getString("period").let { if (it == "monthly") "За месяц" else "За сутки" },
                            listOf("За месяц", "За сутки"),
                            !busy,
                        ) { selected -> update("period", if (selected == "За месяц") "monthly" else "daily") }
                        NumberSetting(
                            data,
                            busy,
                            state,
                            persist,
                            if (monthly) "Стоимость месяца, ₽" else "Стоимость суток, ₽",
                            "insurance",
                        )
                        if (!monthly) {
                            TimeSetting(
                                busy,
                                data,
                                context,
                                state,
                                persist,
                                "Сутки страховки начинаются",
                                "insuranceMinute",
                            )
                        }
                        // runCatching turns any parse failure into null, so invalid or empty input
                        // hides the preview instead of crashing the screen.
                        val amount = runCatching { parseRubles(data.getString("insurance")) }.getOrNull()
                        if (amount != null) {
                            Text(
                                if (monthly) {
                                    // "LLLL" gives the standalone (nominative) month name, unlike
                                    // the genitive form in dayDateFormat. The amount is split
                                    // across every calendar day of the operational month at
                                    // 12-decimal precision, so 3100 in a 31-day month gives 100
                                    // per worked date.
                                    val month = operationalDate.format(DateTimeFormatter.ofPattern("LLLL", Locale.forLanguageTag("ru-RU")))
                                    "$month: ${money(BigDecimal.valueOf(amount).divide(BigDecimal.valueOf(operationalDate.lengthOfMonth().toLong()), 12, RoundingMode.HALF_UP))} за рабочую дату"
                                } else "${money(amount)} за страховые сутки с работой",
                                color = accent,
                            )
                        }
                        Text(
                            if (monthly) {
                                "Делим стоимость на все календарные дни месяца. Учитываем долю только за даты, когда ты работал."
                            } else {
                                "Несколько выходов в одни страховые сутки не создают повторную оплату."
                            },
                            color = muted,
                            fontSize = 14.sp,
                        )
                    } else Text("Отдельно: 0 ₽", color = accent)
                }
                if (editCategory != null) OriginalCard {
                    Text("Другие ежедневные расходы", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    // Lists only visible categories that have at least one open-ended rule,
                    // meaning a rule whose last is null.
                    categories.filter { !it.hidden && it.rules.any { rule -> rule.last == null } }.forEach { category ->
                        val rule = category.rules.last { it.last == null }
                        Row(
                            Modifier.fillMaxWidth().clickable(enabled = !busy) { editCategory(category.id) }.heightIn(min = 48.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(category.name, Modifier.weight(1f), fontSize = 14.sp, lineHeight = 22.sp)
                            // Shows the rule's amount and the time of day it starts.
                            Text(
                                "${money(rule.amount)} · ${dayClock(rule.minute)}",
                                Modifier.weight(1f),
                                fontSize = 14.sp,
                                lineHeight = 22.sp,
                                textAlign = TextAlign.End,
                            )
                            Icon(
                                painterResource(R.drawable.az_design_chevron_right),
                                null,
                                Modifier.size(20.dp),
                                tint = muted,
                            )
                        }
                        HorizontalDivider()
                    }
                    // Passes the id "new" to editCategory to ask for a new category instead of
                    // editing an existing one.
                    AzimuthButton(
                        "Добавить ежедневный расход",
                        action = { editCategory("new") },
                        modifier = Modifier.fillMaxWidth().testTag("add-daily-expense"),
                        enabled = !busy,
                        outline = true,
                        radius = 18.dp,
                        minHeight = 56.dp,
                    )
                }
                OriginalCard {
                    Text("Техническое обслуживание", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    IncludedSetting(data, busy, state, persist, "Включено в аренду", "maintenanceIncluded")
                    if (!data.getBoolean("maintenanceIncluded")) {
                        NumberSetting(data, busy, state, persist, "Стоимость ТО, ₽", "maintenance")
                        NumberSetting(data, busy, state, persist, "Интервал, км", "interval")
                        val price = runCatching { parseRubles(data.getString("maintenance")) }.getOrNull()
                        // Accepts 1 to 1,000,000 only; excluding zero avoids dividing by zero
                        // below. A larger value, which the 7-digit field allows, hides the
                        // preview.
                        val interval = data.getString("interval").toLongOrNull()?.takeIf { it in 1..1_000_000 }
                        if (price != null && interval != null) {
                            // Cost per kilometre is price divided by interval at 12 decimals; a
                            // price of 10000 with an interval of 10000 km gives 1 per km and 200
                            // per 200 km.
                            val perKilometer = BigDecimal.valueOf(price).divide(BigDecimal.valueOf(interval), 12, RoundingMode.HALF_UP)
                            Text("${money(perKilometer)}/км · ${money(perKilometer.multiply(BigDecimal.valueOf(200)))} за 200 км", color = accent)
                        }
                    } else Text("Отдельно: 0 ₽", color = accent)
                    Text(
                        "Считаем по рабочему пробегу. Оплату выполненного ТО повторно из заработка не вычитаем.",
                        color = muted,
                        fontSize = 14.sp,
                    )
                }
                AzimuthButton(
                    if (book == null) "Продолжить" else "Сохранить",
                    action = {
                        try {
                            val includedInsurance = data.getBoolean("insuranceIncluded")
                            val includedMaintenance = data.getBoolean("maintenanceIncluded")
                            val terms = DayTerms(
                                from = operationalDate,
                                rent = parseRubles(data.getString("rent")),
                                rentMinute = data.getInt("rentMinute"),
                                insurance = if (includedInsurance) 0 else parseRubles(data.getString("insurance")),
                                insurancePeriod = data.getString("period"),
                                insuranceMinute = data.getInt("insuranceMinute"),
                                insuranceIncluded = includedInsurance,
                                maintenancePrice = if (includedMaintenance) 0 else parseRubles(data.getString("maintenance")),
                                maintenanceIntervalKm = if (includedMaintenance) {
                                    // When maintenance is included, the config's existing interval
                                    // is kept, so the value is not lost if it is later switched
                                    // back to separate.
                                    config.maintenanceIntervalKm
                                } else {
                                    // An empty or non-numeric interval raises an
                                    // IllegalArgumentException with a message the user can read,
                                    // and the catch below shows it through error.
                                    data.getString("interval").toLongOrNull() ?: throw IllegalArgumentException("Укажи интервал ТО")
                                },
                                maintenanceIncluded = includedMaintenance,
                            )
                            // The config copy takes the same cost values as the terms, so the
                            // config fallbacks match the newly saved terms.
                            currentSave.value(
                                config.copy(
                                    rent = terms.rent,
                                    insurance = terms.insurance,
                                    insurancePeriod = terms.insurancePeriod,
                                    insuranceIncludedInRent = terms.insuranceIncluded,
                                    maintenancePrice = terms.maintenancePrice,
                                    maintenanceIntervalKm = terms.maintenanceIntervalKm,
                                    maintenanceIncludedInRent = terms.maintenanceIncluded,
                                ),
                                terms,
                            )
                        } catch (exception: IllegalArgumentException) {
                            // A generic message is used when the exception carries none.
                            error(exception.message ?: "Проверьте настройки")
                        }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("day-settings-save"),
                    enabled = !busy,
                )
            }
        }
    }
}

/**
 * Edits one numeric JSON key as text. Input is accepted only if it is at most 7 characters and all
 * digits, so a minus sign, decimal point or letter is rejected and the field keeps its old value.
 * An empty string passes this check.
 */
@Composable
private fun NumberSetting(
    data: JSONObject,
    busy: Boolean,
    state: MutableState<String>,
    persist: (String) -> Unit,
    label: String,
    key: String,
) {
    // The new value is written to a fresh parse of state.value and not to data, so the stored
    // string always reflects the latest edits to other keys.
    DesignField(
        label,
        data.getString(key),
        { value ->
            if (value.length <= 7 && value.all(Char::isDigit)) {
                if (!busy) {
                    state.value = JSONObject(state.value).put(key, value).toString()
                    persist(state.value)
                }
            }
        },
        Modifier.fillMaxWidth(),
        Modifier.testTag("day-setting:$key"),
        enabled = !busy,
        keyboard = KeyboardType.Number,
    )
}

/**
 * Edits a time of day stored as minutes after midnight, using the platform time picker in 24-hour
 * mode.
 */
@Composable
private fun TimeSetting(
    busy: Boolean,
    data: JSONObject,
    context: Context,
    state: MutableState<String>,
    persist: (String) -> Unit,
    label: String,
    key: String,
) {
    // The picker opens at the stored time split into hours and minutes, so 600 opens at 10:00.
    // Choosing 17:30 stores 17 * 60 + 30 = 1050.
    Column {
        Text(label, fontSize = 14.sp)
        TextButton(
            onClick = {
                val current = data.getInt(key)
                TimePickerDialog(context, { _, hour, minute ->
                    if (!busy) {
                        // The busy check is repeated here because the dialog callback runs later,
                        // outside the button's enabled state.
                        state.value = JSONObject(state.value).put(key, hour * 60 + minute).toString()
                        persist(state.value)
                    }
                }, current / 60, current % 60, true).show()
            },
            enabled = !busy,
            modifier = Modifier.testTag("day-setting:$key"),
        ) {
            Text(dayClock(data.getInt(key)), fontSize = 16.sp)
        }
    }
}

/**
 * Binds one boolean JSON key to a checkbox. The caller reads the same key to decide whether to
 * show the matching cost fields.
 */
@Composable
private fun IncludedSetting(
    data: JSONObject,
    busy: Boolean,
    state: MutableState<String>,
    persist: (String) -> Unit,
    label: String,
    key: String,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            data.getBoolean(key),
            { value ->
                if (!busy) {
                    // Writes a real boolean and not a string, so getBoolean reads it back
                    // directly.
                    state.value = JSONObject(state.value).put(key, value).toString()
                    persist(state.value)
                }
            },
            enabled = !busy,
        )
        Text(label, Modifier.weight(1f), fontSize = 14.sp)
    }
}


/**
 * Locale.ROOT keeps ASCII digits whatever the device locale, and both parts are zero-padded, so
 * 1050 gives "17:30" and 65 gives "01:05".
 */
fun dayClock(minute: Int) = "%02d:%02d".format(Locale.ROOT, minute / 60, minute % 60)
