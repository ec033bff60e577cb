/*
 * Edits the car settings and confirms deletions. ConfigForm keeps all its fields as one JSON
 * string in saveable state, seeded from a usable draft or else from the stored config. Every edit
 * goes back through saveDraft, and on save the strings are parsed into whole numbers and
 * hundredths before being merged into the existing config. DeleteShiftDialog asks before a shift
 * is deleted. ManualOperationScreen shows an expense or a manual income, with edit and a confirmed
 * delete.
 */
package ru.dalvitra.driverassistant.product

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import org.json.JSONObject

/**
 * These strings are stored as the engine value, and the first is the default for a new config.
 * Fuel fields show for every engine except the electric car ("Электромобиль"). Electricity fields
 * show only for the electric car and the plug-in hybrid.
 */
private val engines = listOf("ДВС", "Электромобиль", "Гибрид", "Подключаемый гибрид")

// Litres or kWh per 100 km as typed ("8,5") to the hundredths DriverConfig keeps (850).
private fun hundredths(text: String): Long =
    requireNotNull(text.replace(',', '.').toBigDecimalOrNull()) { "Проверьте расход энергии" }.movePointRight(2).toLong()

/**
 * Prices and the maintenance cost are stored as hundredths. For example, "12,5" becomes 1250, and
 * "12,345" becomes 1234 because toLong truncates. Text that does not parse throws with the given
 * message.
 */
private fun rubles(text: String): Long =
    requireNotNull(text.replace(',', '.').toBigDecimalOrNull()) { "Проверьте стоимость" }.movePointRight(2).toLong()

/**
 * Formats a stored value for display and is the inverse of the parsers: 850 shows as 8.5 and 1200
 * as 12, always with a point, never a comma.
 */
private fun shown(hundredths: Long): String = BigDecimal.valueOf(hundredths, 2).stripTrailingZeros().toPlainString()

/**
 * The car: engine, odometer, consumption and energy prices, maintenance. Costs and terms are the
 * next form's (DaySettingsForm), so rent and insurance are kept as they are. The typed fields are
 * the draft, kept through [saveDraft].
 */
