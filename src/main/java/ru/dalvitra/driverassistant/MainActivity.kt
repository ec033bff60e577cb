package ru.dalvitra.driverassistant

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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalvitra.driverassistant.capture.DriverScreenCaptureService
import ru.dalvitra.driverassistant.collector.WorkShift
import ru.dalvitra.driverassistant.collector.WorkShiftDatabase
import ru.dalvitra.driverassistant.diagnostics.DiagnosticSessionController
import ru.dalvitra.driverassistant.remote.RemoteDiagnosticsHttpClient
import ru.dalvitra.driverassistant.remote.RemoteDiagnosticsPreferences
import ru.dalvitra.driverassistant.remote.RemoteDiagnosticsRuntime
import ru.dalvitra.driverassistant.remote.RemoteUpdateStatus

/**
 * Console of the driver assistant: the screen-reading service, remote diagnostics and test
 * updates, the collector's work shift and money collection, and the local sessions.
 */
class MainActivity : ComponentActivity() {
    private val preferences by lazy { RemoteDiagnosticsPreferences(this) }
    private val shifts by lazy { WorkShiftDatabase(this) }
    private val sessions by lazy { DiagnosticSessionController(this) }
    // The bound references are Function0<Any?>, so the buttons call them from a () -> Unit.
    private val enroll = EnrollRemoteDiagnosticsRef(this)
    private val checkUpdate = CheckForUpdateRef(this)
    private val switchWorkShift = ToggleWorkShiftRef(this)
    private val switchMoneyCollection = ToggleMoneyCollectionRef(this)
    private val client by lazy { RemoteDiagnosticsHttpClient(BuildConfig.REMOTE_DIAGNOSTICS_URL) { preferences.token } }
    internal var pairingCode by mutableStateOf("")
    internal var odometer by mutableStateOf("")
    internal var message by mutableStateOf("")
    internal var enrolling by mutableStateOf(false)
    internal var updateStatus by mutableStateOf(RemoteUpdateStatus.Idle)
    internal var workShift by mutableStateOf<WorkShift?>(null)
    internal var moneyCollection by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A check that was running when the process died reads back as busy, so it starts idle.
        updateStatus = preferences.updateStatus.takeUnless { it.isBusy } ?: RemoteUpdateStatus.Idle
        workShift = shifts.activeShift()
        moneyCollection = DriverScreenCaptureService.moneyCollection(this)
        setContent { MaterialTheme { Surface { Console() } } }
    }

    @androidx.compose.runtime.Composable
    private fun Console() {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Button(
                { startActivity(Intent(this@MainActivity, ru.dalvitra.driverassistant.product.AzimuthActivity::class.java)); finish() },
                Modifier.fillMaxWidth(),
                content = ComposableSingletons.returnToAzimuthButtonLabel,
            )
            Button(
                { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
                Modifier.fillMaxWidth(),
                content = ComposableSingletons.accessibilitySettingsButtonLabel,
            )
            Button(
                { startActivity(Intent(this@MainActivity, JsRouteSmokeActivity::class.java)) },
                Modifier.fillMaxWidth(),
                content = ComposableSingletons.javaScriptApiTestButtonLabel,
            )
            OutlinedTextField(
                pairingCode,
                { pairingCode = it },
                Modifier.fillMaxWidth(),
                label = ComposableSingletons.pairingCodeFieldLabel,
                singleLine = true,
            )
            Button(
                { enroll() },
                Modifier.fillMaxWidth(),
                enabled = !enrolling,
                content = ComposableSingletons.remoteDiagnosticsButtonLabel,
            )
            Button({ checkUpdate() }, Modifier.fillMaxWidth(), enabled = !updateStatus.isBusy) {
                Text(updateStatus.buttonText)
            }
            if (updateStatus.detailText.isNotEmpty()) Text(updateStatus.detailText)
            OutlinedTextField(
                odometer,
                { odometer = it.filter(Char::isDigit) },
                Modifier.fillMaxWidth(),
                label = { Text("Пробег, км") },
                singleLine = true,
            )
            Button({ switchWorkShift() }, Modifier.fillMaxWidth()) {
                Text(if (workShift == null) "Начать смену" else "Завершить смену")
            }
            Button({ switchMoneyCollection() }, Modifier.fillMaxWidth()) {
                Text(if (moneyCollection) "Остановить сбор выплат" else "Собирать экраны выплат")
            }
            Button({ deleteAllSessions() }, Modifier.fillMaxWidth(), content = ComposableSingletons.deleteAllSessionsButtonLabel)
            if (message.isNotEmpty()) Text(message)
        }
    }

    fun enrollRemoteDiagnostics() {
        if (enrolling) return
        val code = pairingCode.trim()
        enrolling = true
        lifecycleScope.launch {
            val enrollment = withContext(Dispatchers.IO) { client.enroll(preferences.installId, code) }
            if (enrollment == null) {
                message = "Не удалось подключить удалённую диагностику"
            } else {
                preferences.saveEnrollment(enrollment)
                pairingCode = ""
                message = "Удалённая диагностика подключена"
                syncDiagnostics()
            }
            enrolling = false
        }
    }

    /** Idle → Checking → UpToDate/Unavailable → Downloading → DownloadFailed/PermissionRequired → InstallerOpened/InstallerFailed. */
    fun checkForUpdate() {
        if (updateStatus.isBusy) return
        showUpdateStatus(RemoteUpdateStatus.Checking)
        lifecycleScope.launch {
            val manifest = withContext(Dispatchers.IO) { client.fetchUpdateManifest() }
            when {
                manifest == null -> showUpdateStatus(RemoteUpdateStatus.Unavailable)
                !manifest.isNewerThan(BuildConfig.VERSION_CODE) -> showUpdateStatus(RemoteUpdateStatus.UpToDate)
                else -> {
                    showUpdateStatus(RemoteUpdateStatus.Downloading)
                    val apk = File(cacheDir, "updates/remote-${manifest.versionCode}.apk")
                    val downloaded = withContext(Dispatchers.IO) { client.downloadUpdate(manifest, apk) }
                    showUpdateStatus(if (downloaded) install(apk) else RemoteUpdateStatus.DownloadFailed)
                }
            }
        }
    }

    private fun install(apk: File): RemoteUpdateStatus {
        if (!packageManager.canRequestPackageInstalls()) {
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            return RemoteUpdateStatus.PermissionRequired
        }
        return runCatching {
            val uri = FileProvider.getUriForFile(this, "$packageName.updates", apk)
            startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
            RemoteUpdateStatus.InstallerOpened
        }.getOrDefault(RemoteUpdateStatus.InstallerFailed)
    }

    private fun showUpdateStatus(status: RemoteUpdateStatus) {
        updateStatus = status
        // The heartbeat reports the status saved here.
        preferences.updateStatus = status
    }

    /** Opens a shift with the odometer reading and starts its diagnostic session; closes both otherwise. */
    fun toggleWorkShift() {
        val km = odometer.toIntOrNull() ?: run {
            message = "Укажите пробег, км"
            return
        }
        val now = System.currentTimeMillis()
        runCatching {
            if (shifts.activeShift() == null) {
                shifts.open(WorkShift.open(UUID.randomUUID().toString(), now, km))
                sessions.start(now)
            } else {
                shifts.closeActive(now, km)
                sessions.stop()
                syncDiagnostics()
            }
            odometer = ""
            message = ""
        }.onFailure { message = "Пробег не может быть меньше, чем в начале смены" }
        workShift = shifts.activeShift()
    }

    fun toggleMoneyCollection() {
        moneyCollection = !moneyCollection
        DriverScreenCaptureService.setMoneyCollection(this, moneyCollection)
    }

    private fun deleteAllSessions() {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { sessions.deleteAll() }
            message = "Локальные сессии удалены"
        }
    }

    /** Uploads the finished blocks; syncOnce does nothing until the device is enrolled. */
    private fun syncDiagnostics() {
        lifecycleScope.launch(Dispatchers.IO) {
            RemoteDiagnosticsRuntime(applicationContext, BuildConfig.REMOTE_DIAGNOSTICS_URL).syncOnce(BuildConfig.VERSION_NAME)
        }
    }
}
