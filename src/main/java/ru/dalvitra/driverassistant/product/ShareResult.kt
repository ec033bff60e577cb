/*
 * Shares a finished card by saving the bitmap to a cache file on the IO dispatcher and exposing it
 * through a FileProvider content URI. It then opens the system chooser with a send intent that
 * grants read access. Cancellation is rethrown, other failures go to onError, and sharing is
 * cleared in every case.
 */
package ru.dalvitra.driverassistant.product

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun shareResult(
    context: Context,
    onError: (String) -> Unit,
    ready: Bitmap,
    sharing: MutableState<Boolean>,
) {
    try {
        val file = withContext(Dispatchers.IO) { saveShareFile(context, ready) }
        val uri = FileProvider.getUriForFile(
            context, context.packageName + ".updates",
            file,
        )
        val intent = Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Setting clipData to the same URI lets the read grant reach the target picked in the
        // chooser.
        intent.clipData = ClipData.newRawUri("Результат смены", uri)
        context.startActivity(Intent.createChooser(intent, "Поделиться результатом"))
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        onError("Не удалось подготовить карточку. Повторите действие.")
    } finally {
        sharing.value = false
    }
}
