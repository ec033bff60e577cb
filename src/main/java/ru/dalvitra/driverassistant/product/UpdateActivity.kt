/*
 * Runs an in-app update flow: it fetches the latest release, downloads its APK into
 * cacheDir/updates, verifies it, and hands it to the Android package installer. The activity keeps
 * the screen state and the verified file in `state` and `ready`, and `UpdateScreen` renders them
 * and calls back into `check`, `download` and `install`. The intended order is check, then
 * download, then install. Download and install only act on a release that check or a restored
 * bundle has put in `state`. Each action returns early while `state.busy` is set, and the release
 * and file name are saved to the instance bundle so a recreated activity resumes at the same step.
 */
package ru.dalvitra.driverassistant.product

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateActivity : ComponentActivity() {
    /**
     * Replaced as a whole or via `copy` on the main thread after each step; being Compose state,
     * every assignment recomposes the screen.
     */
    internal var state by mutableStateOf(UpdateViewState())
    private var allowed by mutableStateOf(false)
    /**
     * Set only after `verifyUpdatePackage` succeeds in `download`, or from a restored file name
     * that passes the checks in `onCreate`; `install` refuses to run while it is null.
     */
    internal var ready: File? = null
    private val client = PublicUpdater()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A bundle with a missing or unparseable release leaves `state` at its default, because
        // `runCatching` drops the parse error.
        savedInstanceState?.getString("release")?.let { encoded ->
            runCatching { PublicRelease.parse(encoded) }.getOrNull()?.let { release ->
                val cachedName = savedInstanceState.getString("ready")?.takeIf { it.matches(Regex("azimuth-[0-9]+\\.apk")) }
                // The file is reused only if it still exists and the release is newer than
                // versionCode 76; otherwise the phase falls back to current or available.
                ready = cachedName?.let { File(cacheDir, "updates/$it") }?.takeIf { it.isFile && release.versionCode > 76L }
                val status = when {
                    release.versionCode <= 76L -> "current"
                    ready != null -> "ready"
                    else -> "available"
                }
                state = UpdateViewState(phase = status, release = release)
            }
        }
        setContent {
            AzimuthTheme {
                UpdateScreen(
                    state = state,
                    allowed = allowed,
                    check = ::check,
                    download = ::download,
                    install = ::install,
                    back = ::finish,
                )
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        state.release?.let { outState.putString("release", it.encode()) }
        // Stores null when no verified file is on disk, so the restored `getString("ready")`
        // yields null and no file is reused.
        outState.putString("ready", ready?.takeIf(File::isFile)?.name)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        // Re-read on every resume so the install button reflects a permission the user has just
        // granted in system settings.
        allowed = packageManager.canRequestPackageInstalls()
    }

    private fun check() {
        if (state.busy) return
        // Replacing the whole state drops the previous release and error, so the release card
        // disappears until the fetch finishes.
        state = UpdateViewState(phase = "checking")
        ready = null
        lifecycleScope.launch {
            try {
                val release = withContext(Dispatchers.IO) { client.fetch() }
                val status = if (release.versionCode > 76L) "available" else "current"
                state = UpdateViewState(phase = status, release = release)
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                state = UpdateViewState(error = "Не удалось проверить обновление. Проверьте интернет и повторите.")
            }
        }
    }

    private fun download() {
        val release = state.release ?: return
        if (state.busy || release.versionCode <= 76L) return
        // `copy` keeps the release so the card stays visible while the download runs.
        state = state.copy(phase = "downloading", error = "")
        lifecycleScope.launch {
            var candidate: File? = null
            var keep = false
            try {
                val file = withContext(Dispatchers.IO) {
                    // The context is captured inside the IO block, so the `cancelled` callbacks
                    // turn true once `lifecycleScope` is cancelled, for example when the user
                    // leaves through the back button.
                    val token = coroutineContext
                    val result = client.download(
                        release,
                        File(cacheDir, "updates"),
                        cancelled = { !token.isActive },
                    )
                    // Set before verification so that a downloaded file that fails verification is
                    // still known to the `finally` block and gets deleted.
                    candidate = result
                    verifyUpdatePackage(this@UpdateActivity, result, release, cancelled = { !token.isActive })
                    result
                }
                ready = file
                // Only this path sets `keep`; failures and cancellation both leave it false, so
                // the downloaded file is removed.
                keep = true
                state = state.copy(phase = "ready")
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                state = state.copy(
                    phase = "available",
                    error = "APK не загружен или не прошёл проверку. Приложение не изменено. Можно повторить загрузку.",
                )
            } finally {
                // Непринятый файл не остаётся в кеше.
                if (!keep) candidate?.delete()
            }
        }
    }

    private fun install() {
        val file = ready ?: return
        val release = state.release ?: return
        if (state.busy) return
        // Without the unknown-sources permission the method only opens settings; `onResume` then
        // refreshes `allowed` when the user comes back.
        if (!packageManager.canRequestPackageInstalls()) {
            // Открываем системное разрешение, но не запускаем установку до его включения.
            runCatching { startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))) }
                .onFailure { state = state.copy(error = "Не удалось открыть разрешение на установку. Проверьте настройки Android.") }
            return
        }
        state = state.copy(phase = "verifying", error = "")
        lifecycleScope.launch {
            try {
                // Файл проверяется повторно перед передачей установщику.
                withContext(Dispatchers.IO) {
                    val token = coroutineContext
                    verifyUpdatePackage(this@UpdateActivity, file, release, cancelled = { !token.isActive })
                }
                // The authority is derived from the package name, for example com.app.updates; if
                // `getUriForFile` throws, the generic catch below discards the file.
                val uri = FileProvider.getUriForFile(this@UpdateActivity, "$packageName.updates", file)
                startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                )
                // Reached only after `startActivity` returns without throwing; whether the user
                // completes the installation is not observed here.
                state = state.copy(phase = "installer")
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // Any verification or launch failure discards the cached file, so the user must
                // download again before `install` can run.
                ready = null
                file.delete()
                state = state.copy(phase = "available", error = "Не удалось проверить APK или открыть установку. Загрузите обновление повторно.")
            }
        }
    }
}

