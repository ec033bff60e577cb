/*
 * The form lives as one JSON string with the keys kind, category, categoryId, amount and comment.
 * Its first value is a given draft, or one built from the edited income or expense, or blanks for
 * a new expense. Every edit goes through set, which rewrites the string, hands it to persist and
 * clears the error. Saving parses the amount and builds a ManualIncome or an Expense; an edited
 * item keeps its id and createdAt, and a new one gets a random UUID and defaultAt. A new category
 * is validated and selected only when createCategory calls back, and deleting waits for a
 * confirming dialog.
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.UUID
import org.json.JSONObject

/**
 * Adds or edits a manual expense or income of [shift]. The form is kept as a JSON draft through
 * [persist]; fuel and "ТО" switch to the expense form through [switchKind].
 */
@Composable
internal fun OperationForm(
    shift: Shift,
    expense: Expense?,
    income: ManualIncome?,
    draft: String?,
    categories: List<ExpenseCategory>,
    busy: Boolean,
    persist: (String) -> Unit,
    dismiss: () -> Unit,
    saveExpense: (Expense) -> Unit,
    saveIncome: (ManualIncome) -> Unit,
    delete: () -> Unit,
    switchKind: (String) -> Unit,
    createCategory: (ExpenseCategory, () -> Unit) -> Unit,
    defaultAt: Long,
) {
    // initial is rebuilt on every composition, but it is used only as the first value of form and
    // as the target of the draft reset.
    val initial = JSONObject()
        .put("kind", if (income != null) "income" else "expense")
        .put("category", income?.category ?: expense?.category ?: "")
        .put("categoryId", expense?.let(ExpenseCategories::id) ?: "")
        .put("amount", (income?.amount ?: expense?.amount)?.div(100)?.toString() ?: "")
        .put("comment", income?.comment ?: expense?.comment ?: "")
        .toString()
    // rememberSaveable takes draft only on the first composition and after state restore; a later
    // change of the draft parameter does not replace the form on screen.
    var form by rememberSaveable { mutableStateOf(draft ?: initial) }
    var formError by rememberSaveable { mutableStateOf<String?>(null) }
    var newCategory by rememberSaveable { mutableStateOf<String?>(null) }
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    // root is parsed again from form on every composition, so the fields, the option pickers and
    // submit all read the latest saved string.
    val root = JSONObject(form)
    fun set(key: String, value: String) {
        if (busy) return
        // set reads form and not root, so two calls in one click stack up: the kind switch below
        // writes kind and then clears category, and building from root would drop the first write.
        form = JSONObject(form).put(key, value).toString()
        persist(form)
        formError = null
    }
    // runCatching also catches a throw from parseRubles, including a zero amount, which allowZero
    // = false refuses, and any throw from saveIncome or saveExpense. The message appears as the
    // amount field's error.
    fun submit() = runCatching {
        val amount = parseRubles(root.optString("amount"), allowZero = false)
        val comment = root.optString("comment")
        if (root.optString("kind") == "income") saveIncome(
            ManualIncome(income?.id ?: UUID.randomUUID().toString(), root.optString("category"), amount, comment, income?.createdAt ?: defaultAt),
        ) else saveExpense(
            Expense(
                expense?.id ?: UUID.randomUUID().toString(), root.optString("category"), amount, comment, expense?.createdAt ?: defaultAt,
                // A built-in category under its own name is stored by name alone, as Expense requires.
                categoryId = root.optString("categoryId").takeIf { it.isNotEmpty() && !(it.startsWith("default:") && root.optString("category") in ExpenseCategories.defaults) },
            ),
        )
    }.onFailure { formError = it.message ?: it.toString() }
    BackHandler(onBack = dismiss)
    Column(Modifier.fillMaxSize().background(background).safeDrawingPadding()) {
        ScreenHeader(if (expense != null || income != null) "Изменить операцию" else "Новая операция", dismiss)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Switching between expense and income clears the category, since the two lists of
            // names differ.
            DesignOptions(if (root.optString("kind") == "income") "Доход" else "Расход", listOf("Расход", "Доход"), !busy) {
                set("kind", if (it == "Доход") "income" else "expense")
                set("category", "")
            }
            if (root.optString("kind") == "income") DesignOptions(root.optString("category"), ManualIncome.categories, !busy) { set("category", it) }
            else {
                // first always finds the tapped name because the options are built from visible;
                // if two visible categories share a name, the first one's id is stored.
                val visible = ExpenseCategories.all(categories).filterNot { it.hidden }
                DesignOptions(root.optString("category"), visible.map { it.name } + ExpenseCategories.fixed, !busy) { name ->
                    if (name in ExpenseCategories.fixed) switchKind(name)
                    else {
                        set("category", name)
                        set("categoryId", visible.first { it.name == name }.id)
                    }
                }
                // newCategory set to an empty string shows the name field and button; null hides
                // them again.
                TextButton({ newCategory = "" }, enabled = !busy, content = ComposableSingletonsOperationFormKt.newCategoryButtonLabel)
                newCategory?.let { name ->
                    DesignField("Название категории", name, { newCategory = it }, Modifier.fillMaxWidth(), enabled = !busy)
                    AzimuthButton("Создать категорию", {
                        runCatching {
                            // The name passes through ExpenseCategories.name before validate
                            // checks it against the existing categories; a throw from either shows
                            // its message as the form error.
                            val created = ExpenseCategory(UUID.randomUUID().toString(), ExpenseCategories.name(name))
                            ExpenseCategories.validate(categories, created)
                            // The category is selected and the field closed only in
                            // createCategory's callback, so a failed creation leaves the form as
                            // it was.
                            createCategory(created) {
                                set("category", created.name)
                                set("categoryId", created.id)
                                newCategory = null
                            }
                        }.onFailure { formError = it.message }
                    }, Modifier.fillMaxWidth(), enabled = !busy, white = true)
                }
            }
            DesignField("Сумма", root.optString("amount"), { set("amount", it) }, Modifier.fillMaxWidth(), enabled = !busy, keyboard = KeyboardType.Number, unit = "₽", errorText = formError)
            DesignField("Комментарий", root.optString("comment"), { set("comment", it) }, Modifier.fillMaxWidth(), enabled = !busy, singleLine = false)
            // The note appears only for a shift that has ended.
            shift.endedAt?.let { ComposableSingletonsOperationFormKt.shiftSummaryNote() }
            // Reset writes initial both to the screen and to persist, so the stored draft matches
            // what is shown.
            if (draft != null) TextButton({ form = initial; persist(initial) }, enabled = !busy, content = ComposableSingletonsOperationFormKt.resetDraftButtonLabel)
            // Delete appears only when an existing operation is being edited.
            if (expense != null || income != null) TextButton({ confirmDelete = true }, enabled = !busy, content = ComposableSingletonsOperationFormKt.deleteButtonLabel)
        }
        AzimuthButton("Сохранить", { submit() }, Modifier.fillMaxWidth().padding(16.dp), enabled = !busy)
    }
    // The confirm button clears the flag before calling delete, so the dialog closes whatever
    // delete does next.
    if (confirmDelete) AppAlertDialog(
        { confirmDelete = false },
        confirmButton = { TextButton({ confirmDelete = false; delete() }, content = ComposableSingletonsOperationFormKt.deleteButtonLabel) },
        dismissButton = { TextButton({ confirmDelete = false }, content = ComposableSingletonsOperationFormKt.cancelButtonLabel) },
        title = ComposableSingletonsOperationFormKt.deleteConfirmText,
    )
}
