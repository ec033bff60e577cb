/*
 * Runs a four-step accounting setup wizard (car, expenses, tax, start) whose whole state lives in
 * one JSON draft string. AccountingSetupFlow seeds that draft from a confirmed control snapshot, a
 * saved draft or the current product snapshot. It rewrites the draft through a local change helper
 * that also persists it, and picks the screen to show from the draft's step field.
 * accountingSetupDraft builds a fresh draft, and the two accountingSetupCategories overloads turn
 * expense categories into JSON and back so they survive each rewrite. AccountingStartScreen shows
 * the collected terms and calls its start callback only from its button.
 */
package ru.dalvitra.driverassistant.product

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

/**
 * Hosts the setup wizard. Each forward save writes the next step into the draft, so the draft
 * alone decides which screen is shown. Back moves one step in reverse, or leaves through the back
 * callback from the first step.
 */
@Composable
fun AccountingSetupFlow(
    state: ProductSnapshot,
    control: ExplicitAccountingControl,
    busy: Boolean,
    saveDraft: (String, String) -> Unit,
    error: (String) -> Unit,
    back: (() -> Unit)?,
) {
    // The saveable draft is keyed by the signed-in user id, so a different user starts from a
    // freshly seeded draft instead of inheriting the previous one.
    val userId = LocalPilotSession.current.auth?.userId
    // Seed order: a draft rebuilt from the confirmed snapshot wins, then the stored
    // "accounting-setup" draft, then a draft built from the current state.
    val draft = rememberSaveable(userId) {
        mutableStateOf(
            control.confirmed?.let(::accountingSetupDraft)?.toString()
                ?: state.drafts["accounting-setup"]
                ?: accountingSetupDraft(state).toString(),
        )
    }
    // Whenever the confirmed snapshot changes, the local draft is overwritten with one rebuilt
    // from it. This write does not go through saveDraft.
    LaunchedEffect(control.confirmed) {
        control.confirmed?.let { draft.value = accountingSetupDraft(it).toString() }
    }
    // The draft is parsed again on every recomposition. A missing "step" or "categories" key makes
    // getString or getJSONArray throw.
    val value = JSONObject(draft.value)
    // An empty string marks an absent config or terms entry, matching how accountingSetupDraft
    // writes them.
    val car = value.optString("config").takeIf(String::isNotEmpty)
        ?.let(ProductCodec::decodeConfig)
    // single() throws unless the stored day book holds exactly one terms entry; every writer in
    // this file stores a one-entry book.
    val terms = value.optString("terms").takeIf(String::isNotEmpty)
        ?.let { DayBookCodec.decode(JSONObject(it)).terms.single() }
    val categories = value.getJSONArray("categories").let(::accountingSetupCategories)
    val step = value.getString("step")
    // Inputs are locked while either the caller or the control reports work in progress.
    val locked = busy || control.busy
    // Holds the value passed to editCategory; null means no category editor is open.
    val editing = rememberSaveable { mutableStateOf<String?>(null) }
    // Applies block to a fresh parse of the draft, stores the result and persists it under
    // "accounting-setup", so every edit survives process death.
    fun change(block: JSONObject.() -> Unit) {
        val next = JSONObject(draft.value).apply(block)
        draft.value = next.toString()
        saveDraft("accounting-setup", draft.value)
    }
    // Does nothing while locked or while the control locks edits. Otherwise it steps backwards,
    // for example from "tax" to "expenses", and hands off to the caller's back from "car" or any
    // other step.
    fun goBack() {
        if (locked || control.editsLocked) return
        when (step) {
            "start" -> change { put("step", "tax") }
            "tax" -> change { put("step", "expenses") }
            "expenses" -> change { put("step", "car") }
            else -> back?.invoke()
        }
    }
    // System back closes an open category editor first; only when none is open does it move the
    // wizard back.
    BackHandler { if (editing.value != null) editing.value = null else goBack() }
    val categoryEdit = editing.value
    // While a category is being edited, the category editor replaces the wizard screen. It works
    // on a throwaway snapshot built from the draft's car and categories.
    if (categoryEdit != null && car != null) return CategorySettings(
        state = ProductSnapshot(car, emptyList(), categories = categories),
        busy = locked,
        back = { editing.value = null },
        saveDraft = { _, _ -> },
        save = { current, original, _, done ->
            if (!locked) {
                // Throws if the draft's copy of this category no longer equals the one the editor
                // started from, so a stale edit cannot overwrite newer data.
                require(categories.firstOrNull { it.id == current.id } == original)
                // The old entry is removed and the edited one appended, so an edited category ends
                // up last in the list.
                change {
                    put("categories", accountingSetupCategories(
                        categories.filterNot { it.id == current.id } + current,
                    ))
                }
                // done runs only after the draft is written, and is skipped entirely while locked.
                done()
            }
        },
        initialEditing = categoryEdit,
        accountingSetup = true,
    )
    // Any step value other than the four known ones reaches the error branch.
    when (step) {
        "car" -> ConfigForm(
            config = car,
            busy = locked,
            back = if (car == null) back else ::goBack,
            save = { next -> change { put("config", ProductCodec.encodeConfig(next)); put("step", "expenses") } },
            error = error,
            draft = state.drafts["config"],
            saveDraft = { saveDraft("config", it) },
            nativeSystemBack = true,
        )
        "expenses" -> DaySettingsForm(
            config = requireNotNull(car),
            book = null,
            now = System.currentTimeMillis(),
            busy = locked,
            back = ::goBack,
            draft = value.optString("expenses").takeIf(String::isNotEmpty),
            persist = { next -> change { put("expenses", next) } },
            error = error,
            categories = categories,
            editCategory = { editing.value = it },
        ) { next, finance ->
            change {
                // The edited config is stored again here because the expenses form returns an
                // updated copy of it.
                put("config", ProductCodec.encodeConfig(next))
                // The finance terms are wrapped in a one-entry day book in the car's zone, which
                // is the shape the terms decoder above expects.
                put("terms", DayBookCodec.encode(DayBook(next.zone, listOf(finance))).toString())
                put("step", "tax")
            }
        }
        "tax" -> {
            // The tax step is only reachable after the car step has stored a config, so a null car
            // here throws.
            requireNotNull(car)
            TaxStatusScreen(car.taxStatus, locked, Modifier.safeDrawingPadding(), ::goBack) { status ->
                change { put("config", ProductCodec.encodeConfig(car.copy(taxStatus = status))); put("step", "start") }
            }
        }
        "start" -> {
            // The start step needs terms written by the expenses step, or seeded by
            // accountingSetupDraft, and throws without them.
            val chosen = requireNotNull(terms)
            AccountingStartScreen(
                terms = chosen,
                categories = categories,
                reset = control.reset,
                busy = locked,
                error = control.error,
                back = ::goBack,
            ) { control.start(requireNotNull(car), chosen, categories) {} }
        }
        else -> error("Не удалось открыть настройки начала учёта")
    }
}

