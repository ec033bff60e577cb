/*
 * Removes a shift's route from the route store and wipes the whole shares folder in the cache.
 */
package ru.dalvitra.driverassistant.product

import android.content.Context
import ru.dalvitra.driverassistant.track.RouteStore
import java.io.File

internal fun deleteShareFiles(context: Context, shift: Shift): Boolean {
    RouteStore(context).use { it.delete(shift.id) }
    // Only the folder removal's outcome is returned.
    return File(context.cacheDir, "shares").deleteRecursively()
}
