package ru.dalvitra.driverassistant.capture

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject
import ru.dalvitra.driverassistant.collector.WorkShiftDatabase
import ru.dalvitra.driverassistant.diagnostics.DiagnosticCaptureTrigger
import ru.dalvitra.driverassistant.diagnostics.DiagnosticRecordType
import ru.dalvitra.driverassistant.diagnostics.DiagnosticSessionController
import ru.dalvitra.driverassistant.overlay.OverlayGesture
import ru.dalvitra.driverassistant.overlay.OverlayPosition
import ru.dalvitra.driverassistant.overlay.OverlayPreferences
import ru.dalvitra.driverassistant.overlay.PixelOverlayPosition
import ru.dalvitra.driverassistant.overlay.RealtimeFeedbackText
import ru.dalvitra.driverassistant.parser.DriverScreenSignalParser
import ru.dalvitra.driverassistant.parser.FinancialParserV1
import ru.dalvitra.driverassistant.parser.MoneyParseResult
import ru.dalvitra.driverassistant.parser.OfferFeedbackDetails
import ru.dalvitra.driverassistant.parser.OfferParseResult
import ru.dalvitra.driverassistant.parser.OfferParserV1
import ru.dalvitra.driverassistant.parser.RealtimeFeedbackEngine

/**
 * Reads the driver app's active window into a NormalizedUiTree, shows the realtime feedback in a
 * floating marker button and records each screen into the active diagnostic session. A tap on the
 * button is a manual offer marker: a screenshot and samples every 500 ms for the following 10 s.
 */
