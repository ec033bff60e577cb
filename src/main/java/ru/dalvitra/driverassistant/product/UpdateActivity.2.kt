package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun UpdateScreen(
    state: UpdateViewState,
    allowed: Boolean,
    check: () -> Unit,
    download: () -> Unit,
    install: () -> Unit,
    back: () -> Unit
) {
    Surface(Modifier.fillMaxSize(), color = background) {
        // Insets are applied outside the scroll so content stays clear of system bars, while the
        // 20 dp padding scrolls with the content.
        Column(
            Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The same callback runs whether busy or not; only the label differs.
            TextButton(back) { Text(if (state.busy) "Отменить и вернуться" else "Назад") }
            Text("Обновление Azimuth", style = MaterialTheme.typography.headlineMedium)
            Text("Установлена версия 0.56.19", color = muted)
            Text(
                "Источник обновлений: updates.example. Установку подтверждаете вы в окне Android.",
                color = muted
            )

            if (state.busy) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                // Any busy phase other than "checking" or "downloading" falls through to the
                // pre-install check message.
                Text(
                    when (state.phase) {
                        "checking" -> "Проверяем новую версию…"
                        "downloading" -> "Загружаем и проверяем APK…"
                        else -> "Проверяем файл перед установкой…"
                    }
                )
            }
            // An empty error string means there is nothing to show.
            state.error.takeIf { it.isNotEmpty() }?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            // The "current" phase shows this note and also the check button below.
            if (state.phase == "current") {
                Text("У вас актуальная версия")
            }

            // Only releases newer than the installed version code are shown
            state.release?.takeIf { it.versionCode > 76L }?.let { release ->
                OriginalCard {
                    Text("Доступна версия ${release.versionName}", style = MaterialTheme.typography.titleLarge)
                    // Integer division truncates to whole mebibytes, so 5,767,168 bytes shows "5
                    // МБ" and anything under 1,048,576 bytes shows "0 МБ".
                    Text("Размер: ${release.sizeBytes / 1024 / 1024} МБ")
                }
            }

            // Phases not listed here, such as "checking" and "downloading", render no action
            // button, so while busy only the top button remains.
            when (state.phase) {
                "available" -> {
                    Button(install, Modifier.fillMaxWidth()) { Text("Загрузить обновление") }
                    TextButton(download) { Text("Проверить ещё раз") }
                }
                "idle", "current" -> {
                    Button(download, Modifier.fillMaxWidth()) { Text("Проверить обновления") }
                }
                "ready", "installer" -> {
                    Text(
                        if (state.phase == "installer")
                            "Окно установки открыто. Если вы отменили установку, можно повторить."
                        else
                            "APK проверен и готов к установке."
                    )
                    if (!allowed) {
                        Text(
                            "Разрешите установку из Azimuth в настройках Android, затем вернитесь сюда."
                        )
                    }
                    Button(back, Modifier.fillMaxWidth()) {
                        Text(
                            if (allowed) "Установить обновление"
                            else "Разрешить установку"
                        )
                    }
                }
            }
        }
    }
}
