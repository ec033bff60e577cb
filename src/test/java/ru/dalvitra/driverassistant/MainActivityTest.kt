package ru.dalvitra.driverassistant

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.dalvitra.driverassistant.capture.DriverScreenCaptureService
import ru.dalvitra.driverassistant.collector.WorkShiftDatabase
import ru.dalvitra.driverassistant.diagnostics.DiagnosticSessionController
import ru.dalvitra.driverassistant.remote.RemoteDiagnosticsPreferences
import ru.dalvitra.driverassistant.remote.RemoteUpdateStatus
import ru.dalvitra.driverassistant.stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val servers = StandInServers()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Runs the main looper until the console's background work has brought [done] about. */
    private fun await(done: () -> Boolean) {
        repeat(1_000) {
            ComposeProbe.settle(1)
            if (done()) return
            Thread.sleep(10)
        }
        error("timed out; message='${activity.message}', update=${activity.updateStatus}")
    }

    private fun enrol() {
        activity.pairingCode = StandIns.diagnostics.pairingCode
        ComposeProbe.click(activity, "Подключить удалённую диагностику")
        await { activity.message == "Удалённая диагностика подключена" }
    }

    @Test
    fun enrolsWithTheOneTimeCodeAndUploadsTheBlocksOfAFinishedShift() {
        enrol()
        assertTrue(RemoteDiagnosticsPreferences(context).isEnrolled)
        val device = RemoteDiagnosticsPreferences(context).deviceId!!
        // The sync right after enrolment sends a heartbeat.
        await { StandIns.diagnostics.heartbeats[device] != null }

        activity.odometer = "1200"
        ComposeProbe.click(activity, "Начать смену")
        val session = DiagnosticSessionController(context).activeSession()!!.id
        assertEquals(1200, WorkShiftDatabase(context).activeShift()!!.startOdometerKm)
        assertTrue(DiagnosticSessionController(context).appendEvent("""{"n":1}"""))
        activity.odometer = "1350"
        ComposeProbe.click(activity, "Завершить смену")
        assertNull(WorkShiftDatabase(context).activeShift())
        assertFalse(DiagnosticSessionController(context).isActive())
        val uploaded = File(StandIns.state, "diagnostics/$device/$session/block-000001.jsonl.gz")
        await { uploaded.isFile }
    }

    @Test
    fun aWrongCodeLeavesTheDeviceUnenrolled() {
        activity.pairingCode = "0".repeat(20)
        ComposeProbe.click(activity, "Подключить удалённую диагностику")
        await { activity.message == "Не удалось подключить удалённую диагностику" }
        assertFalse(RemoteDiagnosticsPreferences(context).isEnrolled)
    }

    @Test
    fun aShiftNeedsAnOdometerThatDoesNotGoBack() {
        ComposeProbe.click(activity, "Начать смену")
        assertEquals("Укажите пробег, км", activity.message)
        activity.odometer = "1200"
        ComposeProbe.click(activity, "Начать смену")
        activity.odometer = "1100"
        ComposeProbe.click(activity, "Завершить смену")
        assertEquals("Пробег не может быть меньше, чем в начале смены", activity.message)
        assertEquals(1200, WorkShiftDatabase(context).activeShift()!!.startOdometerKm)
    }

    @Test
    fun checksTheTestUpdateAndOpensTheInstallerOnceInstallsAreAllowed() {
        enrol()
        ComposeProbe.click(activity, RemoteUpdateStatus.Idle.buttonText)
        await { activity.updateStatus == RemoteUpdateStatus.PermissionRequired }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)

        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        ComposeProbe.click(activity, RemoteUpdateStatus.PermissionRequired.buttonText)
        await { activity.updateStatus == RemoteUpdateStatus.InstallerOpened }
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals(RemoteUpdateStatus.InstallerOpened, RemoteDiagnosticsPreferences(context).updateStatus)
    }

    @Test
    fun withoutEnrolmentNoTestUpdateIsAvailable() {
        ComposeProbe.click(activity, RemoteUpdateStatus.Idle.buttonText)
        await { activity.updateStatus == RemoteUpdateStatus.Unavailable }
    }

    @Test
    fun deletesAllLocalSessions() {
        val sessions = DiagnosticSessionController(context)
        sessions.start()
        sessions.appendEvent("""{"n":1}""")
        ComposeProbe.click(activity, "Удалить все локальные сессии")
        await { activity.message == "Локальные сессии удалены" }
        assertFalse(sessions.isActive())
        assertFalse(File(context.filesDir, "diagnostics").exists())
    }

    @Test
    fun switchesMoneyCollectionForTheService() {
        ComposeProbe.click(activity, "Собирать экраны выплат")
        assertTrue(DriverScreenCaptureService.moneyCollection(context))
        ComposeProbe.click(activity, "Остановить сбор выплат")
        assertFalse(DriverScreenCaptureService.moneyCollection(context))
    }

    @Test
    fun opensAzimuthTheAccessibilitySettingsAndTheJavaScriptTest() {
        ComposeProbe.click(activity, "Открыть настройки Accessibility")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        ComposeProbe.click(activity, "Тест JavaScript API")
        val test = shadowOf(activity).nextStartedActivity
        assertEquals(JsRouteSmokeActivity::class.java.name, test.component!!.className)
        ComposeProbe.click(activity, "Вернуться в Azimuth")
        assertEquals("ru.dalvitra.driverassistant.product.AzimuthActivity", shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)

        // Its API key is empty: it says so and closes.
        val smoke = Robolectric.buildActivity(JsRouteSmokeActivity::class.java, test).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("JavaScript API key не настроен", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        assertTrue(smoke.isFinishing)
    }
}
