/*
 * Pairs a media file with its preview drawable; video marks a playable clip.
 */
package ru.dalvitra.driverassistant.product

import android.graphics.drawable.Drawable

import java.io.File

class ShareAsset(
    val file: File,
    val preview: Drawable,
    val video: Boolean = false,
) {
    var handedOff = false
}
