package ru.dalvitra.driverassistant

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Small stand-in for androidx.compose.ui:ui-test-junit4 (not served by the Maven registry this
 * project is built with): reads the Compose semantics tree of an activity through the public
 * RootForTest interface, clicks through SemanticsActions.OnClick, and draws the windows into a PNG.
 */
object ComposeProbe {
    /** Let Compose recompose/layout/draw: run main-looper tasks and advance the frame clock. */
    fun settle(frames: Int = 10) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(frames) { looper.idleFor(Duration.ofMillis(16)) }
        looper.idle()
    }

    private fun composeRoots(view: View, out: MutableList<RootForTest> = mutableListOf()): List<RootForTest> {
        if (view is RootForTest) out += view
        if (view is ViewGroup) for (i in 0 until view.childCount) composeRoots(view.getChildAt(i), out)
        return out
    }

    /** Root views of every window (activity, dialogs, popups); android-all exposes this hidden API. */
    fun windowRoots(activity: Activity): List<View> {
        val wmg = android.view.WindowManagerGlobal.getInstance()
        val roots = wmg.viewRootNames.mapNotNull { wmg.getRootView(it) }
        return listOf(activity.window.decorView) + roots.filter { it !== activity.window.decorView }
    }

    fun nodes(activity: Activity): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { all += n; n.children.forEach(::walk) }
        windowRoots(activity).flatMap { composeRoots(it) }.forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return all
    }

    fun texts(activity: Activity): List<String> =
        nodes(activity).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Clicks the (merged) node whose text equals [label]. */
    fun click(activity: Activity, label: String) {
        val node = nodes(activity).firstOrNull { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } &&
                n.config.getOrNull(SemanticsActions.OnClick) != null
        } ?: error("no clickable node with text '$label'; texts=${texts(activity)}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /**
     * Software-draws the activity window, then every other window (dialogs, popups) over it at its
     * on-screen position, into a bitmap (needs @GraphicsMode(NATIVE)), and writes a PNG.
     */
    fun screenshot(activity: Activity, file: File): Bitmap {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        root.draw(canvas)
        for (w in windowRoots(activity).drop(1)) {
            if (w.width == 0 || w.height == 0) continue
            val lp = w.layoutParams as? android.view.WindowManager.LayoutParams
            if (lp != null && lp.dimAmount > 0f && (lp.flags and android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(android.graphics.Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val loc = IntArray(2).also { w.getLocationOnScreen(it) }
            // Robolectric does not place windows by gravity: centre dialogs ourselves
            if (loc[0] == 0 && loc[1] == 0 && lp != null && (lp.gravity and android.view.Gravity.CENTER) == android.view.Gravity.CENTER) {
                loc[0] = (root.width - w.width) / 2; loc[1] = (root.height - w.height) / 2
            }
            canvas.save(); canvas.translate(loc[0].toFloat(), loc[1].toFloat()); w.draw(canvas); canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bmp
    }
}
