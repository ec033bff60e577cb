/*
 * Builds the form for entering or editing an expense, either an energy purchase (fuel or charging)
 * or a maintenance record, plus two helpers that describe a saved expense's payment. The whole
 * form is held as one JSON string in saveable state, seeded from the existing expense or a
 * supplied draft. Every edit rewrites that string and hands it to persist. For purchases, one of
 * amount, price and quantity is derived from the other two, and energyComputedAfterEdit decides
 * which one. On save the JSON becomes an Expense, is validated against the categories and goes to
 * save; IllegalArgumentException messages are shown under the form.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.ZoneId
import java.util.UUID
import org.json.JSONObject
import ru.dalvitra.driverassistant.R

/**
 * An energy amount is scaled by 100 to match the hundredths in which amount is kept: 1234.50
 * becomes 123450. Without energy data the stored amount is returned as is.
 */
internal fun Expense.paymentAmount(): BigDecimal =
    energy?.amount?.movePointRight(2) ?: BigDecimal.valueOf(amount)
/**
 * For maintenance the total is split into the part covered by the reserve and the rest, with a
 * null covered part treated as zero: an amount of 5000 with 3000 covered shows 3000 from the
 * reserve and 2000 extra. A blank comment falls back to a generic label.
 */
internal fun Expense.paymentDescription(): String = when (category) {
    "ТО" ->
        "Из резерва ${money(maintenanceCovered ?: BigDecimal.ZERO)} · " +
            "дополнительно ${money(BigDecimal.valueOf(amount).subtract(maintenanceCovered ?: BigDecimal.ZERO))}"
    "Топливо" -> "Оплата энергии"
    else -> comment.ifBlank { "Расход" }
}

