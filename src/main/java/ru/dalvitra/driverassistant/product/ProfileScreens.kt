/*
 * Jetpack Compose screens for a driver's profile and vehicle cost settings, drawn from a
 * ProductSnapshot whose config must already exist. ProfileScreen combines the snapshot with the
 * current pilot session. It keeps three saveable flags that either swap in the app settings screen
 * or open the about and logout dialogs, and it passes every other destination back through its
 * lambda parameters. VehicleScreen compares the running shift's config with the saved config, so
 * values that take effect only from the next shift appear as pending notes. Small private rows,
 * sections, dividers and links give both screens the same card styling.
 */
package ru.dalvitra.driverassistant.product

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.dalvitra.driverassistant.R

// Header row with an optional back button, a title and an optional profile button.
@Composable
fun ScreenHeader(
    title: String,
    back: (() -> Unit)? = null,
    profile: (() -> Unit)? = null,
    titleSize: Int? = null,
    backInset: Int = 10,
    backWidth: Int = 48
) {
    // Without a back button the row gets a 16dp start inset. With one, backInset (default 10dp) is
    // used instead, so the 48dp-high touch target sits closer to the screen edge.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .padding(horizontal = if (back == null) 16.dp else backInset.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (back != null) {
            // backWidth sets only the touch width of the back button; the height stays fixed at
            // 48dp.
            IconButton(back, Modifier.width(backWidth.dp).height(48.dp)) {
                BackIcon()
            }
            Spacer(Modifier.width(2.dp))
        }
        // weight(1f) makes the title take all the width that is left, which pushes any profile
        // button to the end. An explicit titleSize wins. Otherwise a screen without a back button
        // gets 24sp bold with a 29sp line height, and one with a back button gets 18sp semibold
        // with 24sp.
        Text(
            title,
            Modifier.weight(1f),
            fontSize = (titleSize?.sp ?: if (back == null) 24.sp else 18.sp),
            fontWeight = if (back == null) FontWeight.Bold else FontWeight.SemiBold,
            lineHeight = if (back == null) 29.sp else 24.sp
        )
        // The profile button is composed only when a handler is passed.
        if (profile != null) IconButton(profile) {
            ProfileIcon()
        }
    }
}

/**
 * Summary card for the vehicle. When open is null, the modifier chain skips clickable, so the card
 * is neither clickable nor announced as such. With a handler, the whole padded card becomes the
 * click target. A blank vehicleName falls back to a default label. Any rent above zero marks the
 * car as rented ("Аренда"); otherwise it is marked as own ("Собственный").
 */
@Composable fun VehicleEntry(config: DriverConfig, open: (()->Unit)? = null) = Row(Modifier.fillMaxWidth().background(cardColor,RoundedCornerShape(28.dp)).let{ if(open==null) it else it.clickable(onClick=open)}.padding(20.dp),horizontalArrangement=Arrangement.spacedBy(16.dp),verticalAlignment=Alignment.CenterVertically){ Box(Modifier.size(48.dp).background(Color(0xFF2C2538),CircleShape),contentAlignment=Alignment.Center){Icon(painterResource(R.drawable.az_profile_car),null,Modifier.size(24.dp),tint=accent)}; Column(Modifier.weight(1f),verticalArrangement=Arrangement.spacedBy(3.dp)){Text(config.vehicleName.ifBlank{"Мой автомобиль"},fontSize=16.sp,fontWeight=FontWeight.SemiBold);Text("${config.energyType()} · ${if(config.rent>0) "Аренда" else "Собственный"}",color=muted,fontSize=14.sp,lineHeight=20.sp)} }

/**
 * Most destinations go back to the caller through lambdas; only the app settings sub-screen is
 * switched in place. busy is used only by being forwarded to AppSettingsScreen.
 */
