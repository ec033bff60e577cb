/*
 * Builds two Compose pieces for the profile area: a logout confirmation dialog whose wording
 * depends on whether a shift is active, and a settings screen. The settings screen copies the
 * profile config into local editable state and lets the user change the mileage unit, bonus, time
 * zone and daily goal. It hands these values to the save callback only when the primary action
 * fires. Lock-screen privacy is read from and written to the notification channel named by
 * Notifier.main directly, separately from that save.
 */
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
 * When active is true, every text mentions ending the current shift; otherwise the dialog reads as
 * a plain sign-out. onDismiss is bound both to the cancel button and to the dialog's own
 * dismissal.
 */
@Composable private fun LogoutDialog(active: Boolean, onDismiss: () -> Unit, onLogout: () -> Unit) = AppAlertDialog(onDismiss, confirmButton = { TextButton(onLogout) { Text(if (active) "Завершить смену и выйти" else "Выйти") } }, dismissButton = { TextButton(onDismiss) { Text("Отмена") } }, title = { Text(if (active) "Завершить смену и выйти?" else "Выйти из аккаунта?") }, text = { Text(if (active) "Текущая смена будет завершена автоматически." else "Продолжить работу без аккаунта можно будет через вход.") }, modifier = Modifier.semantics { contentDescription = "Подтверждение выхода" })
/**
 * save defaults to a no-op, so a caller that omits it gets a screen whose edits are never stored.
 */
@Composable private fun SettingsScreen(state: ProductSnapshot, back: () -> Unit, updater: () -> Unit, permissions: () -> Unit, save: (MileUnit, Long, String, Double?) -> Unit = { _, _, _, _ -> }) {
    // requireNotNull throws if the snapshot has no config, so this screen may only be shown once
    // config is present. The four fields are plain remember state seeded from config: they survive
    // recomposition but are reseeded if the composable leaves composition. A missing goal starts
    // as an empty string.
    val config = requireNotNull(state.config); var unit by remember { mutableStateOf(config.unit) }; var bonus by remember { mutableStateOf(kop(config.bonus)) }; var zone by remember { mutableStateOf(config.zone) }; var goal by remember { mutableStateOf(config.goal?.let { kop(it) } ?: "") }
    // The switch starts on only when the channel exists and its lock-screen visibility is private;
    // a missing channel reads as off. getNotificationChannel needs API 26 or later.
    val manager = LocalContext.current.getSystemService(NotificationManager::class.java); var privateMode by rememberSaveable { mutableStateOf(manager.getNotificationChannel(Notifier.main)?.lockscreenVisibility == Notification.VISIBILITY_PRIVATE) }
    Column(Modifier.fillMaxSize()) { TopBar("Настройки", back); Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Picking a radio button only changes the local unit; nothing reaches the profile until
        // the save action runs.
        Card { Text("Система mile for mile", fontWeight = FontWeight.Bold); MileUnit.entries.forEach { item -> Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(selected = unit == item, onClick = { unit = item }); Text(item.title) } } }
        ValueField("Бонус 1 ₽ за", "01, 05, 10, 25, 50", decimal = true) { bonus = it }
        ValueField("Часовой пояс", config.zone) { zone = it }
        ValueField("Норма/день из графика", "например 4200 ₽", decimal = true) { goal = it }
        // If bonus does not parse via ruDecimalKopecks, return@PrimaryAction leaves the lambda and
        // save is not called. The goal is optional: blank text gives null, and so does text that
        // fails to parse. For example, "4200" is passed as its parsed value converted to Double,
        // while "abc" is passed as null.
        PrimaryAction("Сохранить в локальный профиль", back) { save(unit, bonus.ruDecimalKopecks() ?: return@PrimaryAction, zone, goal.takeUnless { it.isBlank() }?.ruDecimalKopecks()?.toDouble()) }
        Card {
            Text("Уведомления", fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 10.dp))
            // weight(1f) gives the label the spare width so the switch sits at the row's end, and
            // the 48 dp minimum height keeps the row easy to tap. A toggle updates local state
            // first, then sets the visibility on the channel object returned by the manager. If no
            // channel exists, only the switch state changes.
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) { Text("Скрывать оповещения", modifier = Modifier.weight(1f)); Switch(privateMode, { privateMode = it; manager.getNotificationChannel(Notifier.main)?.lockscreenVisibility = if (it) Notification.VISIBILITY_PRIVATE else Notification.VISIBILITY_PUBLIC }, Modifier.semantics { contentDescription = "Скрывать оповещения на экране блокировки" }) }
        }
        Text("Ключи лиццензий: LocationRail MIT, MCP Kotlin SDK Apache-2.0, автомобили libgdx Apache-2.0, бренды auto-svg MIT. Другие SVG/PNG остаются собственностью правообладателей.", color = muted)
        // Opening permissions and checking for updates are both left to the caller's callbacks;
        // the delete action is given back.
        SecondaryAction("Открыть разрешения", permissions); SecondaryAction("Проверить обновления", updater); DangerAction("Удалить локальные данные", back) }
    } }

