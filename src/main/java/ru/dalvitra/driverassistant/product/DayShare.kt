/*
 * Shows one day's earnings as a card with a button that shares the card as a PNG image. The card's
 * draw modifier records its content into a graphics layer, and the share action later turns that
 * layer into a bitmap. A working flag blocks a second export while one runs. Export failures reach
 * the caller only as a message through the error callback.
 */
package ru.dalvitra.driverassistant.product

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The back callback goes to the header, and error receives a user-facing message when the image
 * cannot be prepared.
 */
@Composable
fun DayShareScreen(day: DayEarnings, modifier: Modifier, back: () -> Unit, error: (String) -> Unit) {
    // The card's drawing and the share export both use this layer, so it holds pixels only after
    // the card has been drawn at least once.
    val graphics = rememberGraphicsLayer()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val resources = LocalResources.current
    // While true, the share lambda ignores taps and the button is disabled, so only one export
    // runs at a time.
    var working by remember { mutableStateOf(false) }
    Surface(modifier = modifier, color = background, contentColor = Color.White) {
        Column(Modifier.fillMaxSize()) {
            ScreenHeader("Поделиться результатом", back)
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // The card is drawn through the recorded layer. Background and padding come after
                // drawWithContent in the chain, so the captured image includes the card background
                // and inner spacing.
                Column(Modifier.fillMaxWidth().testTag("day-share-card").drawWithContent { graphics.record { this@drawWithContent.drawContent() }; drawLayer(graphics) }.background(background).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text("Азимут · Заработок за день")
                    Text(day.day.format(dayDateFormat))
                    DayResultCard(day)
                    DayWorkMetrics(day)
                }
                // Renders the card to a PNG in the cache (pruning files older than a day) and opens the share chooser.
                val share = { if (!working) scope.launch {
                    // The file variable lives outside the try so every catch branch can delete a
                    // partly written PNG.
                    working = true; var file: File? = null
                    // The cutoff is 24*60*60*1000 = 86,400,000 ms before now. A failed mkdirs or
                    // compress makes check throw, which the Exception branch reports.
                    try { val bitmap = graphics.toImageBitmap().asAndroidBitmap(); file = withContext(Dispatchers.IO) { val dir = File(context.cacheDir, "shares").also { check(it.isDirectory || it.mkdirs()) }; dir.listFiles()?.filter { it.lastModified() < System.currentTimeMillis() - 24*60*60*1000 }?.forEach { it.delete() }; File(dir, "azimuth-day-${UUID.randomUUID()}.png").also { f -> f.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) } } }
                        // The file was assigned just above; this only narrows its type to
                        // non-null.
                        val target = requireNotNull(file)
                        context.startActivity(shareChooser(context, ShareAsset(target, BitmapDrawable(resources, bitmap))))
                    } catch (error: CancellationException) { file?.delete(); throw error } catch (_: Exception) { error("Не удалось подготовить карточку. Повторите действие."); file?.delete() } catch (failure: Throwable) { file?.delete(); throw failure } finally { working = false }
                } }
                // The label and the enabled state both follow working.
                AzimuthButton(if (working) "Подготовка…" else "Поделиться", share, Modifier.fillMaxWidth(), !working, true)
            }
        }
    }
}