@Composable fun ProfileScreen(state: ProductSnapshot, modifier: Modifier = Modifier, back: () -> Unit, car: () -> Unit, tools: () -> Unit, updater: () -> Unit, categories: () -> Unit = {}, permissions: () -> Unit = {}, notifications: () -> Unit = {}, openActive: () -> Unit = {}, busy: Boolean = false) {
    // requireNotNull throws IllegalArgumentException when the snapshot has no config, so this
    // screen may be shown only once a config exists.
    val config = requireNotNull(state.config); val session = LocalPilotSession.current
    // All three flags use rememberSaveable, so an open dialog or the settings sub-screen survives
    // configuration changes such as rotation.
    var logout by rememberSaveable { mutableStateOf(false) }
    var about by rememberSaveable { mutableStateOf(false) }
    var appSettings by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    // While the settings flag is set, AppSettingsScreen replaces the whole profile and the
    // function returns early, so none of the dialogs below are composed. Its first argument is
    // true when any shift has no end time, that is, a shift is still running. Its close callback
    // clears the flag, which brings the profile back.
    if (appSettings) { AppSettingsScreen(state.shifts.any { it.endedAt == null }, busy, modifier, { appSettings = false }, tools, { clearAppData(context) }); return }
    Column(modifier) {
        // The header is built inline instead of through ScreenHeader. It uses the same 10dp inset
        // and 18sp semibold title that ScreenHeader picks when a back button is present, and it
        // has no profile button.
        Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) { IconButton(back, Modifier.size(48.dp)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }; Spacer(Modifier.width(2.dp)); Text("Профиль", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp) }
        // Only this middle column scrolls. The header stays fixed because this column takes the
        // remaining height through weight(1f).
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 8.dp)) {
            Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The phone is masked down to its last two characters, so a session phone ending
                // in 45 shows "+7 ••• ••• •• 45". A blank phone shows a test-profile label
                // instead. The line above it depends only on session.connected.
                Box(Modifier.size(72.dp).background(Color(0xFF1D1726), CircleShape), contentAlignment = Alignment.Center) { Icon(painterResource(R.drawable.az_profile_user), null, Modifier.size(32.dp), tint = accent) }; Spacer(Modifier.height(12.dp)); Text("Твой профиль", fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp); Spacer(Modifier.height(8.dp)); Text(if (session.connected) "Режим парка · тестовые данные" else "Без подключения к парку", color = muted, fontSize = 14.sp, lineHeight = 20.sp, textAlign = TextAlign.Center); Spacer(Modifier.height(8.dp)); Text(if (session.phone.isBlank()) "Тестовый профиль" else "+7 ••• ••• •• ${session.phone.takeLast(2)}", color = muted, fontSize = 14.sp, lineHeight = 20.sp)
            }
            AccountSyncCard()
            // The entire row is one control with Role.Button. clip comes before clickable, so the
            // ripple follows the 28dp rounded corners. The subtitle uses the same rent-above-zero
            // test as VehicleEntry to choose between rented and own vehicle.
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)).background(cardColor).clickable(role = Role.Button, onClick = car).padding(horizontal = 16.dp, vertical = 20.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) { Box(Modifier.size(48.dp).background(Color(0xFF2C2538), CircleShape), contentAlignment = Alignment.Center) { Icon(painterResource(R.drawable.az_profile_car), null, Modifier.size(24.dp), tint = accent) }; Column(Modifier.weight(1f)) { Text("Автомобиль и расходы", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp); Spacer(Modifier.height(3.dp)); Text("${config.energyType()}${if (config.rent > 0) " · Аренда" else " · Собственный автомобиль"}", color = muted, fontSize = 12.sp, lineHeight = 18.sp) }; ProfileChevron() }; Spacer(Modifier.height(16.dp))
            // Of these settings, only the time zone row reads the config. The id "Europe/Moscow"
            // gets a friendly label, and any other zone id is shown as is. Currency and week start
            // are fixed texts. The net income row reflects only whether the session is connected.
            Column(Modifier.fillMaxWidth().background(cardColor, RoundedCornerShape(28.dp)).padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 8.dp)) { Text("Настройки учёта", fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp); Spacer(Modifier.height(10.dp)); ProfileSetting("Валюта", "Российский рубль ₽"); ProfileDivider(); ProfileSetting("Часовой пояс", if (config.zone == "Europe/Moscow") "Москва · UTC+3" else config.zone); ProfileDivider(); ProfileSetting("Начало недели", "Понедельник"); ProfileDivider(); ProfileSetting("Доход на руки", if (session.connected) "Получаем автоматически" else "Вводишь в конце смены") }
            // The settings link sets the local flag instead of calling out, which triggers the
            // early return above on the next recomposition. Each divider is wrapped in a padded
            // Box so that it stops 16dp short of the card edges.
            Spacer(Modifier.height(16.dp)); Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)).background(cardColor)) { ProfileLink("Категории расходов", "Создать, переименовать, скрыть", R.drawable.az_profile_tags, categories); Box(Modifier.padding(horizontal = 16.dp)) { ProfileDivider() }; ProfileLink("Разрешения приложения", "Уведомления, геопозиция, оверлей", R.drawable.az_profile_settings, permissions); Box(Modifier.padding(horizontal = 16.dp)) { ProfileDivider() }; ProfileLink("Настройки приложения", "Масштаб, данные, меню разработчика", R.drawable.az_profile_settings, { appSettings = true }); Box(Modifier.padding(horizontal = 16.dp)) { ProfileDivider() }; ProfileLink("Обновление приложения", "Установлена версия 0.40.0", R.drawable.az_design_refresh_cw, updater) }
            // This only opens the confirmation dialog. What actually happens is decided by the
            // dialog handler at the end of the function.
            Spacer(Modifier.height(16.dp)); Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color.White).clickable(role = Role.Button, onClick = { logout = true }).heightIn(min = 64.dp).padding(horizontal = 16.dp, vertical = 18.dp), contentAlignment = Alignment.Center) { Text("Выйти из аккаунта", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = cardColor, textAlign = TextAlign.Center, lineHeight = 24.sp) }
            // The account deletion asks for consent in PilotGate's dialog; it needs the signed-in session.
            TextButton(session.deleteAccount, Modifier.fillMaxWidth(), enabled = session.verified, content = ComposableSingletonsProfileScreens.deleteAccountButtonLabel)
            // The small name text opens the about dialog. The semantics label gives it an
            // accessible name for that action, because the visible text alone does not say what
            // tapping it does.
            Box(Modifier.fillMaxWidth().semantics { contentDescription = "О приложении" }.clickable(role = Role.Button, onClick = { about = true }).padding(vertical = 16.dp), contentAlignment = Alignment.Center) { Text("Азимут", color = muted, fontSize = 12.sp, lineHeight = 18.sp) }
        }
    }
    // Both links inside the dialog close it before navigating. The count shown is the number of
    // notices with read == false; for example, three unread out of five shows "Уведомления (3)".
    if (about) AppAlertDialog({ about = false }, confirmButton = { TextButton({ about = false }) { Text("Понятно") } }, title = { Text("Об установленной версии") }, text = { Column { TextButton({ about = false; updater() }) { Text("Моя версия 0.40.0") }; TextButton({ about = false; notifications() }) { Text("Уведомления (${state.notices.count { !it.read }})") } } })
    // The active-shift check is recomputed while the dialog is composed. Confirming closes the
    // dialog, then either sends the driver to the running shift through openActive or calls
    // session.logout(). So logout is never called while some shift has no end time.
    if (logout) { val currentShiftActive = state.shifts.any { it.endedAt == null }; LogoutDialog(currentShiftActive, { logout = false }) { logout = false; if (currentShiftActive) openActive() else session.logout() } }
}

