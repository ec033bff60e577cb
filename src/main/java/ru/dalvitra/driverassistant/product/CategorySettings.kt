/*
 * Lists and edits user expense categories and opens an inline editor for one category. The editor
 * can set a recurring charge for the category. `CategorySettings` decides which categories are
 * active or hidden from the snapshot. The `editing` id selects the editor, which appears below the
 * list. Changes reach the caller through `save` with the new category, the previous one and a
 * draft key. Name edits are also streamed to `saveDraft` under that same key. `CategoryRow` draws
 * one line of the list, with an icon chosen by name and a subtitle taken from the category's open
 * rule.
 */
package ru.dalvitra.driverassistant.product

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.saveable.rememberSaveable
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import ru.dalvitra.driverassistant.R

@Composable
fun CategorySettings(state: ProductSnapshot, busy: Boolean, back: () -> Unit, saveDraft: (String,String)->Unit, save: (ExpenseCategory, ExpenseCategory?, String, () -> Unit)->Unit, initialEditing: String? = null, timedRecurring: Boolean = state.unified?.version == 11, accountingSetup: Boolean = false) {
    // Saveable so the chosen tab survives recreation; false is the active tab and true is the
    // hidden tab.
    var showHidden by rememberSaveable{mutableStateOf(false)}
    // Keyed on initialEditing so a new starting id resets the editor; null means the list is shown
    // without an editor, and "new" means a category is being created.
    var editing by rememberSaveable(initialEditing){mutableStateOf<String?>(initialEditing)}
    // Stays set after a save until recreation; an empty string means no confirmation row is added
    // to the list.
    var savedMessage by rememberSaveable{mutableStateOf("")}
    val categories = ExpenseCategories.all(state.categories)
    // Throws if the snapshot has no config, so the screen needs a configured snapshot before it is
    // shown.
    val zone = requireNotNull(state.config).zone
    val today = OutsideOperations.today(System.currentTimeMillis(), zone)
    // Leaves the editor; when the screen was opened straight into the editor, leaves the screen too
    fun closeEditor() {
        editing = null
        if(initialEditing != null) back()
    }
    // Back goes through these levels in order: close the editor, then return from the hidden tab
    // to the active tab, then leave the screen. Back presses are ignored while busy.
    BackHandler {
        if(!busy) when {
            editing != null -> closeEditor()
            showHidden -> showHidden = false
            else -> back()
        }
    }
    Surface(Modifier.fillMaxSize(), color = background) { Column(Modifier.safeDrawingPadding()) { ScreenHeader("Категории расходов", { if (!busy) back() })
        LazyColumn(Modifier.weight(1f).testTag("categories-list"), contentPadding = PaddingValues(16.dp, 10.dp, 16.dp, 24.dp), verticalArrangement=Arrangement.spacedBy(16.dp)) {
            item { Text(if(showHidden) "Верни категории, которые снова нужны." else "Оставь нужные категории и добавь свои.", color = muted, fontSize = 14.sp, lineHeight = 20.sp) }
            item { Row(horizontalArrangement=Arrangement.spacedBy(8.dp)) {
                // The active count adds the fixed entries to the visible categories. For example,
                // 3 visible categories and 2 fixed entries show "Активные · 5".
                val hidden = categories.count{it.hidden}; val active = categories.count{!it.hidden}+ExpenseCategories.fixed.size
                listOf(false to "Активные · $active", true to "Скрытые · $hidden").forEach { (tab, label) ->
                    Button({showHidden=tab}, Modifier.weight(1f).heightIn(min=48.dp), shape = RoundedCornerShape(18.dp), colors = ButtonDefaults.buttonColors(containerColor = cardColor, contentColor = if(showHidden == tab) accent else muted), border = if(showHidden == tab) BorderStroke(1.dp, accent) else null, contentPadding = PaddingValues(8.dp, 14.dp)) { Text(label, fontSize=14.sp, lineHeight = 20.sp) }
                }
            } }
            if(savedMessage.isNotEmpty()) item { Text(savedMessage, color=positive) }
            // Both tabs use this one filter, so each category appears in exactly one tab.
            val visible = categories.filter { it.hidden == showHidden }
            if(showHidden && visible.isEmpty()) item { Text("Скрытых категорий нет.", color = muted, fontSize = 14.sp) }
            if(!showHidden) item { Column(Modifier.fillMaxWidth().background(cardColor, RoundedCornerShape(28.dp)).padding(horizontal = 16.dp)) {
                // Fuel and maintenance are fixed rows around the default categories
                val rows = listOf<Pair<String, ExpenseCategory?>>("Топливо" to null) + visible.filter { it.id.startsWith("default:") }.map { it.name to it } + listOf("ТО" to null) + visible.filterNot { it.id.startsWith("default:") }.map { it.name to it }
                rows.forEachIndexed { index, (name, category) ->
                    if(index > 0) HorizontalDivider(color = Color(0xFF29282F))
                    // The click handler only sets `editing` for real categories, so tapping a
                    // fixed row does nothing.
                    CategoryRow(name, category, category == null, false, busy) { if(category != null) editing = category.id }
                }
            } }
            // Items are keyed by id so each row keeps its identity when a category is restored and
            // drops out of the list.
            if(showHidden) items(visible, key = { it.id }) { category ->
                Row(Modifier.fillMaxWidth().background(cardColor, RoundedCornerShape(28.dp)).padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(Modifier.weight(1f)) { CategoryRow(category.name, category, false, true, busy) {} }
                    // Restoring passes a copy with only `hidden` cleared, so the stored rules are
                    // unchanged. The original category and its draft key go along with it.
                    Button({ save(category.copy(hidden = false), category, "category:${category.id}") { savedMessage = "Категория восстановлена" } }, enabled = !busy) { Text("Вернуть", fontSize = 14.sp) }
                }
            }
            // Opens the editor with the "new" id. That id matches no category, so the form runs in
            // create mode.
            item { AzimuthButton("Создать категорию", {editing="new"}, Modifier.fillMaxWidth(), !busy, leadingIcon = R.drawable.az_design_plus) }
            item { Text(if(showHidden) "После восстановления категория появится в списке расходов. Все прежние записи сохранятся." else "Скрытая категория не предлагается для новых расходов. Записи в истории сохраняются.", color=muted, fontSize=12.sp, lineHeight = 18.sp) }
            item { Text(if(showHidden) "Автоматические начисления не возобновятся. Их можно включить в настройках категории." else "Топливо и ТО используют отдельные расчёты. Их параметры меняются в разделе «Автомобиль и расходы».", color=muted, fontSize=12.sp, lineHeight = 18.sp) }
        }
    } }
    if(editing != null) {
        // Null here means a category is being created.
        val category = categories.firstOrNull{it.id==editing}
        val draftKey = "category:$editing"
        // The current rule is the last one with no `last` value. Rules that have a `last` value
        // are ended, and null means there is no active charge.
        val r = category?.rules?.lastOrNull { it.last == null }
        // A saved draft takes priority over the stored name, so an unsaved rename survives leaving
        // the editor. All fields below are keyed on `editing`, so switching targets resets them.
        var new by rememberSaveable(editing){mutableStateOf(state.drafts[draftKey] ?: category?.name.orEmpty())}
        var newEditing by rememberSaveable(editing){mutableStateOf(category == null)}
        // Recurring starts on when an active rule exists. It also starts on for a new category
        // when the screen opened straight into the editor and `timedRecurring` is set.
        var recurring by rememberSaveable(editing){mutableStateOf(r != null || category == null && initialEditing != null && timedRecurring)}
        // The amount field shows the stored amount divided by 100, the same scale that
        // `parseRubles` is given back on save.
        var amount by rememberSaveable(editing){mutableStateOf(if(r==null) "" else (r.amount/100).toString())}
        var every by rememberSaveable(editing){mutableIntStateOf(r?.every ?: 1)}
        // The value is minutes since midnight; the default 600 is shown as 10:00 through the time
        // picker's split into hour 600/60=10 and minute 600%60=0.
        var minute by rememberSaveable(editing){mutableIntStateOf(r?.minute ?: 600)}
        // New categories and accounting setup always start from today. Otherwise the earliest date
        // comes from `RecurringCosts.earliestNext` and falls back to today when it returns null.
        val earliest = (if(!accountingSetup && category != null) RecurringCosts.earliestNext(category, today) else null) ?: today
        // The suggested date is the existing rule's first occurrence on or after the earliest
        // date, or the earliest date itself when there is no rule.
        val next = r?.let { RecurringCosts.firstOnOrAfter(it, earliest) } ?: earliest
        // Kept as an ISO date string so it can be saved. The date picker and the label parse it
        // back.
        var start by rememberSaveable(editing){mutableStateOf(next.toString())}
        val pickerShown = remember { mutableStateOf(false) }
        // One id is generated per editor session and survives recomposition, so a new category
        // keeps one id across retries after validation errors.
        val id = rememberSaveable(editing){UUID.randomUUID().toString()}
        var err by rememberSaveable(editing){mutableStateOf("")}
        val categoryContext = LocalContext.current
        ShiftForm(if(category == null) "Своя категория" else "Категория", busy, ::closeEditor, background, spacing = 12.dp) {
            if(category == null) Text("Назови расход так, как тебе удобно.", color=muted, fontSize=14.sp, lineHeight = 20.sp)
            if(newEditing) {
                // Input longer than 60 characters is rejected. Each accepted change clears the
                // error and writes the draft immediately.
                DesignField(if(category == null) "Название категории" else "Название", new, { if(it.length <= 60) { new = it; err = ""; saveDraft(draftKey, it) } }, Modifier.fillMaxWidth(), Modifier.testTag("category-name"), !busy, singleLine = true)
            } else {
                Column(Modifier.fillMaxWidth().background(cardColor, RoundedCornerShape(16.dp)).padding(16.dp, 12.dp)) {
                    Text("Название", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(new, Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.SemiBold, lineHeight = 30.sp)
                        IconButton(onClick={newEditing=true}, modifier=Modifier.testTag("category-edit-name"), enabled=!busy) { Icon(painterResource(R.drawable.az_design_pencil), null) }
                    }
                }
            }
            // The switch shows when `timedRecurring` is set, or when editing an existing category
            // while the snapshot has no `dayBook`.
            if(timedRecurring || category != null && state.dayBook == null) Row(verticalAlignment = Alignment.CenterVertically) { Text("Постоянный расход", Modifier.weight(1f), fontSize=16.sp, fontWeight=FontWeight.SemiBold); Switch(recurring, {recurring=it}, enabled=!busy) }
            if(recurring) {
                // Only digits are accepted, up to 7 of them, so the field never holds a sign, a
                // separator or a decimal part.
                DesignField("Сумма одного начисления, ₽", amount, { if(it.length <= 7 && it.all { ch -> ch.isDigit() }) amount = it }, Modifier.fillMaxWidth(), Modifier.testTag("category-amount"), !busy, keyboard = KeyboardType.Number, singleLine = true)
                // The choice is parsed back from its label. For example, "Каждые 7 дн." becomes "7
                // дн." after the prefix and "7" before the space; "Каждый день" maps straight to
                // 1.
                DesignSelect("Повторять", if(every == 1) "Каждый день" else "Каждые $every дн.", (1..30).map { if(it == 1) "Каждый день" else "Каждые $it дн." }, !busy) { every = if(it == "Каждый день") 1 else it.substringAfter("Каждые ").substringBefore(' ').toInt() }
                // The picker works in 24-hour form and stores hour*60+min. For example, 18:30 is
                // stored as 1110.
                if(timedRecurring) Column(Modifier.fillMaxWidth().background(cardColor, RoundedCornerShape(16.dp)).clickable(enabled = !busy) { TimePickerDialog(categoryContext, { _, hour, min -> minute = hour * 60 + min }, minute / 60, minute % 60, true).show() }.testTag("category-time").padding(16.dp, 12.dp)) { Text("Время списания", color = muted, fontSize = 12.sp, lineHeight = 18.sp); Text(dayClock(minute), color = accent, fontSize = 16.sp, lineHeight = 24.sp, modifier = Modifier.padding(top=4.dp)) }
                Column(Modifier.fillMaxWidth().background(cardColor, RoundedCornerShape(16.dp)).clickable(enabled = !busy) {
                    val current = LocalDate.parse(start)
                    // Android's date picker months run from 0, hence the -1 going in and the +1
                    // coming back.
                    val dialog = DatePickerDialog(categoryContext, { _, year, month, day -> start = LocalDate.of(year, month + 1, day).toString() }, current.year, current.monthValue - 1, current.dayOfMonth)
                    // Earlier dates are blocked from the start of the earliest day in the
                    // configured zone.
                    dialog.datePicker.minDate = earliest.atStartOfDay(ZoneId.of(requireNotNull(state.config).zone)).toInstant().toEpochMilli()
                    dialog.show()
                }.padding(16.dp, 12.dp)) {
                    Text((if(r==null) "Первое" else "Следующее") + " начисление", color=muted, fontSize=12.sp, lineHeight = 18.sp)
                    Text(LocalDate.parse(start).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("ru","RU"))), fontSize=16.sp, lineHeight = 24.sp, modifier=Modifier.padding(top=4.dp))
                }
                Text(if(accountingSetup) "Начисления начнутся после подтверждения начала учёта. Даты до этого момента не учитываются." else "По календарю, даже в дни без смен. Будет учитываться как расход до отключения.", color=muted, fontSize=12.sp, lineHeight = 18.sp)
            }
            if(err.isNotEmpty()) Text(err, color=negative)
            // The existing rule object is kept unless something differs. That includes the name,
            // amount, interval, start date or, in timed mode, the minute. Turning recurring off,
            // or having no prior rule, always counts as a change.
            AzimuthButton(if(category==null) "Создать" else "Сохранить", {try { val name = ExpenseCategories.name(new); val base = category ?: ExpenseCategory(id, name); val changedRule = r == null || !recurring || amount != (r.amount/100).toString() || every != r.every || name != r.name
                  || start != next.toString() || (timedRecurring && minute != r.minute)
                  // Timed mode stores the chosen minute. Otherwise the minute is 0.
                  val nextRule = if(!recurring) null else if(changedRule) RecurringRule(name, parseRubles(amount, false), every, start, minute = if(timedRecurring) minute else 0) else r
                  // During accounting setup the rule list is replaced by just the new rule or
                  // emptied. Otherwise `RecurringCosts.configure` merges the rule with today as
                  // the reference date.
                  val selected = if(accountingSetup) base.copy(rules = listOfNotNull(nextRule)) else RecurringCosts.configure(base, nextRule, today)
                  // The name is applied after configuring, so the final category always carries
                  // the validated name.
                  val updated = selected.copy(name = name)
                  // Validation runs against all stored categories. Any `IllegalArgumentException`
                  // raised in this block, from it or from the name and amount parsing, shows its
                  // message in the form.
                  ExpenseCategories.validate(state.categories, updated)
                  // The success callback closes the editor, which also leaves the screen when it
                  // was opened straight into the editor. It then switches to the active tab, where
                  // a saved category appears.
                  save(updated, category, draftKey) { closeEditor(); showHidden=false; savedMessage="Сохранено" }
            } catch(e: IllegalArgumentException){err=e.message?:"Проверьте данные"} }, Modifier.fillMaxWidth(), !busy, minHeight = 56.dp)
            if(category != null) Row(Modifier.fillMaxWidth().testTag("hide:${category.id}").clickable(enabled = !busy) {
                // Hiding first stops recurring charges, the same way the save path does, so a
                // hidden category never keeps an open rule from this form.
                val stopped = if(accountingSetup) category.copy(rules = emptyList()) else RecurringCosts.configure(category, null, today)
                save(stopped.copy(hidden = true), category, draftKey) { closeEditor(); savedMessage = "Категория скрыта" }
            }.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Icon(painterResource(R.drawable.az_design_eye_off), null, Modifier.size(24.dp), tint = accent)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Скрыть категорию", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
                    // The extra line shows only when an active rule would actually be stopped.
                    if(r != null) Text("И остановить постоянные начисления", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
                }
            }
            // The closing note depends only on whether the category exists.
            Text(if(category==null) "Категория будет доступна и в следующих сменах." else "Уже записанные расходы сохранятся.", color=muted, fontSize=12.sp, lineHeight = 18.sp)
        }
    }
}

