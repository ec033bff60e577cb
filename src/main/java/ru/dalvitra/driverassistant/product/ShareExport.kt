/*
 * Builds a shareable shift result and the intent that sends it. prepareShare first clears day-old
 * share files and prunes the route store, then reads the shift's route points off the main thread.
 * It either hands them to ShiftAnimation for a file plus poster, or renders a PNG route card with
 * an optional map snapshot into the shares cache. The preview comes from the poster or is decoded
 * from the written file. shareChooser exposes that file through a FileProvider URI, and
 * shareFromDialog only rewrites the shift in the database.
 */
package ru.dalvitra.driverassistant.product

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import ru.dalvitra.driverassistant.track.GraphiteMap
import ru.dalvitra.driverassistant.track.RouteCard
import ru.dalvitra.driverassistant.track.RouteStore
import ru.dalvitra.driverassistant.track.RouteTrack
import ru.dalvitra.driverassistant.track.ShiftAnimation

/**
 * Builds the shareable result of a shift: either an animation or a PNG route card
 * written to the "shares" cache directory. On failure the partial file is removed.
 */
suspend fun prepareShare(
    context: Context,
    shift: Shift,
    now: Long,
    finance: ShiftFinance,
    animation: Boolean,
    map: Boolean,
    clean: Boolean,
    hourly: Boolean,
    trips: Boolean,
    incomplete: Boolean = false,
    workMillis: Long = shift.workMillis(now),
    tripCount: Int = shift.completedTripCount(),
    mileageKnown: Boolean = shift.enteredMeters() != null
): ShareAsset {
    val directory = File(context.cacheDir, "shares")
    val points = withContext(Dispatchers.IO) {
        // check throws if the directory neither exists nor can be created, so nothing is read or
        // rendered without a place to write.
        check(directory.isDirectory || directory.mkdirs())
        // Share files older than a day are removed
        directory.listFiles()?.forEach { f ->
            if (f.lastModified() < System.currentTimeMillis() - 86_400_000L) f.delete()
        }
        // The store is pruned by the current time before this shift's points are read, and use
        // closes it before leaving the IO block.
        RouteStore(context).use { store ->
            store.prune(System.currentTimeMillis())
            store.read(shift.id)
        }
    }

    // These are declared outside try so that the catch can delete a partial file and recycle the
    // poster whichever step failed.
    var file: File? = null
    var poster: Bitmap? = null
    try {
        if (animation) {
            val animated = ShiftAnimation.create(
                context, shift, now, finance, points,
                map, clean, hourly
            )
            file = animated.file
            poster = animated.poster
        } else {
            val mapSegments = withContext(Dispatchers.Default) {
                if (map) RouteTrack.publicSegments(points) else emptyList()
            }
            val mapBitmap = GraphiteMap.snapshot(context, mapSegments)
            var bitmap: Bitmap? = null
            try {
                withContext(Dispatchers.Default) {
                    // The lambda passed to render runs ensureActive, so a cancelled share can stop
                    // rendering partway.
                    bitmap = RouteCard.render(
                        context, shift, now, points, map, clean, hourly,
                        trips, { ensureActive() },
                        mapBitmap, finance,
                        incomplete, workMillis,
                        tripCount, mileageKnown
                    )
                }
                withContext(Dispatchers.IO) {
                    // A random UUID name keeps shares prepared at the same time from writing to
                    // the same file.
                    file = File(directory, "azimuth-${UUID.randomUUID()}.png")
                    // If compress returns false, check throws and the catch deletes the file.
                    FileOutputStream(file!!).use { output ->
                        check(bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, output))
                    }
                }
            } finally {
                // Both bitmaps are released once the PNG is written or rendering fails; the
                // preview is decoded from the file, not from these.
                bitmap?.recycle()
                mapBitmap?.recycle()
            }
        }
        val ready = checkNotNull(file)
        val preview: Drawable? = if (poster != null) {
            BitmapDrawable(context.resources, poster)
        } else {
            withContext(Dispatchers.IO) {
                // The software allocator keeps the decoded preview out of hardware bitmap memory.
                ImageDecoder.decodeDrawable(ImageDecoder.createSource(ready)) { decoder, _, _ ->
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE)
                }
            }
        }
        // A cancellation arriving after the file is ready still throws here, so the catch deletes
        // the file instead of returning it.
        coroutineContext.ensureActive()
        return ShareAsset(ready, preview!!, animation)
    } catch (e: Throwable) {
        poster?.recycle()
        // NonCancellable lets the deletion run even when the failure being handled is itself a
        // cancellation.
        withContext(NonCancellable + Dispatchers.IO) {
            file?.delete()
        }
        throw e
    }
}

/**
 * The correction confirmed on the share screen: the shift is saved again as it stands (no new
 * shift), and the screen then prepares its card anew; [version] counts the corrections made there.
 */
internal suspend fun shareFromDialog(context: Context, shift: Shift, version: Int) {
    withContext(Dispatchers.IO) { ProductDatabase(context).use { it.updateShift(shift) } }
}

fun shareChooser(context: Context, asset: ShareAsset): Intent {
    // The authority is the package name plus ".updates"; getUriForFile throws
    // IllegalArgumentException if no FileProvider declares it or the file lies outside its paths.
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.updates",
        asset.file
    )
    val send = Intent(Intent.ACTION_SEND)
        .setType(if (asset.video) "video/mp4" else "image/png")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Setting clipData as well lets the read-URI grant reach the app chosen in the chooser.
    send.clipData = ClipData.newRawUri("Результат смены", uri)
    return Intent.createChooser(send, "Поделиться результатом")
}
