/*
 * Shows radar text in a small floating window drawn over other apps: a tap opens RadarActivity and
 * a drag moves the window. render rebuilds the text from the state and the saved preferences, then
 * calls place when the text or appearance changed. place sizes the text to fit the usable screen
 * and positions the window, either from the saved position or by clamping the current one. The
 * touch listener moves the window while dragging and saves a normalized position on release. The
 * constructor renders an empty state before adding the view, so appearance is set before any place
 * call and updateViewLayout is skipped until the view is attached.
 */
package ru.dalvitra.driverassistant.radar

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import ru.dalvitra.driverassistant.overlay.OverlayGesture
import ru.dalvitra.driverassistant.overlay.OverlayPosition
import ru.dalvitra.driverassistant.overlay.PixelOverlayPosition

internal class RadarOverlayWindow(
    private val context: Context,
    private val preferences: RadarPreferences
) {
    private val manager = context.getSystemService(WindowManager::class.java)
    private val background = GradientDrawable().apply {
        setColor(Color.rgb(25, 34, 36))
        cornerRadius = dp(8).toFloat()
    }
    val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(8), dp(8), dp(8), dp(8))
        minimumWidth = dp(48)
        minimumHeight = dp(48)
        background = this@RadarOverlayWindow.background
        contentDescription = "Открыть радар или перетащить окно"
        setOnClickListener {
            context.startActivity(
                Intent(context, RadarActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
    val body = TextView(context)
    /**
     * FLAG_NOT_FOCUSABLE keeps key focus with the app underneath, and FLAG_NOT_TOUCH_MODAL passes
     * touches outside the window to the windows behind it.
     */
    val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        PixelFormat.TRANSLUCENT
    ).apply {
        // With TOP or START gravity, params.x and params.y are pixel offsets from the top-left
        // corner, which is what the drag arithmetic and OverlayPosition work in.
        gravity = Gravity.TOP or Gravity.START
        alpha = 1f
    }
    private val gesture = OverlayGesture(ViewConfiguration.get(context).scaledTouchSlop)
    /**
     * Raw screen coordinates of the pointer at ACTION_DOWN; touchX and touchY are paired with
     * startX and startY, the window offset at that moment.
     */
    private var touchX = 0f
    private var touchY = 0f
    private var startX = 0
    private var startY = 0
    /**
     * While true, place clamps instead of restoring, so a re-render during a drag does not snap
     * the window back to the saved spot.
     */
    private var pointerDown = false
    private var addedToWindowManager = false
    /**
     * Last appearance applied in render; it is null until the first render, which forces that
     * first render to style the text and call place.
     */
    private var appearance: RadarOverlayAppearance? = null
    /**
     * receivedElapsed of the last data that triggered the dim animation; because it starts at 0, a
     * state carrying 0 never animates.
     */
    private var receivedElapsed = 0L

    init {
        root.addView(body, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        // Every event is consumed by returning true, so the click listener runs only through
        // performClick when the gesture ends as a tap.
        root.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    pointerDown = true
                    gesture.start(event.rawX, event.rawY)
                    touchX = event.rawX
                    touchY = event.rawY
                    startX = params.x
                    startY = params.y
                }

                MotionEvent.ACTION_MOVE -> if (gesture.move(event.rawX, event.rawY)) {
                    // The window follows the pointer delta: started at x=100 with touch at 50, a
                    // move to 80 gives x=130, and place(false) then clamps it on screen.
                    params.x = startX + (event.rawX - touchX).toInt()
                    params.y = startY + (event.rawY - touchY).toInt()
                    place(false)
                }

                MotionEvent.ACTION_UP -> {
                    // The position is saved even after a tap, so a press that moved less than the
                    // slop still stores its clamped position.
                    if (gesture.finish(event.rawX, event.rawY)) view.performClick()
                    savePosition()
                    pointerDown = false
                }

                MotionEvent.ACTION_CANCEL -> {
                    savePosition()
                    pointerDown = false
                }
            }
            true
        }
        render(RadarViewState(), 0L)
        manager.addView(root, params)
        addedToWindowManager = true
    }

    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    fun render(state: RadarViewState, now: Long) {
        val text = radarOverlayText(state, preferences.selected, now)
        val current = preferences.appearance
        if (body.text.toString() != text || appearance != current) {
            body.text = text
            body.setTextColor(current.textColor)
            // Transparency is a percentage turned into a 0–255 alpha: 20 gives (100-20)*255/100 =
            // 204.
            background.alpha = (100 - current.backgroundTransparency) * 255 / 100
            appearance = current
            place(true)
        }
        val canAnimate = state.data != null && state.error == null && !state.loading &&
                !state.stale(now)
        if (!canAnimate) {
            // While loading with still valid data the running animation is left alone
            if (state.data == null || state.error != null || state.stale(now)) {
                body.animate().cancel()
                body.alpha = 1f
            }
            return
        }
        // A new dim animation runs only once for each distinct receivedElapsed, so repeated
        // renders of the same data do not flash.
        if (state.receivedElapsed == receivedElapsed) return
        receivedElapsed = state.receivedElapsed
        // Briefly dim the text to signal that fresh data arrived
        body.animate().cancel()
        body.alpha = 1f
        body.animate()
            .alpha(0.7f)
            .setDuration(180)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                body.animate().alpha(1f).setDuration(260).start()
            }
            .start()
    }

    /**
     * Returns the usable width and height in pixels; from Android R onward the system-bar and
     * display-cutout insets are subtracted from the window bounds, while older versions use the
     * display size from getSize.
     */
    fun bounds(): Pair<Int, Int> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val metrics = manager.currentWindowMetrics
        val insets = metrics.windowInsets.getInsetsIgnoringVisibility(
            WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
        )
        (metrics.bounds.width() - insets.left - insets.right) to
            (metrics.bounds.height() - insets.top - insets.bottom)
    } else {
        val point = Point()
        @Suppress("DEPRECATION")
        manager.defaultDisplay.getSize(point)
        point.x to point.y
    }

    /**
     * The 16dp subtracted from the screen size is the root's 8dp padding on both sides. For
     * example, a 1000px-high screen at density 2 leaves 968px for text. Autosize is switched off
     * and the configured size is restored before measuring, so a window shrunk earlier can grow
     * again.
     */
    fun place(restore: Boolean) {
        val (width, height) = bounds()
        val configured = checkNotNull(appearance).sizeSp.toFloat()
        val availableTextHeight = (height - dp(16)).coerceAtLeast(1)
        body.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE)
        body.setTextSize(configured)
        body.maxHeight = Int.MAX_VALUE
        body.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        body.measure(
            View.MeasureSpec.makeMeasureSpec((width - dp(16)).coerceAtLeast(1), View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // Text taller than the screen: fix the height and let the text shrink to fit
        if (body.measuredHeight > availableTextHeight) {
            body.layoutParams.height = availableTextHeight
            // Autosize then steps uniformly in 1sp units between 8sp and the configured size until
            // the text fits the fixed height.
            body.setAutoSizeTextTypeUniformWithConfiguration(
                8,
                configured.toInt(),
                1,
                TypedValue.COMPLEX_UNIT_SP
            )
        }
        body.maxHeight = availableTextHeight
        root.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST)
        )
        params.apply {
            this.width = root.measuredWidth
            this.height = root.measuredHeight
        }
        // restore maps the saved normalized position to pixels for the current screen and window
        // size. clamp keeps the present offsets within the screen.
        val position = if (restore && !pointerDown) {
            OverlayPosition.restore(
                preferences.position,
                width,
                height,
                params.width,
                params.height
            )
        } else {
            OverlayPosition.clamp(
                params.x,
                params.y,
                width,
                height,
                params.width,
                params.height
            )
        }
        params.x = position.x
        params.y = position.y
        if (addedToWindowManager) manager.updateViewLayout(root, params)
    }

    /**
     * Stores the position as fractions computed from the pixel offsets, the screen size and the
     * window size, which place later turns back into pixels through OverlayPosition.restore.
     */
    private fun savePosition() {
        val (width, height) = bounds()
        preferences.position = OverlayPosition.normalize(
            PixelOverlayPosition(params.x, params.y),
            width,
            height,
            params.width,
            params.height
        )
    }

    /**
     * Repeated calls are harmless: the view is detached only while it is attached, and the flag
     * stops place from updating a detached view.
     */
    fun remove() {
        body.animate().cancel()
        body.alpha = 1f
        if (addedToWindowManager) {
            manager.removeViewImmediate(root)
            addedToWindowManager = false
        }
    }
}