@Composable
private fun CategoryRow(name: String, category: ExpenseCategory?, fixed: Boolean, hidden: Boolean, busy: Boolean, open:()->Unit) {
    // Icons are matched by exact display name, so renaming a category changes its icon, and
    // unknown names get the tag icon.
    val icon = when(name){"ТО"->R.drawable.az_design_wrench;"Обед"->R.drawable.az_design_utensils;"Топливо"->R.drawable.az_design_fuel;"Парковка"->R.drawable.az_design_square_parking;"Мойка"->R.drawable.az_design_droplets;else->R.drawable.az_design_tag}
    // The same "last rule without an end" rule the editor uses, so the subtitle and the editor
    // agree.
    val rule = category?.rules?.lastOrNull { it.last == null }
    // Checked in this order: fixed, then an active rule, then rules that are all ended, then a
    // custom id without the "default:" prefix. Default categories with no rules get no subtitle.
    val subtitle = when { fixed -> "Системная · нельзя изменить"; rule != null -> "${money(rule.amount)} · каждые ${rule.every} дн."; category?.rules?.isNotEmpty()==true -> "Автоматические начисления выключены"; category!=null && !category.id.startsWith("default:") -> "Своя категория"; else -> null }
    // Only editable active rows are clickable and tagged. Fixed and hidden rows stay inert, and
    // hidden rows are drawn shorter inside their card.
    Row(Modifier.fillMaxWidth().then(if(!fixed && !hidden) Modifier.testTag("rename:${category?.id}").clickable(enabled=!busy,onClick=open) else Modifier).heightIn(min = if(hidden) 44.dp else 72.dp).padding(vertical=if(hidden) 0.dp else 16.dp), verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.spacedBy(12.dp)) {
        Box(Modifier.size(40.dp).background(Color(0xFF26212E), RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) { Icon(painterResource(icon), null, Modifier.size(24.dp), tint = accent) }
        Column(Modifier.weight(1f)) { Text(name, fontSize=16.sp, fontWeight=FontWeight.Medium, lineHeight = 22.sp); if(subtitle!=null) Text(subtitle, color=muted, fontSize=12.sp, lineHeight = 18.sp, modifier=Modifier.padding(top=3.dp)) }
        // Hidden rows omit the trailing icon because the restore button takes that place.
        if(!hidden) Icon(painterResource(if(fixed) R.drawable.az_design_lock_keyhole else R.drawable.az_design_ellipsis), null, Modifier.size(if(fixed) 18.dp else 24.dp), tint = muted)
    }
}
