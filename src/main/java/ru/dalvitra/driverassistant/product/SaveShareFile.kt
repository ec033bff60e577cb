/*
 * Writes a bitmap as a full-quality PNG into a shares folder under the app cache, first deleting
 * entries there last modified over a day ago.
 */
package ru.dalvitra.driverassistant.product

import android.content.Context
import android.graphics.Bitmap

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

internal fun saveShareFile(context: Context, ready: Bitmap): File {
    val folder = File(context.cacheDir, "shares").apply { mkdirs() }
    // 86_400_000 ms is 24 hours; a null listing skips the cleanup.
    folder.listFiles()
        ?.filter { it.lastModified() < System.currentTimeMillis() - 86_400_000 }
        ?.forEach { it.delete() }
    // A random UUID keeps each file name distinct, and check throws if compression fails.
    return File(folder, "azimuth-${UUID.randomUUID()}.png").also { file ->
        FileOutputStream(file).use { stream ->
            check(ready.compress(Bitmap.CompressFormat.PNG, 100, stream))
        }
    }
}