/**
 * Confirmation screen for beginning accounting. It has a scrolling summary of rent, insurance and
 * visible recurring expenses, an optional error line, and a fixed bottom button. The reset flag
 * only switches the wording.
 */
@Composable
fun AccountingStartScreen(
    terms: DayTerms,
    categories: List<ExpenseCategory>,
    reset: Boolean,
    busy: Boolean,
    error: String?,
    back: () -> Unit,
    start: () -> Unit,
) {
    // One requester is shared so the error text can be scrolled into view from the effect below.
    val requester = remember { BringIntoViewRequester() }
    Surface(Modifier.fillMaxSize(), color = background) {
        Column(Modifier.safeDrawingPadding().imePadding()) {
            // Back presses from the header are ignored while busy.
            ScreenHeader(
                title = if (reset) "Новое начало учёта" else "Начало учёта",
                back = { if (!busy) back() },
            )
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(16.dp),
            ) {
                Column(
                    Modifier.fillMaxWidth().background(cardColor, RoundedCornerShape(24.dp)).padding(24.dp),
                ) {
                Text(
                    text = if (reset) "Начать учёт заново?" else "Начать учёт сейчас?",
                    fontSize = 24.sp,
                    lineHeight = 31.sp,
                    fontWeight = FontWeight.Bold,
                )
                androidx.compose.foundation.layout.Spacer(Modifier.height(20.dp))
                Text(
                    text = if (reset) "В истории и итогах останутся только события нового учёта — с момента подтверждения." else "Азимут будет учитывать новые поездки и расходы с момента подтверждения.",
                    fontSize = 16.sp,
                    lineHeight = 25.sp,
                )
                androidx.compose.foundation.layout.Spacer(Modifier.height(16.dp))
                Text(
                    text = if (reset) "Ваши настройки сохранятся. Прежняя история не будет добавляться к новым итогам." else "Прошлые поездки и операции из парка не загрузятся.",
                    color = muted,
                    fontSize = 16.sp,
                    lineHeight = 25.sp,
                )
                }
                Column(
                    Modifier.fillMaxWidth().background(cardColor, RoundedCornerShape(24.dp)).padding(16.dp),
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
                ) {
                    Text("Расходы настроены", fontSize = 17.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold)
                    // Rent is shown as its amount followed by its time of day from rentMinute.
                    AccountingExpenseSummary("Аренда", "${money(terms.rent)} · ${dayClock(terms.rentMinute)}")
                    AccountingExpenseSummary(
                        "Страховка",
                        when {
                            // Insurance included in rent hides the amount, a "monthly" period
                            // shows a monthly amount, and any other period shows amount and time
                            // of day.
                            terms.insuranceIncluded -> "Включена в аренду"
                            terms.insurancePeriod == "monthly" -> "${money(terms.insurance)} за месяц"
                            else -> "${money(terms.insurance)} · ${dayClock(terms.insuranceMinute)}"
                        },
                    )
                    // Hidden categories are skipped. For each other category only the last rule
                    // with no end value is shown, and a category without such a rule shows no row.
                    categories.filterNot(ExpenseCategory::hidden).forEach { category ->
                        category.rules.lastOrNull { it.last == null }?.let {
                            AccountingExpenseSummary(category.name, "${money(it.amount)} · ${dayClock(it.minute)}")
                        }
                    }
                    // A zero-height spacer still adds one 12dp gap from spacedBy below the last
                    // row.
                    androidx.compose.foundation.layout.Spacer(Modifier.height(0.dp))
                }
                Text(
                    text = "Начало учёта не начинает смену.\nСмену можно начать на главном экране.",
                    color = muted,
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                    modifier = Modifier.padding(horizontal = 8.dp),
                )
                error?.let { message ->
                    // Scroll the error into view once the request is no longer running.
                    LaunchedEffect(message, busy) { if (!busy) requester.bringIntoView() }
                    Text(
                        message,
                        Modifier.testTag("accounting-start-error").bringIntoViewRequester(requester),
                        color = negative,
                    )
                }
            }
            Column(
                Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "Для первого начала учёта нужен интернет",
                    Modifier.fillMaxWidth(),
                    color = muted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                    textAlign = TextAlign.Center,
                )
                // The button is the only path to start and is disabled while busy.
                AzimuthButton(
                    text = "Начать учёт сейчас",
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().testTag("accounting-start"),
                    onClick = start,
                    primary = true,
                    cornerRadius = 18.dp,
                    height = 56.dp,
                )
            }
        }
    }
}

