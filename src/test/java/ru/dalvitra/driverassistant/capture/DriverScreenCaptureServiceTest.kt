package ru.dalvitra.driverassistant.capture

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import java.time.Duration
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.GZIPInputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.dalvitra.driverassistant.diagnostics.DiagnosticSessionController

@RunWith(RobolectricTestRunner::class)
class DriverScreenCaptureServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val service = Robolectric.setupService(DriverScreenCaptureService::class.java).also {
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
    }

    private fun window(vararg texts: String): AccessibilityNodeInfo = AccessibilityNodeInfo.obtain().apply {
        packageName = "driver.app.example"
        isVisibleToUser = true
        texts.forEach { text ->
            shadowOf(this).addChild(AccessibilityNodeInfo.obtain().apply { this.text = text; isVisibleToUser = true })
        }
    }

    private fun await(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        error("timed out; overlay='${service.overlayView?.text}'")
    }

    @Test
    fun anOfferCardGivesFeedbackInTheOverlayAndIsRecordedInTheActiveSession() {
        val sessions = DiagnosticSessionController(context)
        sessions.start()
        val id = sessions.activeSession()!!.id
        shadowOf(service).setRootInActiveWindow(
            window(
                "Подача", "Эконом", "1,2 км · 4 мин", "Пассажир 4,85", "Откуда Тверская улица, 7",
                "Куда Ленинградский проспект, 39", "Стоимость заказа 540 ₽", "Принять", "Пропустить",
            ),
        )
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
        val feedback = "Новое предложение · Эконом\nЦена в предложении · 540 ₽"
        await { service.overlayView!!.text.toString() == feedback }

        sessions.stop()
        val block = File(context.filesDir, "diagnostics/$id/blocks/block-000001.jsonl.gz")
        val event = JSONObject(GZIPInputStream(block.inputStream()).bufferedReader().readLines().single())
        assertEquals("AccessibilityEvent", event.getString("type"))
        assertEquals("0.6", event.getJSONArray("nodes").getJSONObject(6).getString("path"))
        val offer = event.getJSONObject("offer")
        assertEquals("Taxi", offer.getString("kind"))
        assertEquals("Эконом", offer.getString("tariff"))
        assertEquals(540, offer.getInt("priceRubles"))
        assertEquals(feedback, event.getJSONArray("feedback").getString(0))
    }

    @Test
    fun moneyScreensAreRecordedOnlyWhileMoneyCollectionIsOn() {
        val sessions = DiagnosticSessionController(context)
        sessions.start()
        val id = sessions.activeSession()!!.id
        shadowOf(service).setRootInActiveWindow(window("Детали заказа", "Начисления по заказу 612,40 ₽", "12 км", "Длительность поездки 1:25"))
        DriverScreenCaptureService.setMoneyCollection(context, true)
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
        await { File(context.filesDir, "diagnostics/$id/pending-000001.jsonl").length() > 0 }
        DriverScreenCaptureService.setMoneyCollection(context, false)
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
        await { File(context.filesDir, "diagnostics/$id/pending-000001.jsonl").readLines().size == 2 }
        sessions.stop()
        val events = GZIPInputStream(File(context.filesDir, "diagnostics/$id/blocks/block-000001.jsonl.gz").inputStream())
            .bufferedReader().readLines().map(::JSONObject)
        assertTrue(events[0].getString("money").contains("driverIncomeKopecks=61240"))
        assertFalse(events[1].has("money"))
    }

    @Test
    fun aTapOnTheButtonMarksTheOfferAndSamplesTheFollowingSeconds() {
        val sessions = DiagnosticSessionController(context)
        sessions.start()
        val id = sessions.activeSession()!!.id
        shadowOf(service).setRootInActiveWindow(window("Принять", "Пропустить"))
        val button = service.overlayView!!
        button.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        button.dispatchTouchEvent(MotionEvent.obtain(0L, 50L, MotionEvent.ACTION_UP, 10f, 10f, 0))
        val pending = File(context.filesDir, "diagnostics/$id/pending-000001.jsonl")
        await { pending.isFile && pending.readLines().size == 1 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        await { pending.readLines().size == MarkerCaptureWindow.POST_CAPTURE_OFFSETS_MS.size }
        val events = pending.readLines().map(::JSONObject)
        assertEquals("ManualOfferMarker", events[0].getString("type"))
        assertEquals(setOf("MarkerWindow"), events.map { it.getString("trigger") }.toSet())
        assertEquals(setOf(events[0].getString("markerId")), events.map { it.getString("markerId") }.toSet())
    }
}
