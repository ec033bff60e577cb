package ru.dalvitra.driverassistant.track

import android.graphics.Bitmap
import java.io.File

/**
 * The written MP4 of the shift animation and its poster, the last frame, shown before playback.
 */
data class ShiftAnimationExport(val file: File, val poster: Bitmap)