/**
 * Label and value share the free width 0.85 to 1.15, so the value gets the larger part and wraps
 * right-aligned when it is long.
 */
@Composable private fun ProfileSetting(label: String, value: String) = Row(Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { Text(label, color = muted, fontSize = 12.sp, lineHeight = 18.sp, modifier = Modifier.weight(0.85f)); Text(value, fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp, textAlign = TextAlign.End, modifier = Modifier.weight(1.15f)) }
/**
 * A 1dp full-width line placed between settings rows and between link rows.
 */
@Composable private fun ProfileDivider() = Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF2C3238)))

@Composable private fun ProfileChevron() = Icon(painterResource(R.drawable.az_profile_chevron), "Перейти", Modifier.size(20.dp), tint = muted)

/**
 * The semantics label joins the two texts as "title. description", so a screen reader announces
 * the whole row as one clickable item with both parts.
 */
@Composable private fun ProfileLink(title: String, description: String, icon: Int, open: () -> Unit) { Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).clickable(role = Role.Button, onClick = open).semantics { contentDescription = "$title. $description" }.heightIn(min = 56.dp).padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) { Column(Modifier.weight(1f)) { Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp); Spacer(Modifier.height(4.dp)); Text(description, color = muted, fontSize = 12.sp, lineHeight = 18.sp) }; ProfileChevron() } }

/**
 * Bottom navigation tab. active drives both the accent tint and the semantics selected state. The
 * minimum width of 64dp and the full bar height keep the touch target usable for short labels, and
 * maxLines = 1 stops long labels from growing the tab.
 */
