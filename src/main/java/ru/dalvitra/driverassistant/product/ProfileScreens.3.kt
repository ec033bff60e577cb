package ru.dalvitra.driverassistant.product

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Card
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dalvitra.driverassistant.R

/**
 * Profile hub. It needs state.config to be set and shows either the profile list or, while
 * appSettings is true, the app settings screen in its place.
 */
@Composable fun ProfileScreen(state: ProductSnapshot, modifier: Modifier = Modifier, back: () -> Unit, car: () -> Unit, tools: () -> Unit, updater: () -> Unit, categories: () -> Unit = {}, permissions: () -> Unit = {}, notifications: () -> Unit = {}, openActive: () -> Unit = {}, busy: Boolean = false) {
    // requireNotNull throws IllegalArgumentException when state.config is null, so callers must
    // only show this screen after a config exists.
    val config = requireNotNull(state.config); val session = LocalPilotSession.current
    // These dialog and sub-screen flags use rememberSaveable, so an open dialog or sub-screen
    // survives rotation and process recreation.
    var logout by rememberSaveable { mutableStateOf(false) }
    var about by rememberSaveable { mutableStateOf(false) }
    var appSettings by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    // Early return: while the app settings screen is shown, nothing below is composed, including
    // the about and logout dialogs. A shift with a null endedAt counts as active.
    if (appSettings) { AppSettingsScreen(state.shifts.any { it.endedAt == null }, busy, modifier, { appSettings = false }, tools, { context.clearAppData() }); return }
    Column(modifier) {
        Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) { IconButton(back, Modifier.size(48.dp)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }; Spacer(Modifier.width(2.dp)); Text("Профиль", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp) }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 8.dp)) {
            Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Only the last two phone digits are shown, e.g. "+7 ••• ••• •• 42" for a number
                // ending in 42. A blank phone shows the test-profile label instead.
                Box(Modifier.size(72.dp).background(Color(0xFF1D1726), CircleShape), contentAlignment = Alignment.Center) { Icon(painterResource(R.drawable.az_profile_user), null, Modifier.size(32.dp), tint = accent) }; Spacer(Modifier.height(12.dp)); Text("Твой профиль", fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp); Spacer(Modifier.height(8.dp)); Text(if (session.connected) "Режим парка · тестовые данные" else "Без подключения к парку", color = muted, fontSize = 14.sp, lineHeight = 20.sp, textAlign = TextAlign.Center); Spacer(Modifier.height(8.dp)); Text(if (session.phone.isBlank()) "Тестовый профиль" else "+7 ••• ••• •• ${session.phone.takeLast(2)}", color = muted, fontSize = 14.sp, lineHeight = 20.sp)
            }
            AccountSyncCard()
            // Only a rent strictly above zero is labelled as a rental. Zero or a negative value is
            // labelled as an own car.
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)).background(cardColor).clickable(role = Role.Button, onClick = car).padding(horizontal = 16.dp, vertical = 20.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) { Box(Modifier.size(48.dp).background(Color(0xFF2C2538), CircleShape), contentAlignment = Alignment.Center) { Icon(painterResource(R.drawable.az_profile_car), null, Modifier.size(24.dp), tint = accent) }; Column(Modifier.weight(1f)) { Text("Автомобиль и расходы", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp); Spacer(Modifier.height(3.dp)); Text("${energyType(config)}${if (config.rent > 0) " · Аренда" else " · Собственный автомобиль"}", color = muted, fontSize = 12.sp, lineHeight = 18.sp) }; ProfileChevron() }; Spacer(Modifier.height(16.dp))
            // Only the exact ID "Europe/Moscow" gets a friendly label. Any other zone is shown as
            // its raw ID.
            Column(Modifier.fillMaxWidth().background(cardColor, RoundedCornerShape(28.dp)).padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 8.dp)) { Text("Настройки учёта", fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp); Spacer(Modifier.height(10.dp)); ProfileSetting("Валюта", "Российский рубль ₽"); ProfileDivider(); ProfileSetting("Часовой пояс", if (config.zone == "Europe/Moscow") "Москва · UTC+3" else config.zone); ProfileDivider(); ProfileSetting("Начало недели", "Понедельник"); ProfileDivider(); ProfileSetting("Доход на руки", if (session.connected) "Получаем автоматически" else "Вводишь в конце смены") }
            Spacer(Modifier.height(16.dp)); Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)).background(cardColor)) { ProfileLink("Категории расходов", "Создать, переименовать, скрыть", R.drawable.az_profile_tags, categories); Box(Modifier.padding(horizontal = 16.dp)) { ProfileDivider() }; ProfileLink("Разрешения приложения", "Уведомления, геопозиция, оверлей", R.drawable.az_profile_settings, permissions); Box(Modifier.padding(horizontal = 16.dp)) { ProfileDivider() }; ProfileLink("Настройки приложения", "Масштаб, данные, меню разработчика", R.drawable.az_profile_settings, { appSettings = true }); Box(Modifier.padding(horizontal = 16.dp)) { ProfileDivider() }; ProfileLink("Обновление приложения", "Установлена версия 0.40.0", R.drawable.az_design_refresh_cw, updater) }
            // The button is white, and its text uses cardColor so the label contrasts with the
            // white fill.
            Spacer(Modifier.height(16.dp)); Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color.White).clickable(role = Role.Button, onClick = { logout = true }).heightIn(min = 64.dp).padding(horizontal = 16.dp, vertical = 18.dp), contentAlignment = Alignment.Center) { Text("Выйти из аккаунта", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = cardColor, textAlign = TextAlign.Center, lineHeight = 24.sp) }
            // The spoken label "О приложении" names the action, while the visible text only shows
            // the app name.
            Box(Modifier.fillMaxWidth().semantics { contentDescription = "О приложении" }.clickable(role = Role.Button, onClick = { about = true }).padding(vertical = 16.dp), contentAlignment = Alignment.Center) { Text("Азимут", color = muted, fontSize = 12.sp, lineHeight = 18.sp) }
        }
    }
    // Each action closes the dialog before navigating, so it is not still open on return. The
    // badge counts only notices whose read flag is false.
    if (about) AppAlertDialog({ about = false }, confirmButton = { TextButton({ about = false }) { Text("Понятно") } }, title = { Text("Об установленной версии") }, text = { Column { TextButton({ about = false; updater() }) { Text("Моя версия 0.40.0") }; TextButton({ about = false; notifications() }) { Text("Уведомления (${state.notices.count { !it.read }})") } } })
    // The active-shift check is repeated when the dialog opens. With an active shift, confirming
    // calls openActive and never session.logout. Only without one does it log out.
    if (logout) { val currentShiftActive = state.shifts.any { it.endedAt == null }; LogoutDialog(currentShiftActive, { logout = false }) { logout = false; if (currentShiftActive) openActive() else session.logout() } }
}

