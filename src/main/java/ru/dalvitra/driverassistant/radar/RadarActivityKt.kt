/*
 * Builds the radar screen in Jetpack Compose as three cards: live status with a coefficient grid,
 * tariff selection, and floating-window settings with a live preview. RadarScreen recomputes every
 * flag, text and color from its parameters on each recomposition, using nowElapsed to judge
 * staleness, and reports every user action upward through callbacks. The only state it keeps
 * itself is whether the tariff list is expanded. Status text, icon, hint and color each come from
 * an ordered when-chain where the first true branch wins, so branch order sets priority. Small
 * helpers give cards, headings, buttons and sliders a shared look.
 */
package ru.dalvitra.driverassistant.radar

import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange
import kotlin.text.take
import ru.dalvitra.driverassistant.R
import ru.dalvitra.driverassistant.product.ContextHint
import ru.dalvitra.driverassistant.product.HintTarget
import ru.dalvitra.driverassistant.product.ScreenHeader
import ru.dalvitra.driverassistant.product.accent
import ru.dalvitra.driverassistant.product.background
import ru.dalvitra.driverassistant.product.cardColor
import ru.dalvitra.driverassistant.product.gridCellWidth
import ru.dalvitra.driverassistant.product.muted

/**
 * Renders the whole screen from outside state. selected defaults to every key of
 * RadarParserV1.names, and overlayWanted defaults to overlay. locationOn and overlayPermission
 * left null make the screen ask the system itself; passing them replaces those system queries.
 * permissionSettings switches the permission action from calling enable to opening the app's
 * settings page.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RadarScreen(
    state: RadarViewState,
    enabled: Boolean,
    permitted: Boolean,
    nowElapsed: Long,
    enable: () -> Unit,
    disable: () -> Unit,
    refresh: () -> Unit,
    back: () -> Unit,
    selected: Set<String> = RadarParserV1.names.keys,
    select: (Set<String>) -> Unit = {},
    overlay: Boolean = false,
    showOverlay: () -> Unit = {},
    hideOverlay: () -> Unit = {},
    overlayError: String? = null,
    appearance: RadarOverlayAppearance = RadarOverlayAppearance(),
    saveAppearance: (RadarOverlayAppearance) -> Unit = {},
    overlayWanted: Boolean = overlay,
    wantOverlay: (Boolean) -> Unit = {},
    permissionSettings: Boolean = false,
    locationOn: Boolean? = null,
    overlayPermission: Boolean? = null
) {
    // rememberSaveable keeps the expanded flag across configuration changes and saved-state
    // restoration, so rotating the screen leaves the tariff list open or closed as it was.
    var tariffsOpen by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    // ids sets which cells the grid shows and in what order, and its size is the count printed on
    // the tariff button.
    val ids = radarSelectedIds(selected)
    // values is null while there is no data yet, which later forces every grid cell to show no
    // multiplier.
    val values = state.data?.let { radarRows(it, selected) }
    // A passed value wins; only when it is null does the screen ask Settings.canDrawOverlays.
    val drawOverlayGranted = overlayPermission ?: Settings.canDrawOverlays(context)
    // Counts as having coefficients only with fresh data and at least one row whose multiplier is
    // strictly positive. Rows with a null, zero or negative multiplier do not count, so rows
    // holding only 0 and null give false and the status reads as having no data.
    val hasCoefficients = state.data != null &&
        !state.stale(nowElapsed) &&
        (values ?: emptyList()).any { it.multiplier?.signum() == 1 }
    // When no override is passed, the system location switch is read through
    // LocationManager.isLocationEnabled.
    val locationAvailable = locationOn ?: run {
        val manager = context.getSystemService(LocationManager::class.java)
        manager.isLocationEnabled
    }
    // The first true branch wins, so a disabled radar hides every other problem, and missing
    // permission outranks location being off. Loading with existing data is checked before
    // locating, so a refresh shows the updating text rather than the locating text.
    val text = when {
        !enabled -> "Радар выключен"
        !permitted -> "Нет доступа к геопозиции"
        !locationAvailable -> "Геопозиция выключена"
        state.loading && state.data != null -> "Обновляем данные"
        state.locating -> "Определяем геопозицию"
        state.loading -> "Получаем данные"
        state.failure == RadarFailure.LOCATION -> "Не удалось определить место"
        state.failure == RadarFailure.NETWORK -> "Нет подключения к интернету"
        state.error != null -> "Не удалось получить данные"
        state.data == null -> "Ожидаем данные"
        !hasCoefficients -> "Нет данных"
        else -> "Радар работает"
    }
    // Healthy needs every precondition plus a finished load, no error and at least one positive
    // coefficient; it picks the check icon and is the basis for the status color.
    val healthy = enabled && permitted && locationAvailable && state.error == null && !state.loading && hasCoefficients
    // Disabled is muted. The fixed color appears only when the screen is not healthy, not loading,
    // and a listed cause applies. Trace: enabled, permitted, location on, loaded, no error, data
    // present but no positive multiplier makes every listed cause false, so the accent is used.
    // Any loading state also falls through to the accent.
    val color = when {
        !enabled -> muted
        !healthy && !state.loading &&
            (!permitted || !locationAvailable || hasCoefficients || state.data == null || state.error != null) ->
            Color(0xFFEFBD70)
        else -> accent
    }
    // The content column is capped at 600dp wide, and safeDrawingPadding keeps it clear of system
    // bars and cutouts.
    Surface(Modifier.fillMaxSize(), color = background) {
        Column(Modifier.widthIn(max = 600.dp).fillMaxSize().safeDrawingPadding()) {
            ScreenHeader("Радар коэффициентов", back, backInset = 12)
            // weight(1f) gives the scrolling list whatever height the header leaves, which
            // verticalScroll needs in order to have a bounded viewport. The test tag lets UI tests
            // find the list.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).testTag("radar-list")
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                RadarCard {
                    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                painter = painterResource(
                                    when {
                                        // Icon priority is healthy first, then loading, then the
                                        // alert icon for every other state, disabled included.
                                        healthy -> R.drawable.az_design_circle_check
                                        state.loading -> R.drawable.az_design_refresh_cw
                                        else -> R.drawable.az_design_circle_alert
                                    }
                                ),
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = color
                            )
                            Text(text, color = color, fontSize = 13.sp, lineHeight = 18.sp)
                        }
                        // The receive time appears only while the radar can work and has no error.
                        // A receivedWall of zero hides it, and the label changes with loading and
                        // with whether positive coefficients exist.
                        if (enabled && permitted && locationAvailable && state.receivedWall > 0 && state.error == null) {
                            // take(5) keeps only the first five characters of the string radarTime
                            // returns.
                            Text(
                                (if (state.loading) "Получено" else if (!hasCoefficients) "Проверено" else "Обновлено") +
                                    " в ${radarTime(state.receivedWall).take(5)}",
                                color = muted,
                                fontSize = 12.sp,
                                lineHeight = 18.sp
                            )
                        }
                    }

                    BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 12.dp)) {
                        // Narrow boxes under 290dp or font scales above 1.2 switch the grid from
                        // three columns to two so that the large numbers still fit.
                        val columns = if (maxWidth < 290.dp || LocalDensity.current.fontScale > 1.2f) 2 else 3
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Every id gets a cell. A multiplier is shown only when all
                            // preconditions hold and the data is not stale; otherwise the cell
                            // gets null, so stale rows are computed but never displayed.
                            ids.forEach { id ->
                                val multiplier = if (
                                    enabled && permitted && locationAvailable && state.error == null &&
                                    !state.stale(nowElapsed) && values != null
                                ) {
                                    // An id with no matching row also yields null.
                                    values.firstOrNull { it.id == id }?.multiplier
                                } else {
                                    null
                                }
                                // The label makes the cell width come from the outer box's
                                // measured width split into the chosen number of columns.
                                Column(Modifier.width(gridCellWidth(this@BoxWithConstraints.maxWidth, columns))) {
                                    // getValue throws if an id is not a key of
                                    // RadarParserV1.names, so ids must be drawn from those keys.
                                    Text(RadarParserV1.names.getValue(id), color = Color(0xFFB6B3BD), fontSize = 12.sp, lineHeight = 18.sp)
                                    // Any nonzero multiplier, negative ones included, is drawn in
                                    // the accent; null and zero get the dim gray.
                                    Text(
                                        radarMultiplierText(multiplier),
                                        Modifier.padding(top = 3.dp),
                                        color = if (multiplier != null && multiplier.signum() != 0) accent else Color(0xFF79777E),
                                        fontSize = 28.sp,
                                        fontWeight = FontWeight.Bold,
                                        lineHeight = 36.sp
                                    )
                                }
                            }
                        }
                    }

                    when {
                        // The hint follows roughly the same priority as the status text, so the
                        // advice matches the headline.
                        enabled && !permitted -> {
                            Text(
                                if (permissionSettings) "Разреши Азимуту доступ к геопозиции в настройках приложения."
                                else "Разреши доступ к геопозиции, чтобы радар мог получить коэффициенты по твоей геопозиции.",
                                color = muted,
                                fontSize = 12.sp,
                                lineHeight = 18.sp
                            )
                            // With permissionSettings the button opens the app's details page
                            // using an intent action string and a package URI built from the app's
                            // own package name; otherwise it just calls enable.
                            RadarAction(if (permissionSettings) "Открыть настройки приложения" else "Разрешить геопозицию", {
                                if (permissionSettings) {
                                    context.startActivity(
                                        Intent(
                                            "android.settings.APPLICATION_DETAILS_SETTINGS",
                                            Uri.parse("package:" + context.packageName)
                                        )
                                    )
                                } else {
                                    enable()
                                }
                            })
                        }
                        // This branch is reached only when permission is granted, because the
                        // branch before it catches missing permission.
                        enabled && !locationAvailable -> {
                            Text("Включи геопозицию в настройках телефона. Затем радар продолжит работу.", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
                            RadarAction("Открыть настройки геопозиции", {
                                // Opens the system location settings; the radar is expected to
                                // carry on once location becomes available.
                                context.startActivity(Intent("android.settings.LOCATION_SOURCE_SETTINGS"))
                            })
                        }
                        enabled && state.locating ->
                            Text("Ждём местоположение телефона.", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
                        enabled && state.failure == RadarFailure.LOCATION ->
                            Text("Телефон пока не передал местоположение. Попробуем снова автоматически.", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
                        enabled && state.failure == RadarFailure.NETWORK ->
                            Text("Продолжим автоматически, когда появится связь.", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
                        enabled && state.error != null ->
                            Text("Повторим запрос автоматически.", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
                        // When fresh data already exists, the hint says the earlier values stay on
                        // screen during the refresh.
                        enabled && state.loading ->
                            Text(
                                if (state.data != null && !state.stale(nowElapsed)) "Пока показываем предыдущие актуальные значения."
                                else "Геопозиция получена. Загружаем коэффициенты.",
                                color = muted,
                                fontSize = 12.sp,
                                lineHeight = 18.sp
                            )
                        enabled && state.data == null ->
                            Text("Повторим запрос автоматически.", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
                        enabled && !hasCoefficients ->
                            Text("По выбранным тарифам нет данных. Проверим снова автоматически.", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
                        !enabled ->
                            Text("Включи радар, чтобы получить коэффициенты.", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
                        else ->
                            Text("Москва · текущая геопозиция · автообновление", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
                    }
                    // The disclosure is shown when the radar is off, or when it is on without
                    // permission and the settings route is not in use. Once permission is granted
                    // it is hidden here, since the bottom of the list always shows it.
                    if (!(enabled && (permitted || permissionSettings))) {
                        Text("При включении радар передаёт Яндексу текущую геопозицию для получения коэффициентов.", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
                    }
                    // The on/off button is hidden only in the enabled, unpermitted, in-app request
                    // case, where the permission button is the sole action. Turning on calls
                    // showOverlay instead of enable when the floating window is wanted, and stop
                    // gives the off button its distinct colors.
                    if (!(enabled && !permitted && !permissionSettings)) {
                        RadarAction(
                            if (enabled) "Выключить радар" else "Включить радар",
                            if (enabled) disable else ({ if (overlayWanted) showOverlay() else enable() }),
                            stop = enabled
                        )
                    }
                }

                // Tariff choices made here feed both the grid above and the overlay preview below
                // through select.
                RadarCard {
                    RadarHeading("Настройки радара")
                    TextButton(
                        onClick = { tariffsOpen = !tariffsOpen },
                        contentPadding = PaddingValues(vertical = 10.dp)
                    ) {
                        // The arrow shows whether the list is open, and the count is the number of
                        // selected ids.
                        Text("${if (tariffsOpen) "▾" else "▸"} Выбрать тарифы · ${ids.size} выбрано", fontSize = 14.sp, lineHeight = 20.sp)
                    }
                    if (tariffsOpen) {
                        Text("Один выбор для экрана и плавающего окна", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
                        BoxWithConstraints {
                            // Uses the same narrow-width and font-scale test as the grid, but
                            // drops from two columns to one.
                            val columns = if (maxWidth < 290.dp || LocalDensity.current.fontScale > 1.2f) 1 else 2
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Every known tariff is listed in the order of the names map,
                                // whether it is selected or not.
                                RadarParserV1.names.forEach { (key, name) ->
                                    // The last selected tariff cannot be turned off
                                    val locked = key in selected && selected.size == 1
                                    // The whole row is the toggleable target, so a tap anywhere
                                    // flips the tariff. select receives a new set with the key
                                    // added or removed, and a locked row is disabled so the last
                                    // tariff cannot be cleared here.
                                    Row(
                                        Modifier.width(gridCellWidth(this@BoxWithConstraints.maxWidth, columns))
                                            .heightIn(min = 44.dp)
                                            .toggleable(
                                                value = key in selected,
                                                enabled = !locked,
                                                role = Role.Checkbox,
                                                onValueChange = { select(if (it) selected + key else selected - key) }
                                            ),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // A null onCheckedChange makes the checkbox display-only,
                                        // which leaves clicks and accessibility to the row.
                                        Checkbox(
                                            checked = key in selected,
                                            onCheckedChange = null,
                                            modifier = Modifier.size(32.dp),
                                            enabled = !locked
                                        )
                                        Text(name, Modifier.weight(1f).padding(start = 6.dp), fontSize = 14.sp, lineHeight = 20.sp)
                                    }
                                }
                            }
                        }
                        // This note shows only while exactly one tariff remains, the case where
                        // that row is locked.
                        if (selected.size == 1) Text("Нужно оставить хотя бы один тариф", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
                    }
                }

                RadarCard {
                    RadarHeading("Плавающее окно")
                    HintTarget(ContextHint.OVERLAY) {
                        // Toggling always records the preference through wantOverlay, but shows or
                        // hides the window only while the radar is on. When the radar is off, the
                        // preference is applied later by the on button through showOverlay.
                        Row(
                            Modifier.fillMaxWidth()
                                .heightIn(min = 44.dp)
                                .toggleable(
                                    value = overlayWanted,
                                    role = Role.Checkbox,
                                    onValueChange = {
                                        wantOverlay(it)
                                        if (enabled) {
                                            if (it) showOverlay() else hideOverlay()
                                        }
                                    }
                                ),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(
                                checked = overlayWanted,
                                onCheckedChange = null,
                                modifier = Modifier.size(24.dp)
                            )
                            Text("Показывать поверх приложений", Modifier.weight(1f).padding(start = 10.dp), fontSize = 14.sp, lineHeight = 20.sp)
                        }
                    }
                    // A missing overlay permission outranks an overlay error, so only one warning
                    // and one retry button appear at once; both retry through showOverlay.
                    if (enabled && !drawOverlayGranted) {
                        Text("Нет разрешения на показ поверх приложений. В Азимуте радар работает.", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
                        RadarAction("Разрешить показ", showOverlay)
                    } else if (overlayError != null) {
                        Text("Не удалось показать окно. Проверь разрешение в настройках Android.", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
                        RadarAction("Попробовать включить окно", showOverlay)
                    }
                    // When the window is not showing, the preview is labelled as a sample.
                    if (!overlay) {
                        Text("Пример оформления · окно выключено", Modifier.padding(top = 10.dp), color = muted, fontSize = 12.sp, lineHeight = 18.sp)
                    }
                    Box(
                        Modifier.fillMaxWidth()
                            .padding(top = 14.dp, bottom = 10.dp)
                            .background(Color(0xFF24212B), RoundedCornerShape(18.dp))
                            .padding(horizontal = 16.dp, vertical = 20.dp)
                    ) {
                        // While the window is showing, the preview renders the real overlay text,
                        // swapping in an empty RadarViewState when permission or location is
                        // missing. Otherwise it shows one sample line per selected id with a fixed
                        // multiplier.
                        Text(
                            if (overlay) radarOverlayText(if (permitted && locationAvailable) state else RadarViewState(), selected, nowElapsed)
                            else radarSelectedIds(selected).joinToString("\n") { "${radarOverlayLabels.getValue(it)} 1,5×" },
                            Modifier.background(Color.Black.copy(alpha = (100 - appearance.backgroundTransparency) / 100f), RoundedCornerShape(7.dp))
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            color = Color(appearance.textColor),
                            fontSize = appearance.sizeSp.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = (appearance.sizeSp * 1.25f).sp
                        )
                    }
                    Text("Перетаскивай окно. Нажми, чтобы открыть радар.", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
                    // The size slider spans 12 to 40 with 27 steps, which makes 28 intervals of
                    // exactly 1sp. roundToInt turns each slider float into a whole size before the
                    // copy is saved.
                    RadarSetting("Размер текста", appearance.sizeSp.toString(), appearance.sizeSp.toFloat(), 12f..40f, "Размер оверлея", 27) { saveAppearance(appearance.copy(sizeSp = it.roundToInt())) }
                    HorizontalDivider(color = Color(0xFF29282F))
                    // The transparency slider spans 0 to 100 with 19 steps, which makes 20
                    // intervals of 5 percent, so it lands on 0, 5, 10 and so on up to 100.
                    RadarSetting("Прозрачность фона", "${appearance.backgroundTransparency}%", appearance.backgroundTransparency.toFloat(), 0f..100f, "Прозрачность фона", 19) { saveAppearance(appearance.copy(backgroundTransparency = it.roundToInt())) }
                    HorizontalDivider(color = Color(0xFF29282F))
                    Text("Цвет текста и чисел", Modifier.padding(vertical = 16.dp), fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
                    // The picker gets the current color as an Int and saves whatever it returns
                    // into a copy of appearance.
                    RadarColorPicker(appearance.textColor) { saveAppearance(appearance.copy(textColor = it)) }
                    Text(
                        if (overlay)
                            "С окном радар работает и после выхода из Азимута."
                        else
                            "Пока окно не включено, радар работает только на этой странице.",
                        color = muted, fontSize = 12.sp, lineHeight = 18.sp
                    )
                }

                // This disclosure sits outside the cards and is shown in every state.
                Text("При включении радар передаёт Яндексу текущую геопозицию для получения коэффициентов.", Modifier.padding(horizontal = 4.dp), color = muted, fontSize = 12.sp, lineHeight = 18.sp)
            }
        }
    }
}

/**
 * Gives each section the same full-width card background, rounded corners and inner padding, and
 * runs the content in a Column scope.
 */
