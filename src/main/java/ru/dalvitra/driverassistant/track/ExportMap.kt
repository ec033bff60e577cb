/*
 * Bundles a map bitmap with track point segments, one inner list each.
 */
package ru.dalvitra.driverassistant.track

import android.graphics.Bitmap
import android.graphics.PointF

data class ExportMap(val bitmap: Bitmap, val segments: List<List<PointF>>)