/**
 * The 0.85 and 1.15 weights split the width left after the 8 dp gap into 42.5% for the label and
 * 57.5% for the value. The value is right-aligned.
 */
@Composable private fun ProfileSetting(label: String, value: String) = Row(Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { Text(label, color = muted, fontSize = 12.sp, lineHeight = 18.sp, modifier = Modifier.weight(0.85f)); Text(value, fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp, textAlign = TextAlign.End, modifier = Modifier.weight(1.15f)) }
@Composable private fun ProfileDivider() = Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF2C3238)))

@Composable private fun ProfileChevron() = Icon(painterResource(R.drawable.az_profile_chevron), "Перейти", Modifier.size(20.dp), tint = muted)

/**
 * The combined description reads as one announcement, e.g. "Категории расходов. Создать,
 * переименовать, скрыть".
 */
@Composable private fun ProfileLink(title: String, description: String, icon: Int, open: () -> Unit) { Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).clickable(role = Role.Button, onClick = open).semantics { contentDescription = "$title. $description" }.heightIn(min = 56.dp).padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) { Column(Modifier.weight(1f)) { Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp); Spacer(Modifier.height(4.dp)); Text(description, color = muted, fontSize = 12.sp, lineHeight = 18.sp) }; ProfileChevron() } }

/**
 * The active flag switches the title, body and confirm label together, so the three always
 * describe the same outcome.
 */