@Composable
internal fun ExpenseForm(existing: Expense?, engine: String, draft: String?, busy: Boolean, persist: (String) -> Unit, dismiss: () -> Unit, error: (String) -> Unit, availableReserve: BigDecimal? = null, delete: (() -> Unit)? = null, categories: List<ExpenseCategory> = emptyList(), knownOdometer: Long = 0L, maintenanceInterval: Long = 10000L, zone: String = ZoneId.systemDefault().id, shiftContext: String? = null, chooseCategory: (() -> Unit)? = null, save: (Expense) -> Unit) {
    // Keyed on the expense id, so the seed is rebuilt only when another expense is opened. The
    // stored amount is integer-divided by 100 into whole units and the fraction is dropped: 12345
    // becomes "123". The energy kind defaults from the engine type, the computed field defaults to
    // quantity, and the service odometer defaults to the known odometer.
    val initial = remember(existing?.id) { JSONObject().put("id", existing?.id ?: UUID.randomUUID().toString()).put("category", existing?.category ?: "Топливо").put("amount", existing?.let { (it.amount / 100).toString() }.orEmpty()).put("comment", existing?.comment.orEmpty()).put("kind", existing?.energy?.kind ?: if (engine == "Электромобиль") "electricity" else "fuel").put("computed", existing?.energy?.computed ?: "quantity").put("energyAmount", existing?.energy?.amountInput.orEmpty()).put("price", existing?.energy?.priceInput.orEmpty()).put("quantity", existing?.energy?.quantityInput.orEmpty()).put("recordedAt", existing?.createdAt ?: System.currentTimeMillis()).put("serviceOdo", existing?.serviceOdometer?.toString() ?: knownOdometer.toString()).toString() }
    // A persisted draft takes priority over the fresh seed, which keeps unsaved input.
    var form by rememberSaveable(existing?.id) { mutableStateOf(draft ?: initial) }
    var formError by rememberSaveable { mutableStateOf<String?>(null) }
    // Edits are ignored while busy. Each call reads the latest form value, so several calls in one
    // handler add up, and each call persists the result and clears the previous error.
    fun setField(key: String, value: Any) { if (busy) return; form = JSONObject(form).put(key, value).toString(); persist(form); formError = null }
    val root = JSONObject(form)
    val category = root.getString("category")
    // When editing, the purchase layout appears only if the expense already carries energy data.
    // An older fuel expense without it falls back to the plain amount field.
    val fuel = category == "Топливо" && (existing == null || existing.energy != null)
    val mode = root.optString("computed", "quantity")
    // The computed field is left empty so that the purchase derives it from the other two.
    fun purchase() = EnergyPurchase(root.optString("kind", "fuel"), if (mode == "amount") null else root.optString("energyAmount"), if (mode == "price") null else root.optString("price"), if (mode == "quantity") null else root.optString("quantity"))
    // Incomplete input gives null here, so derived fields render empty. Save calls purchase()
    // without this guard, so its exceptions reach the save handler.
    val purchase = if (fuel) runCatching { purchase() }.getOrNull() else null
    val title = if (category == "ТО") "Прошёл ТО" else if (root.optString("kind") == "electricity") "Зарядка" else "Заправка"
    ShiftForm(title, busy, dismiss, background, subtitle = shiftContext, back = chooseCategory.takeIf { existing == null }) {
        // Рассчитанное поле показывает вычисленное значение, остальные — введённое.
        @Composable
        fun energyField(key: String, stored: String, label: String, unitLabel: String, modifier: Modifier = Modifier) {
            // The derived value is rounded half-up to two decimals and shown with a comma: 45.678
            // becomes "45,68".
            val value = when (key) { "amount" -> purchase?.amount; "price" -> purchase?.price; else -> purchase?.quantity }?.setScale(2, RoundingMode.HALF_UP)?.toPlainString()?.replace('.', ',').orEmpty()
            Column(modifier) {
                DesignField(label, if (mode == key) value else root.optString(stored), enabled = !busy, placeholder = "0", keyboard = KeyboardType.Decimal, singleLine = true, unit = unitLabel, supportingText = if (mode == key) "Рассчитано" else if (key != "amount") "" else null, change = {
                    if (it.length <= 20) { val nextComputed = energyComputedAfterEdit(mode, key, root.optString("lastEdited", "amount")); setField("computed", nextComputed); setField(stored, it); setField("lastEdited", key) }
                })
            }
        }
        val recordedAt = root.optLong("recordedAt", existing?.createdAt ?: System.currentTimeMillis())
        if (fuel) {
            // Only new expenses for a plug-in hybrid can switch the kind. Price and quantity are
            // cleared on a switch because their units change, while the paid amount stays.
            if (engine == "Подключаемый гибрид" && existing == null) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AzimuthChip(root.optString("kind") == "fuel", { setField("kind", "fuel"); setField("price", ""); setField("quantity", "") }) { Text("Топливо") }
                AzimuthChip(root.optString("kind") == "electricity", { setField("kind", "electricity"); setField("price", ""); setField("quantity", "") }) { Text("Электричество") }
            }
            Text("Укажи любые два значения — третье посчитаем автоматически.", color = Color(0xFFB2ACBB), fontSize = 14.sp, lineHeight = 20.sp)
            val unit = if (root.optString("kind") == "fuel") "л" else "кВт⋅ч"
            energyField("amount", "energyAmount", if (unit == "л") "Сумма по чеку" else "Сумма оплаты", "₽")
            DesignPair({ energyField("price", "price", if (unit == "л") "Цена за литр" else "Цена за кВт⋅ч", "₽", it) }, { energyField("quantity", "quantity", if (unit == "л") "Количество" else "Энергия", unit, it) })
        } else {
            Text("Запиши выполненное обслуживание.", color = muted, fontSize = 14.sp, lineHeight = 20.sp)
            // Accepts only digits, up to 7 of them, so the amount is typed in whole units.
            DesignField(if (category == "ТО") "Стоимость ТО" else "Сумма", root.optString("amount"), enabled = !busy, keyboard = KeyboardType.Number, singleLine = true, unit = "₽", change = { if (it.length <= 7 && it.all(Char::isDigit)) setField("amount", it) })
        }
        // An existing purchase keeps its recorded time read-only. Other expenses get a picker that
        // writes recordedAt back into the form.
        if (existing?.energy != null) ParameterRow("Дата и время", date(recordedAt, zone))
        else OperationDateTime(recordedAt, zone, busy, if (category == "ТО") "Дата обслуживания" else "Дата и время", category == "ТО") { setField("recordedAt", it) }
        if (category == "ТО") {
            DesignField("Пробег на момент ТО", root.optString("serviceOdo", knownOdometer.toString()), enabled = !busy, keyboard = KeyboardType.Number, singleLine = true, unit = "км", change = { if (it.length <= 7 && it.all(Char::isDigit)) setField("serviceOdo", it) })
            // The next service mileage is the entered odometer plus the interval: 52000 with the
            // default 10000 gives 62000. Nothing is shown while the field is empty or not a
            // number.
            root.optString("serviceOdo", knownOdometer.toString()).toLongOrNull()?.let { Text("Следующее ТО — на ${it + maintenanceInterval} км", color = accent) }
            availableReserve?.let { Text("Отложено на ТО: ${money(it)}. Учтём доступный резерв, недостающую сумму добавим к расходам.", color = muted) }
        }
        DesignField("Комментарий · необязательно", root.optString("comment"), enabled = !busy, placeholder = if (category == "ТО") "Например, масло и фильтры" else if (root.optString("kind") == "electricity") "Например, быстрая зарядка" else "Например, АИ-95", change = { if (it.length <= 200) setField("comment", it) })
        DesignInfo(if (category == "ТО") "Учтём расходы автоматически. Затраты на ТО, уже учтённые в сменах, повторно не вычтем." else if (root.optString("kind") == "electricity") "В чистом заработке учитываем энергию по пробегу. Сумму зарядки повторно не вычитаем." else "В чистом заработке учитываем топливо по пробегу. Сумму заправки повторно не вычитаем.")
        formError?.let { Text(it, color = negative) }
        AzimuthButton(if (category == "ТО") "Сохранить ТО" else if (root.optString("kind") == "electricity") "Сохранить зарядку" else "Сохранить заправку", modifier = Modifier.fillMaxWidth(), enabled = !busy, action = {
            try {
                // This runs first, so a future date is rejected before any other value is parsed.
                require(recordedAt <= System.currentTimeMillis()) { "Дата не может быть в будущем" }
                val parsedPurchase = if (fuel) purchase() else null
                // Maintenance cannot be saved with an empty or non-numeric odometer.
                val serviceOdometer = if (category == "ТО") root.optString("serviceOdo", knownOdometer.toString()).toLongOrNull() ?: throw IllegalArgumentException("Укажите пробег на момент ТО") else null
                // A purchase takes its amount from the parsed purchase, scaled by 100. Every other
                // category parses the typed rubles.
                val expense = Expense(root.getString("id"), category, parsedPurchase?.amount?.movePointRight(2)?.let { kopecks(it) } ?: parseRubles(root.optString("amount"), false), root.optString("comment"), recordedAt, parsedPurchase, serviceOdometer = serviceOdometer)
                // Validation runs before save, so an IllegalArgumentException it raises is shown
                // instead of anything being stored.
                ExpenseCategories.validateExpense(categories, expense, existing)
                save(expense)
            } catch (value: IllegalArgumentException) { formError = value.message ?: "Проверьте значения" }
        })
        // Deleting is offered only when an existing expense is edited and a delete handler is
        // supplied.
        if (existing != null && delete != null) AzimuthButton("Удалить расход", action = delete, modifier = Modifier.fillMaxWidth(), enabled = !busy)
        if (fuel) Text("Оплата останется в истории смены", modifier = Modifier.fillMaxWidth(), color = muted, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 18.sp)
    }
}

// Редактируемое поле становится источником данных, а пересчитываемым доступно одно другое поле.
internal fun energyComputedAfterEdit(computed: String, edited: String, lastEdited: String): String =
    if (computed != edited) computed else listOf("amount", "price", "quantity").first { it != edited && it != lastEdited }

/**
 * Draws a full-width rounded banner with an info icon and wrapped text, used for the form's
 * explanatory notes.
 */
@Composable
internal fun DesignInfo(text: String) {
    Row(Modifier.fillMaxWidth().background(Color(0xFF1D1726), RoundedCornerShape(18.dp)).padding(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Icon(painterResource(R.drawable.az_design_info), null, Modifier.size(18.dp), tint = accent)
        Text(text, color = Color(0xFFC8B7DC), fontSize = 13.sp, lineHeight = 19.sp)
    }
}