/**
 * Stateless screen drawn from `state` and `allowed`; it owns no logic and forwards each button to
 * the matching activity callback. The progress bar and message show whenever `state.busy` is true,
 * and the phase string selects the buttons: available offers download and re-check, idle or
 * current offer check, and ready or installer offer install.
 */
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
        Column(
            Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // While busy, `back` is still `finish`; leaving cancels the running coroutine, and in
            // `download` the `finally` block deletes the partial file.
            TextButton(back) { Text(if (state.busy) "Отменить и вернуться" else "Назад") }
            Text("Обновление Azimuth", style = MaterialTheme.typography.headlineMedium)
            Text("Установлена версия 0.56.19", color = muted)
            Text(
                "Источник обновлений: updates.example. Установку подтверждаете вы в окне Android.",
                color = muted
            )

            if (state.busy) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                // Any busy phase other than checking or downloading shows the verification text,
                // which covers the verifying phase set by `install`.
                Text(
                    when (state.phase) {
                        "checking" -> "Проверяем новую версию…"
                        "downloading" -> "Загружаем и проверяем APK…"
                        else -> "Проверяем файл перед установкой…"
                    }
                )
            }
            // The error text is shown only when it is non-empty.
            state.error.takeIf { it.isNotEmpty() }?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            if (state.phase == "current") {
                Text("У вас актуальная версия")
            }

            // Only releases newer than the installed version code are shown
            state.release?.takeIf { it.versionCode > 76L }?.let { release ->
                OriginalCard {
                    Text("Доступна версия ${release.versionName}", style = MaterialTheme.typography.titleLarge)
                    // Integer division truncates, so 5,500,000 bytes shows as 5 MB and anything
                    // under 1 MiB shows as 0.
                    Text("Размер: ${release.sizeBytes / 1024 / 1024} МБ")
                }
            }

            // Phases not listed here, such as checking, downloading and verifying, show no action
            // button.
            when (state.phase) {
                "available" -> {
                    Button(download, Modifier.fillMaxWidth()) { Text("Загрузить обновление") }
                    TextButton(check) { Text("Проверить ещё раз") }
                }
                "idle", "current" -> {
                    Button(check, Modifier.fillMaxWidth()) { Text("Проверить обновления") }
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
                    // When the permission is missing, the same `install` callback only opens the
                    // system settings page instead of installing.
                    Button(install, Modifier.fillMaxWidth()) {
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
