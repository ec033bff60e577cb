/*
 * Removes a shift's share files off the main thread and turns any exception into an onError
 * message; afterwards revision is bumped and sharing cleared.
 */
package ru.dalvitra.driverassistant.product

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun deleteRoute(
    context: Context,
    onError: (String) -> Unit,
    shift: Shift,
    revision: MutableIntState,
    sharing: MutableState<Boolean>,
) {
    try {
        try {
            withContext(Dispatchers.IO) { deleteShareFiles(context, shift) }
        } catch (_: Exception) { onError("Не удалось удалить маршрут. Повторите.") }
    } finally {
        // This sits in finally, so observers refresh and sharing resets even if onError throws.
        revision.intValue += 1
        sharing.value = false
    }
}
