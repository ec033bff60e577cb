/*
 * Exports a shift animation through a test AVC encoder that counts each non-empty input and copies
 * it unchanged to the output. The first test expects 150 frames, a 540×920 poster and a file
 * exactly 150 frames long. The second cancels the export once three frames are counted and expects
 * no file left in the cache's shares folder. The encoder is registered before each test, and
 * frames and onFrame are test fields that its callback updates.
 */
package ru.dalvitra.driverassistant.track

import android.media.MediaFormat
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.math.BigDecimal
import java.math.BigDecimal.ZERO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec
import ru.dalvitra.driverassistant.product.DriverConfig
import ru.dalvitra.driverassistant.product.Shift
import ru.dalvitra.driverassistant.product.ShiftFinance

/**
 * Robolectric's MediaCodec passes each frame through unencoded (no H.264 is made here) and its
 * MediaMuxer writes the samples as they come, so these tests see the frames and the file handling.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShiftAnimationTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * 1.5 bytes per pixel: 540 × 920 × 3 / 2 = 745 200 bytes per frame.
     */
    private val frameBytes = 540 * 920 * 3 / 2
    private var frames = 0
    /**
     * Runs after each frame is copied, so a test can act at a chosen frame count.
     */
    private var onFrame: () -> Unit = {}
    private val start = 1_700_000_000_000L
    private val shift = Shift("s1", start, start + 7_200_000, null, null, DriverConfig(0, 0, 0, 0, 0, 0, 0, 0, 10_000), standalone = true, reportedIncome = 500_000)
    private val finance = ShiftFinance(ZERO, ZERO, ZERO, ZERO, ZERO, ZERO, BigDecimal(5_000), emptyList())

    @Before
    fun encoder() {
        // Input and output buffers are both one frame long; an empty input is copied but not
        // counted.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(frameBytes, frameBytes) { input, output ->
            if (input.hasRemaining()) frames++
            output.put(input)
            onFrame()
        })
    }

    /**
     * The map is off, so the frames need no map tiles.
     */
    private suspend fun create() = ShiftAnimation.create(context, shift, start + 7_200_000, finance, emptyList(), showMap = false, showClean = true, showHourly = true)

    @Test
    fun handsEveryFrameToTheEncoderAndKeepsThePoster() = runBlocking {
        val export = create()
        assertEquals(150, frames)
        assertEquals(540 to 920, export.poster.width to export.poster.height)
        // This holds only because each sample written is one raw frame of frameBytes.
        assertEquals(150L * frameBytes, export.file.length())
    }

    @Test
    fun cancelledExportLeavesNoFile() = runBlocking {
        // The export runs on Default so that the hook can cancel it from the codec callback while
        // this coroutine waits in join.
        val job = launch(Dispatchers.Default) { create() }
        onFrame = { if (frames == 3) job.cancel() }
        job.join()
        assertTrue(frames < 150)
        // A cancelled export must remove its partial file, so the shares folder is missing or
        // empty.
        assertEquals(emptyList<String>(), File(context.cacheDir, "shares").list().orEmpty().toList())
    }
}