/**
 * Two equal-width columns, with the name on the left and the value right-aligned.
 */
@Composable
private fun AccountingExpenseSummary(name: String, value: String) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(name, Modifier.weight(1f), fontSize = 14.sp, lineHeight = 22.sp)
        Text(
            value,
            Modifier.weight(1f),
            fontSize = 14.sp,
            lineHeight = 22.sp,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * Builds the initial draft. With no config the wizard opens at "car" with empty config, terms and
 * expenses. With a config it opens directly at "start" with terms already filled in.
 */
private fun accountingSetupDraft(state: ProductSnapshot): JSONObject {
    val car = state.config
    // today is computed only when a config exists, so the today!! uses below are never reached
    // with null.
    val today = car?.let { OutsideOperations.today(System.currentTimeMillis(), it.zone) }
    // Prefers the terms in force today from the day book, rebased to start today. Without them it
    // builds terms from the config, with 600 for both minute fields and zero amounts for insurance
    // or maintenance included in rent.
    val day = car?.let { state.dayBook?.termsAt(today!!)?.copy(from = today)
        ?: DayTerms(
            today!!, it.rent, 600, if (it.insuranceIncludedInRent) 0 else it.insurance,
            it.insurancePeriod, 600, it.insuranceIncludedInRent,
            if (it.maintenanceIncludedInRent) 0 else it.maintenancePrice,
            it.maintenanceIntervalKm, it.maintenanceIncludedInRent,
        )
    }
    // Absent config, terms or expenses are written as empty strings, which the readers in
    // AccountingSetupFlow treat as missing.
    return JSONObject()
        .put("step", if (car == null) "car" else "start")
        .put("config", car?.let(ProductCodec::encodeConfig).orEmpty())
        .put("terms", day?.let { DayBookCodec.encode(DayBook(requireNotNull(car).zone, listOf(it))).toString() }.orEmpty())
        .put("categories", accountingSetupCategories(state.categories))
        .put("expenses", day?.let {
            // Expense form fields are prefilled with amounts divided by 100 and turned into text,
            // alongside the raw minutes, period and included flags.
            JSONObject()
                .put("rent", (it.rent / 100).toString()).put("rentMinute", it.rentMinute)
                .put("insurance", (it.insurance / 100).toString())
                .put("period", it.insurancePeriod).put("insuranceMinute", it.insuranceMinute)
                .put("insuranceIncluded", it.insuranceIncluded)
                .put("maintenance", (it.maintenancePrice / 100).toString())
                .put("interval", it.maintenanceIntervalKm.toString())
                .put("maintenanceIncluded", it.maintenanceIncluded).toString()
        }.orEmpty())
}

/**
 * Turns categories into a JSON array. The rules go through RecurringCosts.encode and are parsed
 * back into a nested array so the draft stays one JSON document.
 */
private fun accountingSetupCategories(categories: List<ExpenseCategory>) =
    org.json.JSONArray(
        categories.map { category ->
            JSONObject()
                .put("id", category.id).put("name", category.name)
                .put("hidden", category.hidden)
                .put("rules", org.json.JSONArray(RecurringCosts.encode(category.rules)))
        },
    )

/**
 * Reverses the overload above. Each field is read with a throwing getter, so a malformed draft
 * fails instead of producing partial categories.
 */
private fun accountingSetupCategories(value: org.json.JSONArray) =
    List(value.length()) { index ->
        with(value.getJSONObject(index)) {
            ExpenseCategory(
                id = getString("id"), name = getString("name"), hidden = getBoolean("hidden"),
                rules = RecurringCosts.decode(getJSONArray("rules").toString()),
            )
        }
    }
