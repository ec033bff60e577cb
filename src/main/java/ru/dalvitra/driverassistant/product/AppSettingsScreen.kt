/*
 * Renders the app settings screen: interface-scale radio choices limited to a width-based cap, an
 * optional developer-menu button, and a two-step wipe of all app data. A scale choice is written
 * synchronously to shared preferences. The wipe button only opens a confirmation dialog, and
 * confirming runs the clearData callback. The saveable clearing flag then disables the choices,
 * the buttons, the header back action, the system back handler and dialog dismissal.
 * SettingsChoice draws each radio row, and clearAppData asks ActivityManager to wipe the app's
 * user data and reports whether that started.
 */
package ru.dalvitra.driverassistant.product

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows the interface scale choices, the developer menu while allowDeveloper, and the data wipe.
 * clearData must return true only when the wipe was started; false or an exception shows the error
 * text.
 */
@Composable
internal fun AppSettingsScreen(
    activeShift: Boolean,
    busy: Boolean,
    modifier: Modifier,
    back: () -> Unit,
    tools: () -> Unit,
    clearData: () -> Boolean,
    allowDeveloper: Boolean = true,
) {
    val context = LocalContext.current
    val scale = rememberInterfaceScale()
    val interfaceScaleLimit = LocalInterfaceScaleLimit.current
    // Shows a stored scale above the current cap at the cap. For example, a stored 150 with a
    // limit of 130 shows as 130, so no radio is selected unless 130 is itself an option.
    val visibleInterfaceScale = scale.coerceAtMost(interfaceScaleLimit)
    val session = LocalPilotSession.current
    var returnReady by rememberSaveable { mutableStateOf(false) }
    var clearConfirmation by rememberSaveable { mutableStateOf(false) }
    var clearing by rememberSaveable { mutableStateOf(false) }
    var monitoringError by rememberSaveable { mutableStateOf<String?>(null) }

    val developerOpen = false
    val closeSurface = {
        if (developerOpen) {
            returnReady = false
        } else {
            back()
        }
    }
    // The system back press is intercepted only while no wipe is running. During a wipe this
    // handler is disabled and does nothing.
    BackHandler(enabled = !clearing, onBack = closeSurface)

    Column(modifier = modifier) {
        // The header back action checks clearing itself, so it does nothing during a wipe.
        ScreenHeader(
            title = "Настройки приложения",
            back = { if (!clearing) closeSurface() },
        )
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Размер текста и интерфейса", fontSize = 20.sp)
            Text(
                "Текст, кнопки, поля и отступы меняются вместе. На этом экране — до ${interfaceScaleLimit}%.",
                color = muted,
                fontSize = 14.sp,
            )
            // selectableGroup groups the rows below as one radio set for accessibility.
            Column(Modifier.selectableGroup()) {
                // Options above the limit are hidden. Option 0 is shown with its own label rather
                // than as a percentage.
                interfaceScaleOptions
                    .filter { option -> option <= interfaceScaleLimit }
                    .forEach { option ->
                        val title = if (option == 0) "Как в системе" else "$option%"
                        SettingsChoice(
                            title = title,
                            selected = visibleInterfaceScale == option,
                            enabled = !busy && !clearing,
                            tag = "scale:$option",
                        ) {
                            // commit() writes synchronously and returns whether the write
                            // succeeded. This lets a failed save be shown immediately instead of
                            // being lost, as it could be with apply().
                            val committed = context.getSharedPreferences(
                                "azimuth_interface",
                                Context.MODE_PRIVATE,
                            ).edit().putInt("scale_percent", option).commit()
                            // A successful save also clears any earlier error, including one left
                            // by a failed wipe.
                            monitoringError = if (committed) null
                            else "Не удалось сохранить масштаб. Повторите."
                        }
                    }
            }
            Text(
                "Увеличение ограничено шириной экрана, чтобы текст и кнопки помещались.",
                color = muted,
                fontSize = 14.sp,
            )
            // The developer menu is the driver assistant's console.
            if (allowDeveloper) AzimuthButton("Меню разработчика", tools, Modifier.fillMaxWidth(), outline = true, leadingIcon = null)
            HorizontalDivider()
            Text("Данные приложения", fontSize = 20.sp)
            Text(
                "Удалить профиль, смены, расходы, черновики, настройки и кеш с этого устройства.",
                color = muted,
                fontSize = 14.sp,
            )
            // This button only opens the confirmation dialog and clears the previous error. The
            // wipe itself starts from the dialog's confirm button. While a wipe is running, the
            // label shows progress and the button is disabled.
            AzimuthButton(
                label = if (clearing) "Очистка…" else "Очистить все данные",
                action = {
                    clearConfirmation = true
                    monitoringError = null
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && !clearing,
                labelColor = negative,
            )
            // A single error line is shared by the scale save and the data wipe, so it shows
            // whichever failed last.
            monitoringError?.let {
                Text(it, color = negative, modifier = Modifier.testTag("settings-error"))
            }
        }
    }

    if (clearConfirmation) {
        // Tapping outside the dialog or pressing back closes it, but only while no wipe is in
        // progress.
        AppAlertDialog(
            onDismissRequest = { if (!clearing) clearConfirmation = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!busy && !clearing) {
                            // clearing is set before clearData runs, so the confirm, cancel and
                            // scale controls are disabled for the duration of the call.
                            clearing = true
                            // runCatching turns an exception from clearData into false, which is
                            // handled the same way as a refusal. On success, clearing stays true
                            // and the dialog stays open; the dialog text tells the user the app
                            // will close.
                            if (!runCatching(clearData).getOrDefault(false)) {
                                // A failure resets both flags so the user can try again, and the
                                // reason appears in the screen's error line.
                                clearing = false
                                clearConfirmation = false
                                monitoringError = "Android не выполнил очистку. Повторите или откройте системные настройки приложения."
                            }
                        }
                    },
                    Modifier.testTag("confirm-clear-data"),
                    enabled = !busy && !clearing,
                ) { Text("Подтверждаю", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            },
            dismissButton = {
                TextButton(
                    onClick = { clearConfirmation = false },
                    enabled = !clearing,
                ) { Text("Отмена", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            },
            title = { Text("Очистить все данные?", maxLines = 2, overflow = TextOverflow.Ellipsis) },
            text = {
                Text(
                    buildString {
                        append("Все данные Азимута на этом устройстве будут удалены без возможности восстановления")
                        // The current-shift clause is inserted only when a shift is active, placed
                        // before the sentence's closing period.
                        if (activeShift) append(", включая текущую смену")
                        append(". ")
                        append("Приложение закроется. При следующем запуске потребуется войти и заново настроить приложение и разрешения.")
                    },
                )
            },
        )
    }
}

/**
 * Draws one radio choice row. The whole row is the click target, with a minimum height of 56 dp.
 */
@Composable
private fun SettingsChoice(
    title: String,
    selected: Boolean,
    enabled: Boolean,
    tag: String,
    select: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .testTag(tag)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = select,
            )
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null so the row's selectable modifier handles the click and the radio
        // semantics. This avoids a second, separate click target on the radio itself.
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Spacer(Modifier.width(12.dp))
        // Takes all the remaining row width after the radio and spacer. The text is drawn in the
        // muted color while the row is disabled.
        Text(
            title,
            Modifier.weight(1f),
            color = if (enabled) MaterialTheme.colorScheme.onSurface else muted,
        )
    }
}

/**
 * Returns false when the ActivityManager service is missing, because the safe call yields null and
 * null == true is false. Otherwise it returns clearApplicationUserData's result, which is true
 * once the wipe has been started. This matches the clearData contract of returning true only when
 * the wipe was started.
 */
fun clearAppData(context: Context): Boolean =
    context.getSystemService(ActivityManager::class.java)?.clearApplicationUserData() == true

/** Starts the driver assistant's console, which the settings offer as the developer menu. */
fun openConsole(context: Context) = context.startActivity(Intent(context, ru.dalvitra.driverassistant.MainActivity::class.java))