@Composable private fun RadarCard(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().background(cardColor, RoundedCornerShape(26.dp)).padding(18.dp), content = content)
}

/**
 * Section title with fixed size and weight, plus bottom spacing before the card's content.
 */
@Composable private fun RadarHeading(title: String) {
    Text(title, Modifier.padding(bottom = 16.dp), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp)
}

/**
 * Full-width button with a minimum height of 50dp. stop switches it from the accent colors to a
 * separate fixed pair of colors, and active is passed on as the button's enabled flag.
 */
@Composable
private fun RadarAction(label: String, action: () -> Unit, stop: Boolean = false, active: Boolean = true) {
    Button(
        onClick = action,
        Modifier.fillMaxWidth().padding(top = 16.dp).heightIn(min = 50.dp),
        enabled = active,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (stop) Color(0xFF302027) else accent,
            contentColor = if (stop) Color(0xFFFF9CA3) else background
        ),
        contentPadding = PaddingValues(14.dp)
    ) {
        Text(label, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 22.sp)
    }
}

/**
 * Labelled slider: a row with the label on the left and the formatted value on the right, then a
 * Slider whose accessibility description defaults to the label. It draws its own white circular
 * thumb and two-layer track, and steps and range go straight to the Slider.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RadarSetting(
    label: String,
    display: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    description: String = label,
    steps: Int = 0,
    change: (Float) -> Unit
) {
    Column(Modifier.padding(vertical = 16.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(label, fontSize = 14.sp, lineHeight = 20.sp)
            Text(display, fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
        }
        // Every value change goes straight to change, so callers must store the new value and pass
        // it back in for the thumb to move.
        Slider(
            value = value,
            onValueChange = change,
            modifier = Modifier.fillMaxWidth().height(32.dp).semantics { contentDescription = description },
            steps = steps,
            thumb = {
                Box(Modifier.size(20.dp).background(Color.White, CircleShape))
            },
            track = { state ->
                val position = (
                    (state.value - range.start) / (range.endInclusive - range.start)
                    ).coerceIn(0f, 1f)
                Box(Modifier.fillMaxWidth().height(4.dp).background(Color(0xFF68666E), RoundedCornerShape(2.dp))) {
                    // The filled part of the track is the value's fraction of the range, clamped
                    // to 0..1: a size of 26 on 12..40 gives (26 - 12) / 28 = 0.5, so half the
                    // track is filled.
                    Box(Modifier.fillMaxWidth(position).height(4.dp).background(accent, RoundedCornerShape(2.dp)))
                }
            },
            valueRange = range
        )
    }
}
