/*
 * Renders ShareScreen for a two-hour shift inside AzimuthTheme in a Robolectric activity with
 * native graphics, so the route card is really drawn as a PNG under cacheDir/shares. The local
 * card() polls until the screen carries the "share-ready-png" tag and the directory holds exactly
 * one file. The test then toggles an option to rebuild the card, and checks that the old file is
 * gone and the new one is 1080×1920. It shares that card, then checks that a correction which
 * fails to save reports one error and keeps the same card.
 */
package ru.dalvitra.driverassistant.product

import android.content.Intent
import android.graphics.BitmapFactory
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.dalvitra.driverassistant.ComposeProbe

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareScreenTest {
    @Test
    fun preparesTheRouteCardReleasesAStaleOneAndSharesThePng() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val start = 1_700_000_000_000L
        // The shift runs from start to start + 7_200_000 ms (two hours) and is not tied to any
        // store.
        val shift = Shift("s1", start, start + 7_200_000, null, null, DriverConfig(0, 0, 0, 0, 0, 0, 0, 0, 10_000))
        val errors = mutableListOf<String>()
        // The trailing lambda collects every error message the screen reports into errors; now is
        // passed as the shift's end.
        activity.setContent { AzimuthTheme { ShareScreen(shift, start + 7_200_000, Modifier, {}) { errors += it } } }
        val shares = File(activity.cacheDir, "shares")
        fun card(): File {
            // Up to 1500 rounds of one settle plus a 20 ms sleep, roughly 30 s, before giving up.
            repeat(1500) {
                ComposeProbe.settle(1)
                val ready = ComposeProbe.nodes(activity).any { it.config.getOrNull(SemanticsProperties.TestTag) == "share-ready-png" }
                // The file counts only when the ready tag is present and shares holds exactly one
                // file. singleOrNull gives null for none or several, so an old card lying beside a
                // new one keeps the loop waiting.
                shares.listFiles()?.singleOrNull()?.takeIf { ready }?.let { return it }
                Thread.sleep(20)
            }
            // The failure message lists the collected errors and the visible texts to show where
            // the screen stopped.
            error("no card; errors=$errors texts=${ComposeProbe.texts(activity)}")
        }
        val first = card()
        // Turning off "Чистый доход" prepares the card anew; the first file, never sent, is deleted.
        ComposeProbe.nodes(activity).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        val second = card()
        assertFalse(first.exists())
        val png = second.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // The card is decoded from its bytes, so this checks the written PNG itself, not a layout
        // size.
        assertEquals(1080 to 1920, png.width to png.height)
        ComposeProbe.click(activity, "Поделиться")
        // The started activity wraps the send intent in EXTRA_INTENT, as a chooser does; its type
        // is read from that inner intent.
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", sent.type)
        assertTrue(errors.isEmpty() && second.exists())
        // A correction that fails to save (this shift is in no store) keeps the card to share.
        ComposeProbe.click(activity, "Это другая смена? Исправить")
        ComposeProbe.click(activity, "Сохранить и открыть карточку")
        // Waits up to 100 rounds for the failure to arrive, and stops settling once an error is
        // recorded.
        repeat(100) { if (errors.isEmpty()) { ComposeProbe.settle(1); Thread.sleep(20) } }
        assertEquals(listOf("Не удалось подготовить карточку. Повторите действие."), errors)
        // card() must return the very same file, so the failed correction neither deleted nor
        // replaced it.
        assertEquals(second, card())
    }
}