@Composable internal fun ProductTab(label: String, icon: ImageVector, active: Boolean, click: () -> Unit) { val color = if (active) accent else muted; Column(Modifier.widthIn(min = 64.dp).fillMaxHeight().clip(RoundedCornerShape(16.dp)).clickable(role = Role.Tab, onClick = click).semantics { contentDescription = "$label. Раздел"; selected = active; role = Role.Tab }.padding(horizontal = 4.dp, vertical = 8.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { Icon(icon, null, Modifier.size(24.dp), tint = color); Text(label, color = color, fontSize = 10.sp, lineHeight = 12.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1) } }

// Vehicle screen: vehicle parameters, regular expenses and maintenance sections of a driver's profile.
@Composable
fun VehicleScreen(
    state: ProductSnapshot,
    modifier: Modifier,
    back: () -> Unit,
    edit: () -> Unit,
    service: (() -> Unit)? = null,
) {
    // c is the saved config, the one that shifts started later will use.
    val c = requireNotNull(state.config)
    // A shift without an end time counts as the running one. If several match, firstOrNull takes
    // the first in list order.
    val active = state.shifts.firstOrNull { it.endedAt == null }
    // A single timestamp is used for the price, insurance and schedule lookups below, so they are
    // all evaluated at the same instant.
    val now = System.currentTimeMillis()
    // prices use the running shift's own config when there is one, so they show what that shift is
    // charged; nextPrices always use the saved config. When no shift is active, both are computed
    // from c.
    val prices = state.pricesAt(now, active?.config ?: c)
    val nextPrices = state.pricesAt(now, c)
    // Insurance is resolved from the saved config at now; its amount and period choose the label
    // further down.
    val insurance = InsuranceLedger.setting(c, now)
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ScreenHeader("Автомобиль и расходы", back)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // No open handler is passed, so the vehicle card here is not clickable.
            VehicleEntry(c)
            VehicleSection("Параметры автомобиля") {
                // The parameters block receives the running shift's config when one exists, while
                // c is passed separately for the time zone.
                VehicleScreenContent(state, active?.config ?: c, prices, active, nextPrices, c)
            }

            VehicleSection("Регулярные расходы") {
                // The displayed rent comes from the running shift's config and falls back to the
                // saved one. For example, with rent 2000 in the shift config and 2500 saved, the
                // row shows money(2000) per day, and a pending note announces money(2500) from the
                // next shift.
                val effectiveRent = active?.config?.rent ?: c.rent
                VehicleRow("Аренда", if (effectiveRent == 0L) "Не применяется" else "${money(effectiveRent)}/сутки", false)
                if (active != null && c.rent != effectiveRent) VehiclePending("Со следующей смены — ${money(c.rent)}/сутки")
                // The order of the checks matters. A zero amount counts as included in rent only
                // when the config flag is set and rent is positive; any other zero means insurance
                // is not counted. A nonzero amount is shown per month when period is "monthly" and
                // per day for any other period value.
                VehicleRow("Страховка", when {
                    insurance.amount == 0L && c.insuranceIncludedInRent && c.rent>0L -> "Включена в аренду"
                    insurance.amount == 0L -> "Не учитывается"
                    else -> "${money(insurance.amount)}${if (insurance.period == "monthly") "/месяц" else "/сутки"}"
                })
                // Only the first schedule entry, in list order, whose effectiveAt is later than
                // now is shown as pending.
                c.insuranceSchedule.firstOrNull { it.effectiveAt > now }?.let {
                    VehiclePending("С ${date(it.effectiveAt, c.zone)} — ${money(it.amount)}")
                }
            }

            VehicleSection("Техническое обслуживание", bottom = 16.dp) {
                // A zero maintenance price collapses the section to a single row. It reads
                // "included in rent" when the config flag is set and rent is positive, and "not
                // counted" otherwise. The mileage rows and the record button appear only for a
                // nonzero price.
                if (c.maintenancePrice == 0L) {
                    VehicleRow("ТО", if (c.maintenanceIncludedInRent && c.rent>0L) "Включено в аренду" else "Не учитывается", false)
                } else {
                    VehicleRow("Плановая стоимость", money(c.maintenancePrice), false)
                    VehicleRow("Интервал", vehicleKm(c.maintenanceIntervalKm))
                    VehicleRow("Последнее ТО", state.lastServiceOdometer()?.let(::vehicleKm) ?: "Не указано")
                    // The next service is the last service odometer plus the interval. For
                    // example, a last service at 120000 with a 15000 interval shows "135 000 км".
                    // Both rows fall back to "Не указано" when no service odometer is known.
                    VehicleRow("Следующее ТО", state.lastServiceOdometer()?.let { vehicleKm(it + c.maintenanceIntervalKm) } ?: "Не указано")
                    // When the remaining distance is null, no hint is shown. A positive value
                    // gives the distance left, zero says service is due, and a negative value is
                    // negated first, so -500 reads as overdue by "500 км".
                    state.kilometersUntilMaintenance()?.let { left ->
                        Text(
                            text = when {
                                left > 0 -> "До следующего ТО — ${vehicleKm(left)} по последнему известному пробегу."
                                left == 0L -> "Пора пройти ТО."
                                else -> "ТО просрочено на ${vehicleKm(-left)}."
                            },
                            modifier = Modifier.padding(bottom = 12.dp),
                            color = muted,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                    }
                    // The maintenance notice sends the driver here to mark the service done.
                    if (service != null) TextButton(service, content = ComposableSingletonsMaintenanceServiceDialogKt.recordServiceLabel)
                }
            }
            Text("Здесь — параметры расчёта. Заправки, выполненное ТО и другие траты добавляй через расходы смены.", modifier = Modifier.padding(top = 16.dp), color = muted, fontSize = 12.sp, lineHeight = 18.sp)
            Spacer(Modifier.height(16.dp)); AzimuthButton("Изменить параметры", edit, Modifier.fillMaxWidth())
            Text("Изменение настроек не переписывает прошлые смены.", modifier = Modifier.padding(top = 16.dp), color = muted, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
}

/**
 * The Long is read as hundredths. movePointLeft(2) places the decimal point, stripTrailingZeros
 * drops padding, toPlainString prevents exponent output such as 1E+3 for 1000.00, and the dot
 * becomes a comma. For example, 750 gives "7,5", 800 gives "8" and 1234 gives "12,34".
 */
private fun vehicleQuantity(value: Long): String =
    BigDecimal.valueOf(value).movePointLeft(2).stripTrailingZeros().toPlainString().replace('.', ',')

/**
 * Locale.US makes the grouping character a comma, which is then replaced by a space, so 1234567
 * becomes "1 234 567 км". A negative value keeps its minus sign.
 */
private fun vehicleKm(value: Long): String =
    "${String.format(Locale.US, "%,d", value).replace(',', ' ')} км"

/**
 * current is the config whose parameters are shown, and c is used only for the time zone of the
 * date caption.
 */
@Composable
private fun ColumnScope.VehicleScreenContent(
    state: ProductSnapshot,
    current: DriverConfig,
    prices: EnergyPrices,
    active: Shift?,
    nextPrices: EnergyPrices,
    c: DriverConfig,
) {
    VehicleRow("Последний пробег", vehicleKm(state.knownOdometer()), divider = false)
    // This is the latest finished shift that has an end odometer, chosen by end time. The filter
    // keeps only shifts with endedAt set, so the !! cannot throw.
    val lastSaved = state.shifts.filter { it.endedAt != null && it.endOdometer != null }.maxByOrNull { it.endedAt!! }
    // The end time is shown in the saved config's zone as day, Russian month name and year.
    // Without such a shift, a generic caption is used.
    Text(lastSaved?.endedAt?.let {
        "По сохранённой смене · ${Instant.ofEpochMilli(it).atZone(ZoneId.of(c.zone)).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("ru")))}"
    } ?: "По сохранённым показаниям одометра", fontSize = 12.sp, lineHeight = 18.sp, color = muted, modifier = Modifier.padding(bottom = 12.dp))

    // Prices are compared by value, ignoring BigDecimal scale
    if (current.energyType() != "Электромобиль") {
        // The fuel block is shown for every energy type except "Электромобиль". A config with a
        // positive electricityPer100 can therefore show both blocks.
        VehicleRow("Топливо", current.fuelKind ?: "Не указан", divider = false)
        VehicleRow("Средний расход", "${vehicleQuantity(current.fuelPer100)} л/100 км")
        VehicleRow("Цена для расчёта", "${money(prices.fuel)}/л")
        // A pending note needs a running shift; without one, both price sets come from the same
        // config.
        if (active != null && nextPrices.fuel.compareTo(prices.fuel) != 0) VehiclePending("Со следующей смены — ${money(nextPrices.fuel)}/л")
    }
    // The electricity block depends only on a positive consumption, not on the energy type check
    // above.
    if (current.electricityPer100 > 0) {
        VehicleRow("Расход энергии", "${vehicleQuantity(current.electricityPer100)} кВт⋅ч/100 км")
        VehicleRow("Цена для расчёта", "${money(prices.electricity)}/кВт⋅ч")
        if (active != null && nextPrices.electricity.compareTo(prices.electricity) != 0) VehiclePending("Со следующей смены — ${money(nextPrices.electricity)}/кВт⋅ч")
    }

}

/**
 * Rounded card with a 16dp gap above it. The bottom padding is a parameter, so the maintenance
 * section can use 16dp instead of the default 8dp.
 */
@Composable private fun VehicleSection(title: String, bottom: Dp = 8.dp, content: @Composable ColumnScope.() -> Unit) = Column(Modifier.padding(top = 16.dp).fillMaxWidth().background(cardColor, RoundedCornerShape(28.dp)).padding(16.dp, 20.dp, 16.dp, bottom)) {
    Text(title, fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold); Spacer(Modifier.height(8.dp)); content()
}

/**
 * FlowRow lets the value wrap below the label on narrow widths, and SpaceBetween pushes the two to
 * opposite ends when they fit on one line. divider is turned off for the first row of each group,
 * so no line sits directly under a section title.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun VehicleRow(label: String, value: String, divider: Boolean = true) {
    if (divider) HorizontalDivider(color = Color(0xFF29282F))
    FlowRow(Modifier.fillMaxWidth().padding(vertical = 14.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalArrangement = Arrangement.spacedBy(6.dp)) { Text(label, color = muted, fontSize = 14.sp, lineHeight = 20.sp, modifier = Modifier.padding(end = 16.dp)); Text(value, fontWeight = FontWeight.Medium, fontSize = 14.sp, lineHeight = 20.sp) }
}

/**
 * Highlighted note for a value that is saved but not yet in effect. Its second line always says
 * that the new parameters are saved.
 */
@Composable
private fun VehiclePending(text: String) {
    Column(Modifier.padding(bottom = 12.dp).fillMaxWidth().background(Color(0xFF241A30), RoundedCornerShape(16.dp)).padding(horizontal = 14.dp, vertical = 12.dp)) { Text(text, color = accent, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, lineHeight = 20.sp); Text("Новые параметры сохранены", color = accent, fontSize = 13.sp, lineHeight = 20.sp) }
}

/**
 * Full-width DesignField that is disabled whenever busy is true.
 */
@Composable
fun ConfigTextField(label: String, value: String, busy: Boolean, change: (String) -> Unit) {
    DesignField(label = label, value = value, change = change, modifier = Modifier.fillMaxWidth(), enabled = !busy)
}

// Logout confirmation. While a shift is still active the dialog asks to finish it first
// and swaps the roles of the two buttons.
@Composable
fun LogoutDialog(
    active: Boolean,
    dismiss: () -> Unit,
    confirm: () -> Unit
) = AppDialog(
    dismiss,
    properties = DialogProperties(usePlatformDefaultWidth = false)
) {
    // With the platform default width turned off, the outer padding leaves a 24dp margin around
    // the card, and the second padding sits inside the background. verticalScroll keeps the text
    // and buttons reachable on short screens.
    Column(
        Modifier
            .fillMaxWidth()
            .testTag("capture-form")
            .padding(24.dp)
            .background(Color(0xFF211D27), RoundedCornerShape(28.dp))
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
    ) {
        Text(
            if (active) "Смена ещё не завершена" else "Выйти из аккаунта?",
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 30.sp
        )
        Text(
            if (active) {
                "Сначала заверши смену и сохрани её итог. После этого можно выйти из аккаунта."
            } else {
                "История сохранится на этом устройстве. Чтобы вернуться к ней, войди с тем же номером."
            },
            color = Color(0xFFB6B3BD),
            fontSize = 14.sp,
            lineHeight = 21.sp,
            modifier = Modifier.padding(top = 14.dp, bottom = 24.dp)
        )
        // The upper, accent-coloured button calls confirm when a shift is active, which the
        // profile screen turns into returning to the shift. When no shift is active, it only
        // dismisses the dialog.
        Button(
            onClick = if (active) confirm else dismiss,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = accent,
                contentColor = Color(0xFF170D21)
            ),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 14.dp)
        ) {
            Text(
                if (active) "Вернуться к смене" else "Остаться",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp
            )
        }
        Spacer(Modifier.height(10.dp))
        // The lower button takes the opposite handler: it dismisses the dialog while a shift is
        // active and confirms logout otherwise. Its colours are chosen separately for each case.
        Button(
            onClick = if (active) dismiss else confirm,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(if (active) 0xFF302A38 else 0xFF38262E),
                contentColor = if (active) Color.White else Color(0xFFFF9CA3)
            ),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 14.dp)
        ) {
            Text(
                if (active) "Отмена" else "Выйти",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp
            )
        }
    }
}
