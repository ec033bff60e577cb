/*
 * Deletes a shift's saved route and shared files off the main thread and reports any failure
 * through onError. Either way, it then bumps the revision counter and clears the sharing flag.
 */
package ru.dalvitra.driverassistant.product

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteRouteAndShares(
    onError: (String) -> Unit,
    context: Context,
    shift: Shift,
    revision: MutableIntState,
    sharing: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { deleteShareFiles(context, shift) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        onError("Не удалось удалить маршрут. Повторите.")
    } finally {
        // Runs after success, failure and cancellation alike, so the sharing flag cannot stay set.
        revision.intValue++
        sharing.value = false
    }
}
