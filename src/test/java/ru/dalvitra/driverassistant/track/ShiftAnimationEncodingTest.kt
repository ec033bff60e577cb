package ru.dalvitra.driverassistant.track

import android.media.MediaFormat
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Robolectric's MediaCodec is a pass-through (no H.264 is made) and its MediaMuxer writes the
 * samples as they come; what runs here is the frame pipeline and the file handling.
 */
@RunWith(RobolectricTestRunner::class)
class ShiftAnimationEncodingTest {
    private val directory: File = Files.createTempDirectory("shares").toFile()

    @Before
    fun encoder() {
        val frameBytes = 540 * 920 * 3 / 2
        ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            ShadowMediaCodec.CodecConfig(frameBytes, frameBytes) { input, output -> output.put(input) },
        )
    }

    @Test
    fun handsEveryFrameToTheEncoder() {
        val progress = mutableListOf<Float>()
        val file = ShiftAnimationEncoding.write(directory, 540, 920, {}) { at, pixels ->
            progress += at
            pixels.fill(0xFFFFFFFF.toInt())
        }
        assertEquals(0f, progress.first())
        assertEquals(1f, progress.last())
        // White in BT.601 limited range is Y 235, so the frames reached the muxed file.
        assertTrue(file.isFile && file.readBytes().count { it == 235.toByte() } >= 540 * 920 * progress.size)
    }

    @Test
    fun cancelledExportLeavesNoFile() {
        var frames = 0
        assertThrows(CancellationException::class.java) {
            ShiftAnimationEncoding.write(directory, 540, 920, { if (frames == 3) throw CancellationException() }) { _, _ -> frames++ }
        }
        assertEquals(emptyList<String>(), directory.list()!!.toList())
    }
}