@Composable private fun LogoutDialog(active: Boolean, onDismiss: () -> Unit, onLogout: () -> Unit) = AppAlertDialog(onDismiss, confirmButton = { TextButton(onLogout) { Text(if (active) "Завершить смену и выйти" else "Выйти") } }, dismissButton = { TextButton(onDismiss) { Text("Отмена") } }, title = { Text(if (active) "Завершить смену и выйти?" else "Выйти из аккаунта?") }, text = { Text(if (active) "Текущая смена будет завершена автоматически." else "Продолжить работу без аккаунта можно будет через вход.") }, modifier = Modifier.semantics { contentDescription = "Подтверждение выхода" })
/**
 * Edits are held locally and are passed to save only when the primary action runs.
 */
@Composable private fun SettingsScreen(state: ProductSnapshot, back: () -> Unit, updater: () -> Unit, permissions: () -> Unit, save: (MileUnit, Long, String, Double?) -> Unit = { _, _, _, _ -> }) {
    // These fields use plain remember, so unsaved edits are lost on rotation, unlike privateMode
    // below. A null goal starts as an empty string.
    val config = requireNotNull(state.config); var unit by remember { mutableStateOf(config.unit) }; var bonus by remember { mutableStateOf(kop(config.bonus)) }; var zone by remember { mutableStateOf(config.zone) }; var goal by remember { mutableStateOf(config.goal?.let { kop(it) } ?: "") }
    // The switch starts from the channel's current lockscreen visibility. A missing channel reads
    // as false.
    val manager = LocalContext.current.getSystemService(NotificationManager::class.java); var privateMode by rememberSaveable { mutableStateOf(manager.getNotificationChannel(Notifier.main)?.lockscreenVisibility == Notification.VISIBILITY_PRIVATE) }
    Column(Modifier.fillMaxSize()) { TopBar("Настройки", back); Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Card { Text("Система mile for mile", fontWeight = FontWeight.Bold); MileUnit.entries.forEach { item -> Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(selected = unit == item, onClick = { unit = item }); Text(item.title) } } }
        ValueField("Бонус 1 ₽ за", "01, 05, 10, 25, 50", decimal = true) { bonus = it }
        ValueField("Часовой пояс", config.zone) { zone = it }
        ValueField("Норма/день из графика", "например 4200 ₽", decimal = true) { goal = it }
        // If bonus does not parse as kopecks, the early return skips save. A blank goal is passed
        // as null. Otherwise the goal's kopeck value is passed as a Double.
        PrimaryAction("Сохранить в локальный профиль", back) { save(unit, bonus.ruDecimalKopecks() ?: return@PrimaryAction, zone, goal.takeUnless { it.isBlank() }?.ruDecimalKopecks()?.toDouble()) }
        Card {
            Text("Уведомления", fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 10.dp))
            // The state flips even when getNotificationChannel returns null. In that case the safe
            // call writes nothing.
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) { Text("Скрывать оповещения", modifier = Modifier.weight(1f)); Switch(privateMode, { privateMode = it; manager.getNotificationChannel(Notifier.main)?.lockscreenVisibility = if (it) Notification.VISIBILITY_PRIVATE else Notification.VISIBILITY_PUBLIC }, Modifier.semantics { contentDescription = "Скрывать оповещения на экране блокировки" }) }
        }
        Text("Ключи лиццензий: LocationRail MIT, MCP Kotlin SDK Apache-2.0, автомобили libgdx Apache-2.0, бренды auto-svg MIT. Другие SVG/PNG остаются собственностью правообладателей.", color = muted)
        SecondaryAction("Открыть разрешения", permissions); SecondaryAction("Проверить обновления", updater); DangerAction("Удалить локальные данные", back) }
    } }

/**
 * Tab semantics expose the selected flag, so accessibility services announce which section is
 * current. maxLines = 1 keeps every label on a single row within the 64 dp minimum width.
 */
@Composable private fun ProductTab(label: String, icon: ImageVector, active: Boolean, click: () -> Unit) { val color = if (active) accent else muted; Column(Modifier.widthIn(min = 64.dp).fillMaxHeight().clip(RoundedCornerShape(16.dp)).clickable(role = Role.Tab, onClick = click).semantics { contentDescription = "$label. Раздел"; selected = active; role = Role.Tab }.padding(horizontal = 4.dp, vertical = 8.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { Icon(icon, null, Modifier.size(24.dp), tint = color); Text(label, color = color, fontSize = 10.sp, lineHeight = 12.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1) } }