class DriverScreenCaptureService : AccessibilityService() {
    private val limits = CaptureLimits(maxDepth = MAX_DEPTH, maxNodes = MAX_NODES, maxTextLength = MAX_TEXT_LENGTH)
    private val queue = CaptureWorkQueue(QUEUE_CAPACITY)
    private val watchdog = CaptureTaskWatchdog(TASK_TIMEOUT_MS)
    private val screenshots = CaptureRateLimiter(MarkerCaptureWindow.WINDOW_RADIUS_MS)
    private val reservations = MarkerCaptureWindowReservations(MAX_MARKER_WINDOWS)
    private val handler = Handler(Looper.getMainLooper())
    private val signalParser = DriverScreenSignalParser()
    private val offerParser = OfferParserV1()
    private val moneyParser = FinancialParserV1()
    private val feedbackEngine = RealtimeFeedbackEngine()
    // Feedback without a diagnostic session still needs a session id for the engine.
    private val streamId = UUID.randomUUID().toString()
    private lateinit var sessions: DiagnosticSessionController
    private lateinit var shifts: WorkShiftDatabase
    private lateinit var overlayPreferences: OverlayPreferences
    internal var overlayView: TextView? = null
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START }
    private val opacityListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == OverlayPreferences.KEY_OPACITY) overlayView?.alpha = overlayPreferences.opacity
    }

    override fun onCreate() {
        super.onCreate()
        sessions = DiagnosticSessionController(this)
        shifts = WorkShiftDatabase(this)
        overlayPreferences = OverlayPreferences(this)
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        val view = TextView(this).apply {
            text = MARKER_LABEL
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(25, 34, 36))
            setPadding(24, 16, 24, 16)
            alpha = overlayPreferences.opacity
            contentDescription = "Поставить метку или перетащить кнопку"
            setOnTouchListener(DragOrTap())
        }
        overlayView = view
        overlayPreferences.registerListener(opacityListener)
        place(view)
        getSystemService(WindowManager::class.java).addView(view, params)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        capture(DiagnosticCaptureTrigger.AccessibilityEvent, DiagnosticRecordType.AccessibilityEvent, null)
    }

    override fun onInterrupt() = Unit

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        overlayPreferences.unregisterListener(opacityListener)
        overlayView?.let { view -> runCatching { getSystemService(WindowManager::class.java).removeView(view) } }
        overlayView = null
        queue.shutdownNow()
        watchdog.shutdownNow()
        super.onDestroy()
    }

    /** The tree is read on the main thread; parsing and recording run on the capture worker. */
    private fun capture(trigger: DiagnosticCaptureTrigger, type: DiagnosticRecordType, markerId: String?) {
        val root = rootInActiveWindow ?: return
        // The console and this service's own button are not the driver app.
        if (root.packageName == packageName) return
        val tree = normalize(root)
        val wallClockMs = System.currentTimeMillis()
        val monotonicMs = SystemClock.elapsedRealtime()
        queue.submit {
            watchdog.run(onTimeout = { queue.recoverAfterTimeout() }) { token ->
                process(tree, trigger, type, markerId, wallClockMs, monotonicMs, token)
            }
        }
    }

    private fun normalize(root: AccessibilityNodeInfo): NormalizedUiTree {
        val nodes = mutableListOf<NormalizedUiNode>()
        var visited = 0
        fun visit(node: AccessibilityNodeInfo, path: String, depth: Int) {
            if (!limits.allowsDepth(depth) || !limits.allowsNode(++visited)) return
            val text = limits.sanitizeText(node.text)
            val description = limits.sanitizeText(node.contentDescription)
            if (node.isVisibleToUser && (text != null || description != null)) {
                nodes += NormalizedUiNode(path, text, description)
            }
            for (index in 0 until node.childCount) node.getChild(index)?.let { visit(it, "$path.$index", depth + 1) }
        }
        visit(root, "0", 0)
        return NormalizedUiTree(nodes)
    }

    @Suppress("LongParameterList")
    private fun process(
        tree: NormalizedUiTree,
        trigger: DiagnosticCaptureTrigger,
        type: DiagnosticRecordType,
        markerId: String?,
        wallClockMs: Long,
        monotonicMs: Long,
        token: CaptureTaskToken,
    ) {
        val signals = signalParser.parse(tree)
        val offer = (offerParser.parse(tree) as? OfferParseResult.Offer)?.value
        val money = if (moneyCollection(this)) moneyParser.parse(tree).takeUnless { it == MoneyParseResult.NotMoneyScreen } else null
        val details = offer?.let { runCatching { OfferFeedbackDetails(it.tariff?.value, it.displayedTotalPriceRubles?.value) }.getOrNull() }
        val session = sessions.activeSession()
        val feedback = feedbackEngine.observe(session?.id ?: streamId, monotonicMs, signals, details).map(RealtimeFeedbackText::format)
        if (feedback.isNotEmpty()) handler.post { overlayView?.let { show(it, feedback.joinToString("\n")) } }
        if (session == null || token.isTimedOut) return
        // While a marker window samples the screen, event-driven records would only repeat it.
        if (trigger == DiagnosticCaptureTrigger.AccessibilityEvent && !reservations.allowsBackgroundCapture(session.id)) return
        val event = JSONObject()
            .put("type", type.name)
            .put("trigger", trigger.name)
            .put("wallClockMs", wallClockMs)
            .put("monotonicMs", monotonicMs)
            .put("workShiftId", shifts.activeShift()?.id)
            .put("markerId", markerId)
            .put("nodes", JSONArray(tree.nodes.map { JSONObject().put("path", it.path).put("text", it.text).put("contentDescription", it.contentDescription) }))
            .put("signals", JSONArray(signals.signals.map { it.type.name }))
            .put("offer", offer?.let { JSONObject().put("parserVersion", it.parserVersion).put("kind", it.kind.value.name).put("tariff", it.tariff?.value).put("priceRubles", it.displayedTotalPriceRubles?.value).put("completeness", it.completeness.name) })
            .put("money", money?.toString())
            .put("feedback", JSONArray(feedback))
        sessions.appendEvent(event.toString())
    }

    private fun mark() {
        val session = sessions.activeSession() ?: return show(overlayView ?: return, "Смена не начата: метка не записана")
        if (reservations.reserve(session.id) == MarkerWindowReservation.Rejected) return
        val markerId = UUID.randomUUID().toString()
        val window = MarkerCaptureWindow(System.currentTimeMillis())
        capture(DiagnosticCaptureTrigger.MarkerWindow, DiagnosticRecordType.ManualOfferMarker, markerId)
        screenshot(markerId)
        MarkerCaptureWindow.POST_CAPTURE_OFFSETS_MS.drop(1).forEach { offset ->
            handler.postDelayed({
                if (window.containsWallClock(System.currentTimeMillis())) {
                    capture(DiagnosticCaptureTrigger.MarkerWindow, DiagnosticRecordType.AccessibilityEvent, markerId)
                }
            }, offset)
        }
        handler.postDelayed({ reservations.release(session.id) }, MarkerCaptureWindow.WINDOW_RADIUS_MS)
    }

    private fun screenshot(markerId: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !screenshots.tryAcquire(SystemClock.elapsedRealtime())) return
        queue.submit {
            watchdog.run(onTimeout = { queue.recoverAfterTimeout() }) { token ->
                val done = CountDownLatch(1)
                var image: ByteArray? = null
                takeScreenshot(Display.DEFAULT_DISPLAY, mainExecutor, object : TakeScreenshotCallback {
                    override fun onSuccess(result: ScreenshotResult) {
                        image = runCatching { result.hardwareBuffer.use { buffer -> Bitmap.wrapHardwareBuffer(buffer, result.colorSpace)?.let(::webp) } }.getOrNull()
                        done.countDown()
                    }

                    override fun onFailure(errorCode: Int) = done.countDown()
                })
                // A timeout interrupts the wait; the token then keeps a late image out of the session.
                if (runCatching { done.await() }.isSuccess && !token.isTimedOut) {
                    image?.let { sessions.appendMarkerScreenshot(markerId, it) }
                }
            }
        }
    }

    private fun webp(bitmap: Bitmap): ByteArray = ByteArrayOutputStream().use { output ->
        bitmap.copy(Bitmap.Config.ARGB_8888, false).compress(Bitmap.CompressFormat.WEBP_LOSSY, WEBP_QUALITY, output)
        output.toByteArray()
    }

    private fun show(view: TextView, text: String) {
        view.text = text
        place(view)
    }

    /** Puts the button at its saved position, clamped to the screen at its current size. */
    private fun place(view: View) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val metrics = resources.displayMetrics
        val position = OverlayPosition.restore(
            overlayPreferences.position, metrics.widthPixels, metrics.heightPixels, view.measuredWidth, view.measuredHeight,
        )
        move(view, position)
    }

    private fun move(view: View, position: PixelOverlayPosition) {
        params.x = position.x
        params.y = position.y
        if (view.isAttachedToWindow) getSystemService(WindowManager::class.java).updateViewLayout(view, params)
    }

    private inner class DragOrTap : View.OnTouchListener {
        private val gesture = OverlayGesture(ViewConfiguration.get(this@DriverScreenCaptureService).scaledTouchSlop)
        private var startX = 0
        private var startY = 0
        private var touchX = 0f
        private var touchY = 0f

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            val metrics = resources.displayMetrics
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    gesture.start(event.rawX, event.rawY)
                    startX = params.x
                    startY = params.y
                    touchX = event.rawX
                    touchY = event.rawY
                }
                MotionEvent.ACTION_MOVE -> if (gesture.move(event.rawX, event.rawY)) {
                    move(view, OverlayPosition.clamp(
                        startX + (event.rawX - touchX).toInt(), startY + (event.rawY - touchY).toInt(),
                        metrics.widthPixels, metrics.heightPixels, view.width, view.height,
                    ))
                }
                MotionEvent.ACTION_UP -> if (gesture.finish(event.rawX, event.rawY)) {
                    mark()
                } else {
                    overlayPreferences.position = OverlayPosition.normalize(
                        PixelOverlayPosition(params.x, params.y), metrics.widthPixels, metrics.heightPixels, view.width, view.height,
                    )
                }
            }
            return true
        }
    }

    companion object {
        private const val PREFERENCES = "driver_screen_capture"
        private const val KEY_MONEY_COLLECTION = "money_collection"
        private const val MARKER_LABEL = "Метка"
        private const val MAX_DEPTH = 40
        private const val MAX_NODES = 500
        private const val MAX_TEXT_LENGTH = 500
        private const val QUEUE_CAPACITY = 32
        private const val TASK_TIMEOUT_MS = 5_000L
        // One marker window at a time: the samples of a second one would overlap the first.
        private const val MAX_MARKER_WINDOWS = 1
        private const val WEBP_QUALITY = 80

        /** Whether money screens (FinancialParserV1) are recorded; the console's toggle sets it. */
        fun moneyCollection(context: Context): Boolean =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_MONEY_COLLECTION, false)

        fun setMoneyCollection(context: Context, enabled: Boolean) {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(KEY_MONEY_COLLECTION, enabled).apply()
        }
    }
}
