/*
 * Builds the bottom-sheet forms that start and finish a shift, plus the shared button, sheet frame
 * and odometer helpers they use. Odometer text flows from OdometerField into Compose state.
 * odometerValue and odometerError then re-check it on every composition, and the result decides
 * the field's error text and whether submit is enabled. StartDialog either hands the start moment
 * and reading to the unified control or calls its start callback. FinishDialog saves a JSON draft
 * on each edit and passes the parsed odometer, rent, insurance and income to its finish callback.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

import org.json.JSONObject

import ru.dalvitra.driverassistant.R


/**
 * Precedence for colours is outline, then white, then the accent fill. Outline also changes the
 * defaults: a plus icon and a 24dp radius, against 16dp for white and 18dp for filled.
 */
@Composable
internal fun AzimuthButton(
    label: String,
    action: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    white: Boolean = false,
    outline: Boolean = false,
    leadingIcon: Int? = if (outline) R.drawable.az_design_plus else null,
    radius: Dp = if (outline) 24.dp else if (white) 16.dp else 18.dp,
    minHeight: Dp = 64.dp,
    labelColor: Color? = null,
    horizontalPadding: Dp = 18.dp,
) {
    // The same interaction source goes to Button, so the pressed flag read here tracks the
    // button's real presses and drives the alpha below.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val background = if (outline) Color.Transparent else if (white) Color.White else accent
    // An explicit labelColor wins. Otherwise outline text is accent, white buttons use cardColor,
    // and filled buttons use white.
    val foreground = labelColor ?: if (outline) accent else if (white) cardColor else Color.White
    // Disabled colours equal the enabled ones, so alpha alone shows state: 0.38 when disabled,
    // 0.65 while pressed, otherwise 1.
    Button(
        onClick = action,
        modifier = modifier.heightIn(minHeight).alpha(if (!enabled) 0.38f else if (pressed) 0.65f else 1f),
        enabled = enabled,
        shape = RoundedCornerShape(radius),
        colors = ButtonDefaults.buttonColors(
            containerColor = background,
            contentColor = foreground,
            disabledContainerColor = background,
            disabledContentColor = foreground,
        ),
        border = if (outline) BorderStroke(2.dp, accent) else null,
        contentPadding = PaddingValues(horizontal = horizontalPadding, vertical = 16.dp),
        interactionSource = source,
    ) {
        // Outline buttons get the plus icon by default; others show an icon only when one is
        // passed.
        if (leadingIcon != null) {
            Icon(painterResource(leadingIcon), null, Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(
            label,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp,
        )
    }
}

/**
 * Wraps caller content in a fully expanded modal sheet with a title row, an optional back arrow
 * and subtitle, and a close button. Both closing paths are blocked while busy.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ShiftForm(
    title: String,
    busy: Boolean,
    dismiss: () -> Unit,
    container: Color = cardColor,
    subtitle: String? = null,
    back: (() -> Unit)? = null,
    spacing: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Density and view configuration are captured from the caller's composition and re-provided
    // inside the drag handle and body. This makes the sheet's contents measure with the caller's
    // values.
    val density = LocalDensity.current
    val viewConfiguration = LocalViewConfiguration.current
    // The windowScale result multiplies the sheet's max width and top corner radius. For example,
    // a scale of 1.5 gives 42dp corners.
    val scale = windowScale()
    // skipPartiallyExpanded means the sheet opens straight to full height, with no half-open stop.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Keyed on busy and dismiss so the lambda sees the current busy flag. Swipe and scrim
    // dismissals are ignored while busy, and the close button below is disabled then too.
    val dismissRequest = remember(busy, dismiss) { { if (!busy) dismiss() } }
    ModalBottomSheet(
        onDismissRequest = dismissRequest,
        modifier = Modifier.testTag("design-sheet"),
        sheetState = state,
        sheetMaxWidth = BottomSheetDefaults.SheetMaxWidth * scale,
        shape = RoundedCornerShape(
            topStart = 28.dp * scale,
            topEnd = 28.dp * scale,
            bottomStart = 0.dp,
            bottomEnd = 0.dp,
        ),
        containerColor = container,
        dragHandle = {
            CompositionLocalProvider(
                LocalDensity provides density,
                LocalViewConfiguration provides viewConfiguration,
            ) {
                Box(
                    Modifier
                        .padding(top = 6.dp, bottom = 22.dp)
                        .size(32.dp, 3.dp)
                        .background(Color.White.copy(0.5f), RoundedCornerShape(999.dp)),
                )
            }
        },
    ) {
        CompositionLocalProvider(
            LocalDensity provides density,
            LocalViewConfiguration provides viewConfiguration,
        ) {
            // imePadding comes before verticalScroll, so the scrollable area shrinks above the
            // keyboard and lower fields can be scrolled into view.
            Column(
                Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState())
                    .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                Column {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        if (back != null) {
                            IconButton(back, Modifier.size(44.dp), enabled = !busy) {
                                Icon(painterResource(R.drawable.az_arrow_left_m), null, Modifier.size(24.dp))
                            }
                        }
                        Text(
                            title,
                            Modifier.weight(1f),
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 29.sp,
                        )
                        IconButton(dismiss, Modifier.size(44.dp), enabled = !busy) {
                            Icon(painterResource(R.drawable.az_design_close), null, Modifier.size(24.dp))
                        }
                    }
                    if (subtitle != null) {
                        Text(
                            subtitle,
                            Modifier.padding(top = 2.dp),
                            color = muted,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                    }
                }
                // The gap before the content is 4dp without a subtitle and 16dp with one.
                Spacer(Modifier.height(if (subtitle == null) 4.dp else 16.dp))
                // The caller's content gets its own column, so the spacing parameter applies only
                // between the caller's items.
                Column(verticalArrangement = Arrangement.spacedBy(spacing), content = content)
            }
        }
    }
}

/**
 * Strips ordinary and no-break spaces, the grouping separators a user or ru-RU formatting may
 * insert, then parses. "12 345" gives 12345, while "12,5" or blank text gives null.
 */
internal fun odometerValue(value: String): Long? =
    value.replace(" ", "").replace("\u00A0", "").toLongOrNull()

/**
 * Blank input counts as valid here, so callers that need a reading must check blankness
 * themselves. "-5" parses but fails the 0..9 999 999 range. With minimum 120000, an entry of
 * 119999 returns the message naming 120000.
 */
internal fun odometerError(value: String, minimum: Long? = null): String? {
    if (value.isBlank()) return null
    val odometer = odometerValue(value)
    if (odometer == null || odometer !in 0..9_999_999L) return "Укажите пробег от 0 до 9 999 999 км"
    if (minimum != null && odometer < minimum) return "Показание меньше начального. Укажите $minimum км или больше."
    return null
}

@Composable
internal fun OdometerField(
    label: String,
    value: String,
    change: (String) -> Unit,
    busy: Boolean,
    errorText: String?,
) {
    // Edits longer than 12 characters, spaces included, are dropped, so the field keeps its
    // previous text.
    val onChange = remember(change) { { next: String -> if (next.length <= 12) change(next) } }
    // Arguments go to DesignField by position, so their order must match its parameter list.
    DesignField(
        label,
        value,
        onChange,
        Modifier.fillMaxWidth(),
        Modifier.testTag("shift-odometer"),
        !busy,
        "",
        KeyboardType.Number,
        true,
        "км",
        errorText,
        false,
        true,
    )
}

/**
 * Offers a start either now or back at the first order's time when a late-start candidate exists.
 * It collects an optional odometer reading and sends both to the unified control or to the start
 * callback.
 */
@Composable
internal fun StartDialog(
    lastOdometer: Long,
    config: DriverConfig,
    now: Long,
    busy: Boolean,
    dismiss: () -> Unit,
    required: Boolean = false,
    start: (Long?) -> Unit,
) {
    val currentControl = LocalUnifiedControl.current
    // These unkeyed remembers freeze the control, callback, last reading and zone for the dialog's
    // lifetime. Later changes to those parameters do not reset an open form.
    val unifiedControl = remember { currentControl }
    val startAction = remember { start }
    val initialOdometer = remember { lastOdometer }
    val zone = remember { config.zone }
    // The snapshot is read on every composition but used only inside unkeyed remember blocks, so
    // only the first composition's state counts.
    val snapshot = unifiedControl.state
    // A non-null candidate switches the form to the two-option "when to start" choice.
    val candidate = remember {
        snapshot?.unified?.let { UnifiedLateStart.candidate(it, now) }
    }
    // Only a pending interaction whose kind is "start" counts. Any other kind leaves this null.
    val unifiedStart = remember {
        UnifiedInteraction.pending(snapshot?.unified, now)?.takeIf { it.string("kind") == "start" }
    }
    // A time is looked up only when a pending start and serialised unified state both exist. The
    // evidence id selects the latest shift time, and its eventAt becomes the retroactive start
    // shown to the user.
    val retroactiveAt = remember {
        val source = snapshot?.unified?.toJson()
        if (unifiedStart == null || source == null) {
            null
        } else {
            UnifiedShiftTime.latest(
                source,
                unifiedStart.getJSONObject("evidence").id("id"),
            )?.let { it.number("eventAt") }
        }
    }
    // True only when the day book's period at now reports source "api". Any missing piece gives
    // false, and the flag only changes the hint text.
    val sourceCanBeEarlier = remember {
        snapshot?.unified?.toJson()?.getJSONObject("dayBook")
            ?.let { UnifiedPeriods(it).at(now)?.source == "api" } ?: false
    }
    // Both values survive configuration changes. Order start is preselected whenever a candidate
    // exists.
    var useOrderStart by rememberSaveable { mutableStateOf(candidate != null) }
    // The last reading is prefilled only when the shift starts now. For an earlier start, whether
    // from a candidate or a retroactive time, the field starts empty because the last reading may
    // not match that moment.
    var odometer by rememberSaveable {
        mutableStateOf(if (candidate == null && retroactiveAt == null) initialOdometer.toString() else "")
    }
    // A reading is mandatory only when required is set and no candidate exists. In that case blank
    // text is an error and the skip button is hidden.
    val odometerMissing = required && candidate == null
    val odometerValidationError = when {
        odometerMissing && odometer.isBlank() -> "Укажите текущий пробег"
        else -> odometerError(odometer)
    }
    // This label becomes the sheet title. It reads "at start" whenever the start lies in the past,
    // and "current" otherwise.
    val odometerLabel = when {
        candidate != null && useOrderStart -> "Пробег на начало"
        candidate != null -> "Текущий пробег"
        retroactiveAt != null -> "Пробег на начало"
        else -> "Текущий пробег"
    }
    // Keyed on odometer so the closure parses the latest text. With a candidate, startOrders
    // receives the candidate only when order start is chosen, or null for now. Without one, the
    // start callback receives the parsed value.
    val submitRequest = remember(unifiedControl, candidate, useOrderStart, dismiss, startAction, odometer) {
        {
            val value = odometerValue(odometer)
            if (candidate != null) {
                unifiedControl.startOrders(
                    if (useOrderStart) candidate else null,
                    value,
                    dismiss,
                )
            } else {
                startAction(value)
            }
        }
    }
    ShiftForm(odometerLabel, busy, dismiss, spacing = 24.dp) {
        val hint = "Укажи показание одометра перед началом смены."
        if (candidate != null) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Когда начать смену?", color = muted, fontSize = 14.sp, lineHeight = 20.sp)
                Column(
                    Modifier.fillMaxWidth()
                        .selectableGroup()
                        .background(background, RoundedCornerShape(18.dp))
                        .padding(horizontal = 16.dp),
                ) {
                    // The true option means start from the first order and false means start now.
                    // A divider separates them.
                    listOf(
                        true to "С первого заказа · ${timeLabel(candidate.at, zone)}",
                        false to "Сейчас · ${timeLabel(now, zone)}",
                    ).forEachIndexed { index, (value, label) ->
                        if (index > 0) {
                            HorizontalDivider(color = muted.copy(0.2f))
                        }
                        // Switching the start moment resets the odometer to match it
                        val selectOption = remember(value, odometer) {
                            {
                                // Reselecting the current option is a no-op, which keeps typed
                                // text. Switching to "now" restores the last reading, and
                                // switching to order start clears it.
                                if (useOrderStart != value) {
                                    useOrderStart = value
                                    odometer = if (value) "" else initialOdometer.toString()
                                }
                            }
                        }
                        // The whole row is the selectable target with radio semantics. The
                        // RadioButton's null onClick leaves clicks and accessibility to the row.
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 56.dp).selectable(
                                selected = useOrderStart == value,
                                enabled = !busy,
                                role = Role.RadioButton,
                                onClick = selectOption,
                            ).padding(vertical = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(
                                selected = useOrderStart == value,
                                onClick = null,
                                modifier = Modifier.size(22.dp),
                                enabled = !busy,
                                colors = RadioButtonDefaults.colors(accent, muted),
                            )
                            Text(label, Modifier.weight(1f), fontSize = 16.sp, lineHeight = 24.sp)
                        }
                    }
                }
                // Under order start the hint says the reading is optional for that time. Under
                // "now" it shows the standard hint.
                Text(
                    if (useOrderStart) "Укажите пробег на это время, если помните. Можно начать без показания." else hint,
                    color = muted,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
            }
        } else {
            // Priority is the retroactive start time, then the notice that the start is
            // provisional, then the standard hint.
            Text(
                when {
                    retroactiveAt != null -> "Начало смены — ${timeLabel(retroactiveAt, zone)}"
                    sourceCanBeEarlier -> "Время начала — предварительное"
                    else -> hint
                },
                color = muted,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }
        OdometerField("Пробег, км", odometer, { odometer = it }, busy, odometerValidationError)
        // Enabled when not busy and validation passes. A blank, non-required field therefore
        // submits a null reading.
        AzimuthButton(
            "Начать смену", submitRequest,
            Modifier.fillMaxWidth().testTag("shift-submit"),
            enabled = !busy && odometerValidationError == null, white = true,
        )
        if (!odometerMissing) {
            // Skip ignores any typed text and always sends a null reading down the same route as
            // submit.
            val skipRequest = remember(unifiedControl, candidate, useOrderStart, dismiss) {
                {
                    if (candidate != null) unifiedControl.startOrders(
                        if (useOrderStart) candidate else null,
                        null,
                        dismiss,
                    ) else startAction(null)
                }
            }
            TextButton(skipRequest, Modifier.align(Alignment.CenterHorizontally), enabled = !busy) {
                Text("Не указывать пробег", color = muted)
            }
        }
    }
}

/**
 * State is keyed on the shift id, so a different shift starts with fresh fields. A draft restores
 * "odo" and "income". Because optString yields empty text for a missing key, a draft without
 * "income" does not fall back to the reported income.
 */
@Composable
internal fun FinishDialog(
    s: Shift,
    busy: Boolean,
    dismiss: () -> Unit,
    draft: String? = null,
    persist: (String) -> Unit = {},
    finish: (Long?, Long?, BigDecimal, Long?) -> Unit,
) {
    var odometer by rememberSaveable(s.id) {
        mutableStateOf(draft?.let { JSONObject(it).optString("odo") }.orEmpty())
    }
    var incomeText by rememberSaveable(s.id) {
        // With no draft, income starts from the shift's reported income divided by 100, or empty
        // when none is reported.
        mutableStateOf(
            draft?.let { JSONObject(it).optString("income") }
                ?: s.reportedIncome?.let { (it / 100).toString() }.orEmpty(),
        )
    }
    // The start odometer is the minimum, so a lower end reading blocks finishing.
    val odometerIssue = odometerError(odometer, s.startOdometer)
    // Only standalone shifts parse typed income. A parse failure is caught and becomes null, which
    // disables submit, and other shifts always pass null.
    val standaloneIncome = if (s.standalone) {
        runCatching { parseRubles(incomeText) }.getOrNull()
    } else null

    // The unfinished form is kept as JSON with the odometer and income text
    fun persistDraft() {
        // Both fields are written on every accepted edit, so the saved draft always holds the
        // latest pair.
        persist(JSONObject().put("odo", odometer).put("income", incomeText).toString())
    }

    ShiftForm("Завершение смены", busy, dismiss, spacing = 24.dp) {
        Text(
            if (s.standalone)
                "Укажи доход и пробег — Азимут рассчитает, сколько осталось чистыми."
            else
                "Укажи пробег, чтобы учесть и километры вне заказов.",
            color = muted, fontSize = 14.sp, lineHeight = 20.sp,
        )
        // Standalone shifts take typed income. Other shifts show the computed on-hand amount
        // read-only.
        if (s.standalone) HintTarget(ContextHint.INCOME, Modifier, !busy) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Accepts only all-digit text of up to 7 characters, and clearing is allowed.
                // Rejected edits change nothing and are not saved.
                val changeIncome = remember(persist) {
                    { value: String ->
                        if (value.length <= 7 && value.all { it.isDigit() }) {
                            incomeText = value
                            persistDraft()
                        }
                    }
                }
                DesignField(
                    "Доход за смену на руки", incomeText, changeIncome,
                    Modifier.fillMaxWidth(), Modifier.testTag("finish-income"),
                    !busy, "", KeyboardType.Number, true, "₽", null, false, true,
                )
                Text(
                    "После комиссий, но до расходов на автомобиль и смену. Расходы вычтем сами.",
                    color = muted, fontSize = 13.sp, lineHeight = 19.sp,
                )
                if (s.incomes.isNotEmpty()) Text(
                    "Отдельно внесённые доходы прибавим сверху. Не включай их в эту сумму.",
                    color = muted,
                    fontSize = 13.sp,
                )
            }
        }
        else {
            Column(Modifier.fillMaxWidth().background(background, RoundedCornerShape(18.dp)).padding(16.dp)) {
                Text("Доход за смену на руки", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
                // The on-hand amount is computed at the current time on each composition, so it
                // can change as the form recomposes.
                Text(
                    money(s.displayFinances(System.currentTimeMillis()).onHand),
                    Modifier.padding(top = 6.dp),
                    color = positive,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 36.sp,
                )
                Text(
                    if (s.incomes.isEmpty()) "Получено от парка · после комиссий" else "После комиссий · включая дополнительные доходы",
                    Modifier.padding(top = 4.dp),
                    color = muted, fontSize = 12.sp, lineHeight = 18.sp,
                )
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Odometer edits are always saved to the draft, and validation only affects the error
            // text and the button.
            val changeOdometer = remember(persist) {
                { value: String ->
                    odometer = value
                    persistDraft()
                }
            }
            OdometerField(
                if (s.standalone) "Пробег в конце смены" else "Пробег в конце смены · необязательно",
                odometer, changeOdometer, busy, odometerIssue,
            )
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // A known start reading is grouped in ru-RU style, for example "120 000 км". A
                // missing one shows as not specified.
                val startingOdometer = s.startOdometer
                    ?.let { "${NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru-RU")).format(it)} км" }
                    ?: "не указан"
                Text("На старте: $startingOdometer", color = muted, fontSize = 13.sp, lineHeight = 19.sp)
                // Distance appears only when a start is known and the end reading parses and
                // passes validation, which guarantees it is not below the start. A start of 120000
                // and an end of 120350 shows 350 km.
                if (s.startOdometer != null && odometerValue(odometer) != null && odometerIssue == null) {
                    Text(
                        "За смену: ${odometerValue(odometer)!! - s.startOdometer} км",
                        color = accent,
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                    )
                }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The odometer text is read when the button is clicked, not captured when the lambda
            // is made. Rent and insurance come from the shift, and income is null except for
            // standalone shifts.
            val finishRequest = remember(finish, s, standaloneIncome) {
                { finish(odometerValue(odometer), s.rent, s.insuranceAmount(), standaloneIncome) }
            }
            // Standalone shifts also need a non-blank odometer and parsed income. Other shifts can
            // finish with the odometer left blank.
            AzimuthButton(
                "Завершить и сохранить",
                finishRequest,
                Modifier.fillMaxWidth().testTag("shift-submit"),
                enabled = !busy && odometerIssue == null &&
                    (!s.standalone || odometer.isNotBlank() && standaloneIncome != null),
                white = true,
            )
            Text(
                "Результат появится в истории смен",
                Modifier.fillMaxWidth(),
                color = muted, fontSize = 12.sp, lineHeight = 18.sp, textAlign = TextAlign.Center,
            )
        }
    }
}