@Composable
internal fun ConfigForm(
    config: DriverConfig?,
    busy: Boolean,
    back: () -> Unit,
    save: (DriverConfig) -> Unit,
    error: (String) -> Unit,
    draft: String?,
    saveDraft: (String) -> Unit,
    nativeSystemBack: Boolean = false,
) {
    // Recomputed only when config changes. Every key holds a string, empty when there is no
    // config, and the two prices are read through EnergyPrices.from rather than the raw fields.
    val initial = remember(config) {
        JSONObject()
            .put("engine", config?.engine ?: engines.first())
            .put("odometer", config?.odometer?.toString() ?: "")
            .put("fuelPer100", config?.fuelPer100?.let(::shown) ?: "")
            .put("fuelPrice", config?.let { shown(EnergyPrices.from(it).fuel.toLong()) } ?: "")
            .put("electricityPer100", config?.electricityPer100?.let(::shown) ?: "")
            .put("electricityPrice", config?.let { shown(EnergyPrices.from(it).electricity.toLong()) } ?: "")
            .put("maintenancePrice", config?.maintenancePrice?.let(::shown) ?: "")
            .put("maintenanceIntervalKm", config?.maintenanceIntervalKm?.toString() ?: "")
            .toString()
    }
    // A draft is used only if it parses as JSON with an engine key; otherwise the form starts from
    // the config. rememberSaveable keeps the typed text across recreation.
    var form by rememberSaveable { mutableStateOf(draft?.takeIf { runCatching { JSONObject(it).getString("engine") }.isSuccess } ?: initial) }
    val root = JSONObject(form)
    // Edits are ignored while busy. Each edit reparses the form, replaces one key and passes the
    // whole JSON to saveDraft, so the draft always matches what is on screen.
    fun set(key: String, value: String) {
        if (busy) return
        form = JSONObject(form).put(key, value).toString()
        saveDraft(form)
    }
    val engine = root.getString("engine")
    // These two flags decide both which fields are shown and which are parsed on save.
    val fuel = engine != "Электромобиль"
    val electric = engine != "ДВС" && engine != "Гибрид"
    // The system back gesture calls back only when nativeSystemBack is true.
    BackHandler(nativeSystemBack, back)
    Column(Modifier.fillMaxSize().background(background).safeDrawingPadding()) {
        ScreenHeader("Автомобиль", back)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            DesignOptions(engine, engines, !busy) { set("engine", it) }
            DesignField("Пробег по одометру", root.getString("odometer"), { set("odometer", it) }, Modifier.fillMaxWidth(), enabled = !busy, keyboard = KeyboardType.Number, unit = "км")
            if (fuel) {
                DesignField("Расход топлива", root.getString("fuelPer100"), { set("fuelPer100", it) }, Modifier.fillMaxWidth(), enabled = !busy, keyboard = KeyboardType.Decimal, unit = "л/100 км")
                DesignField("Цена топлива", root.getString("fuelPrice"), { set("fuelPrice", it) }, Modifier.fillMaxWidth(), enabled = !busy, keyboard = KeyboardType.Decimal, unit = "₽/л")
            }
            if (electric) {
                DesignField("Расход электричества", root.getString("electricityPer100"), { set("electricityPer100", it) }, Modifier.fillMaxWidth(), enabled = !busy, keyboard = KeyboardType.Decimal, unit = "кВт⋅ч/100 км")
                DesignField("Цена электричества", root.getString("electricityPrice"), { set("electricityPrice", it) }, Modifier.fillMaxWidth(), enabled = !busy, keyboard = KeyboardType.Decimal, unit = "₽/кВт⋅ч")
            }
            DesignField("Стоимость ТО", root.getString("maintenancePrice"), { set("maintenancePrice", it) }, Modifier.fillMaxWidth(), enabled = !busy, keyboard = KeyboardType.Decimal, unit = "₽")
            DesignField("Интервал ТО", root.getString("maintenanceIntervalKm"), { set("maintenanceIntervalKm", it) }, Modifier.fillMaxWidth(), enabled = !busy, keyboard = KeyboardType.Number, unit = "км")
        }
        AzimuthButton("Сохранить", {
            // Any parse failure aborts the save and sends the requireNotNull message to error;
            // save is called only with a fully built config.
            runCatching {
                // Odometer and interval must be plain whole numbers, so text such as "12 000" or
                // "12,5" fails here.
                val odometer = requireNotNull(root.getString("odometer").toLongOrNull()) { "Проверьте пробег и интервал ТО" }
                val interval = requireNotNull(root.getString("maintenanceIntervalKm").toLongOrNull()) { "Проверьте пробег и интервал ТО" }
                // A new config gets zero rent and insurance. A field hidden for the chosen engine
                // is saved as 0 and is not parsed, so leftover text in it cannot block saving.
                val fields = DriverConfig(
                    odometer = odometer,
                    rent = config?.rent ?: 0,
                    insurance = config?.insurance ?: 0,
                    fuelPer100 = if (fuel) hundredths(root.getString("fuelPer100")) else 0,
                    fuelPrice = if (fuel) rubles(root.getString("fuelPrice")) else 0,
                    electricityPer100 = if (electric) hundredths(root.getString("electricityPer100")) else 0,
                    electricityPrice = if (electric) rubles(root.getString("electricityPrice")) else 0,
                    maintenancePrice = rubles(root.getString("maintenancePrice")),
                    maintenanceIntervalKm = interval,
                    engine = engine,
                )
                // Everything this form doesn't show stays as it was.
                config?.copy(
                    odometer = fields.odometer, fuelPer100 = fields.fuelPer100, fuelPrice = fields.fuelPrice,
                    electricityPer100 = fields.electricityPer100, electricityPrice = fields.electricityPrice,
                    maintenancePrice = fields.maintenancePrice, maintenanceIntervalKm = fields.maintenanceIntervalKm, engine = engine,
                    // Stored prices take precedence over the two fields, so they change with them.
                    energyPrices = config.energyPrices?.let { EnergyPrices(BigDecimal.valueOf(fields.fuelPrice), BigDecimal.valueOf(fields.electricityPrice)) },
                ) ?: fields
            }.onSuccess(save).onFailure { error(it.message ?: it.toString()) }
        }, Modifier.fillMaxWidth().padding(16.dp), enabled = !busy)
    }
}

/** Asks before [shift] is deleted; [closed] says it is a finished shift of the day book. */
@Composable
internal fun DeleteShiftDialog(shift: Shift, busy: Boolean, dismiss: () -> Unit, closed: Boolean, confirm: () -> Unit) {
    // While busy, both buttons are disabled and an outside dismissal is ignored. The message
    // wording depends on closed, and the start date is shown in the shift's own zone.
    AppAlertDialog(
        { if (!busy) dismiss() },
        confirmButton = { TextButton(confirm, enabled = !busy, content = ComposableSingletonsDetailScreens.deleteLambda) },
        dismissButton = { TextButton(dismiss, enabled = !busy, content = ComposableSingletonsDetailScreens.cancelLambda) },
        title = { Text("Удалить смену?") },
        text = {
            Text(
                (if (closed) "Смена, её поездки и расходы удалятся из истории, итоги дня пересчитаются." else "Смена и её расходы удалятся.") +
                    " Смена от " + date(shift.startedAt, shift.config.zone) + ".",
            )
        },
    )
}

/** A manual expense or income: its fields, with edit and delete. */
@Composable
internal fun ManualOperationScreen(
    expense: Expense?,
    income: ManualIncome?,
    zone: String,
    busy: Boolean,
    back: () -> Unit,
    edit: () -> Unit,
    delete: () -> Unit,
) {
    // The delete confirmation flag survives recreation, so an open dialog reappears.
    var confirm by rememberSaveable { mutableStateOf(false) }
    // Back is always handled here and leaves the screen.
    BackHandler(onBack = back)
    Column(Modifier.fillMaxSize().background(background).safeDrawingPadding()) {
        ScreenHeader(if (income != null) "Доход" else "Расход", back)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The amount is the income's, else the expense's, else 0. Income is shown in the
            // positive colour and an expense in the negative colour.
            HeroAmount(money(income?.amount ?: expense?.amount ?: 0L), true, 40f, if (income != null) positive else negative)
            OriginalCard {
                // The category and date come from the income when present, otherwise from the
                // expense.
                ParameterRow("Категория", income?.category ?: expense?.category.orEmpty())
                ParameterRow("Дата", date(income?.createdAt ?: expense?.createdAt ?: 0L, zone))
                (income?.comment ?: expense?.comment)?.takeIf(String::isNotBlank)?.let { ParameterRow("Комментарий", it) }
            }
        }
        AzimuthButton("Редактировать", edit, Modifier.fillMaxWidth().padding(horizontal = 16.dp), enabled = !busy)
        // Delete only opens the confirmation; nothing is removed until it is confirmed.
        TextButton({ confirm = true }, Modifier.fillMaxWidth().padding(16.dp), enabled = !busy) { Text("Удалить", color = negative) }
    }
    // Confirming closes the dialog before delete runs; dismissing or cancelling just closes it.
    if (confirm) AppAlertDialog(
        { confirm = false },
        confirmButton = { TextButton({ confirm = false; delete() }, content = ComposableSingletonsOperationFormKt.deleteButtonLabel) },
        dismissButton = { TextButton({ confirm = false }, content = ComposableSingletonsOperationFormKt.cancelButtonLabel) },
        title = ComposableSingletonsOperationFormKt.deleteConfirmText,
    )
}
