/*
 * Builds the screen that turns a shift into a shareable card or animation. It computes the
 * displayed figures at a fixed card time and bundles them with the user's toggles into one input
 * list. A keyed effect prepares a ShareAsset file from that list. When any input changes, the
 * previous effect is cancelled and its unsent file deleted, while a fresh state slot shows
 * progress until the new asset arrives. Sending opens a system chooser and marks the asset as
 * handed off so cleanup keeps it; for ended shifts a dialog saves a correction and bumps a version
 * counter that forces a new preparation.
 */
package ru.dalvitra.driverassistant.product

import android.animation.ValueAnimator
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.role
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/** Экран выгрузки итогов смены: предпросмотр, параметры карточки и отправка. */
@Composable
fun ShareScreen(
    shift: Shift,
    now: Long,
    modifier: Modifier,
    back: () -> Unit,
    error: (String) -> Unit
) {
    // The toggles and the format choice use rememberSaveable and survive activity recreation,
    // while the flags below use plain remember and reset to their defaults when the activity is
    // recreated.
    var showClean by rememberSaveable { mutableStateOf(true) }
    var showHourly by rememberSaveable { mutableStateOf(true) }
    var showTrips by rememberSaveable { mutableStateOf(true) }
    var showRoute by rememberSaveable { mutableStateOf(true) }
    var videoChosen by rememberSaveable { mutableStateOf(false) }
    // The animation format applies only to standalone shifts; for other shifts videoChosen may
    // stay true in saved state, yet video is false, so the card is an image.
    val video = videoChosen && shift.standalone
    // Set while the chooser is being opened or the correction save runs; it disables the toggles,
    // the format buttons and both actions.
    var sharing by remember { mutableStateOf(false) }
    // Incremented after each successful correction save; as part of shareInputs it forces a new
    // preparation even when every other input compares equal.
    var correctionVersion by remember { mutableIntStateOf(0) }
    var pendingShare by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The preparation effect outlives recompositions, so it reads the latest error callback
    // through this state rather than the one captured at launch.
    val currentError by rememberUpdatedState(error)
    // Время карточки фиксируется для смены: её конец или момент первого показа экрана.
    val cardTime = remember(shift) { shift.endedAt ?: now }
    // All figures are computed at cardTime, so an open shift's card does not drift while the
    // screen stays open; they are recomputed on each recomposition and compared by value inside
    // shareInputs.
    val finance = shift.displayFinances(cardTime)
    val finalDurationUnknown = shift.displayIncomplete()
    val finalDuration = shift.displayWorkMillis(cardTime)
    val tripCount = shift.displayTripCount()
    val mileageKnown = shift.displayMeters(cardTime) != null
    // Любое изменение входных данных заново готовит карточку.
    val shareInputs = listOf(
        shift,
        finance,
        showClean,
        showHourly,
        showTrips,
        showRoute,
        video,
        correctionVersion,
        finalDurationUnknown,
        finalDuration,
        tripCount,
        mileageKnown
    )
    // A new list is built on every recomposition, but remember compares keys with equals, so this
    // slot is replaced only when some element differs; the new slot starts with no asset, which
    // hides the old preview until preparation finishes.
    val preparedState = remember(shareInputs) { mutableStateOf<ShareAsset?>(null) }
    val preparedAsset by preparedState
    // Starts true for each new set of inputs and is cleared by the effect on both success and
    // failure.
    val loading = remember(shareInputs) { mutableStateOf(true) }

    // Keyed by the same list, so an input change cancels the running preparation, whose finally
    // block then removes its file, and starts a new one.
    LaunchedEffect(shareInputs) {
        var ready: ShareAsset? = null
        try {
            ready = prepareShare(
                context,
                shift,
                cardTime,
                finance,
                video,
                showRoute,
                showClean,
                showHourly,
                showTrips,
                finalDurationUnknown,
                finalDuration,
                tripCount,
                mileageKnown
            )
            // Writes go into the state object captured at launch, which is the one remembered for
            // these exact inputs.
            preparedState.value = ready
            loading.value = false
            // Keeps the coroutine suspended while the asset is shown, so the cleanup in finally
            // runs only when the inputs change or the screen leaves composition, not right after
            // preparation.
            awaitCancellation()
        } catch (e: CancellationException) {
            // Cancellation happens on every input change and must propagate rather than be
            // reported as a preparation error.
            throw e
        } catch (_: Exception) {
            currentError("Не удалось подготовить карточку. Откройте её ещё раз.")
        } finally {
            // Cleared on failure too, so the button label leaves the preparing text; with no asset
            // the send button still stays disabled.
            loading.value = false
            // An asset already passed to the chooser is kept; only files that were never sent are
            // removed here.
            ready?.takeIf { !it.handedOff }?.let { asset ->
                // Неотправленный файл освобождается и при отмене эффекта.
                withContext(NonCancellable + Dispatchers.IO) {
                    // The coroutine is already cancelled at this point, so NonCancellable is what
                    // lets this suspending call run at all; the IO dispatcher keeps the file work
                    // off the main thread.
                    deleteSharedFile(asset)
                }
            }
        }
    }

    // Rechecks the same conditions as the button's enabled flag; startActivity returns once the
    // chooser is launched, so sharing is true only for the length of this call and mainly blocks
    // re-entry.
    val share: () -> Unit = {
        val ready = preparedAsset
        if (ready != null && !sharing && !loading.value) {
            sharing = true
            try {
                context.startActivity(shareChooser(context, ready))
                // Marked only after startActivity succeeds, so a failed launch leaves the file to
                // the effect's cleanup, while a launched one is kept when inputs later change.
                ready.handedOff = true
            } catch (_: Exception) {
                error("Не удалось подготовить карточку. Повторите действие.")
            } finally {
                sharing = false
            }
        }
    }

    Column(modifier) {
        ScreenHeader("Поделиться результатом", back)
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Width-to-height ratio of the preview: 0.5625 is 9:16 for the image, and the
            // animation uses its own slightly wider portrait ratio.
            val aspectModifier = Modifier.fillMaxWidth().aspectRatio(if (video) 0.5869565f else 0.5625f)
            Text(
                "Маршрут хранится на телефоне 30 дней. Концы участков скрыты в радиусе 300 м; другие места всё ещё могут быть узнаваемы. OpenFreeMap получает запросы участка карты и IP, но не трек и не доход.",
                color = muted,
                fontSize = 12.sp
            )
            if (loading.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // The preview appears only once an asset is prepared; its description mirrors the
            // toggles and shows a dash for net income when the duration is incomplete.
            preparedAsset?.let { asset ->
                Box(modifier = Modifier.testTag("share-card")) {
                    SharePreview(
                        asset = asset,
                        description =
                            "${if (video) "Анимация" else "Карточка"} смены: " +
                                (if (showClean) "${if (finalDurationUnknown) "—" else money(finance.clean)} чистыми, " else "") +
                                "${compactDuration(finalDuration)}. " +
                                if (showRoute) "Карта маршрута с защитой концов" else "Маршрут скрыт",
                        modifier = aspectModifier
                            .testTag(if (video) "share-ready-video" else "share-ready-png")
                    )
                }
            }
            OriginalCard {
                Text("Что показать", fontSize = 20.sp)
                // The trips toggle is offered only for non-standalone shifts; showTrips keeps its
                // saved value and is still passed to preparation while hidden.
                val sections = listOf(
                    Triple("Чистый доход", showClean, { value: Boolean -> showClean = value }),
                    Triple("Чистыми в час", showHourly, { value: Boolean -> showHourly = value }),
                    Triple("Карта маршрута", showRoute, { value: Boolean -> showRoute = value })
                ) + if (shift.standalone) {
                    emptyList()
                } else {
                    listOf(Triple("Поездки", showTrips, { value: Boolean -> showTrips = value }))
                }
                // Each Triple destructures into label, current value and setter; flipping a switch
                // changes shareInputs and restarts preparation.
                sections.forEach { (label, checked, set) ->
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Text(label, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        Switch(
                            checked = checked,
                            onCheckedChange = set,
                            enabled = !sharing
                        )
                    }
                }
            }
            Text(
                "Рейтинг появится после подключения сервиса. GPS-маршрут не влияет на расчёт расходов.",
                color = muted,
                fontSize = 12.sp
            )
            if (shift.standalone) {
                Text("Формат", fontSize = 16.sp)
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    val density = LocalDensity.current
                    // The threshold grows with font scale: at fontScale 1.5, a width under 360 dp
                    // puts each format button on its own row, otherwise both share one row.
                    val columns = if (maxWidth < 240.dp * density.fontScale) 1 else 2
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        maxItemsInEachRow = columns
                    ) {
                        // false is the image button and true the animation button; each is marked
                        // selected when it matches the effective format and is exposed as a radio
                        // button for accessibility.
                        listOf(false, true).forEach { selectedVideo ->
                            val selected = video == selectedVideo
                            Button(
                                onClick = { videoChosen = selectedVideo },
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 64.dp)
                                    .testTag(if (selectedVideo) "share-format-video" else "share-format-png")
                                    .semantics {
                                        this.selected = selected
                                        role = Role.RadioButton
                                    },
                                enabled = !sharing,
                                shape = RoundedCornerShape(24.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (selected) Color(0xFF4B4259) else cardColor,
                                    contentColor = if (selected) Color(0xFFEBD8FF) else Color.White
                                ),
                                border = BorderStroke(1.dp, Color(if (selected) 0xFFC993FF else 0xFF514959)),
                                contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp)
                            ) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text(
                                        if (selectedVideo) "Анимация" else "Карточка",
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Medium
                                    )
                                    Text(
                                        if (selectedVideo) "MP4" else "PNG",
                                        color = Color(0xFFB7B2BF),
                                        fontSize = 12.sp
                                    )
                                }
                            }
                        }
                    }
                }
                Text(
                    if (video) "Появление показателей и прорисовка маршрута" else "Обычное изображение итогов смены",
                    color = muted,
                    fontSize = 14.sp
                )
            }
            // Enabled only when nothing is in progress and an asset exists; the label shows the
            // preparing text whenever sharing or loading is set.
            AzimuthButton(
                label = if (!sharing && !loading.value) "Поделиться" else "Подготовка…",
                action = share,
                modifier = Modifier.fillMaxWidth().testTag("share-send"),
                enabled = !sharing && !loading.value && preparedAsset != null
            )
            // Corrections are offered only for shifts that have ended.
            if (shift.endedAt != null) {
                TextButton(onClick = { pendingShare = true }, enabled = !sharing && !loading.value) {
                    Text("Это другая смена? Исправить")
                }
            }
        }
    }
    // On confirm, the preview is cleared and shareFromDialog runs in the screen's scope, which is
    // cancelled if the screen leaves composition.
    if (pendingShare) {
        AppAlertDialog(
            onDismissRequest = { pendingShare = false },
            title = { Text("Данные изменяются") },
            text = { Text("Новая смена не создаётся. При обрыве связи повторите сохранение — дубль будет защищён ключом.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingShare = false
                        sharing = true
                        val previous = preparedState.value
                        preparedState.value = null
                        scope.launch {
                            try {
                                shareFromDialog(context, shift, correctionVersion)
                                // Changing the version replaces the state slot and restarts the
                                // effect; the old effect's cleanup then deletes the asset that was
                                // hidden before the save.
                                correctionVersion++
                            } catch (e: CancellationException) {
                                throw e
                            } catch (_: Exception) {
                                // correctionVersion was not bumped, so the same slot is still
                                // current and the asset hidden before the save can be shown again.
                                preparedState.value = previous
                                error("Не удалось подготовить карточку. Повторите действие.")
                            } finally {
                                sharing = false
                            }
                        }
                    }
                ) { Text("Сохранить и открыть карточку") }
            },
            dismissButton = {
                TextButton(
                    onClick = { pendingShare = false }
                ) { Text("Отмена") }
            }
        )
    }
}

/**
 * Hosts a ShareMediaView for one asset and switches its playback from the lifecycle state and the
 * system animator setting.
 */
@Composable
private fun SharePreview(asset: ShareAsset, description: String, modifier: Modifier) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Воспроизведение только в состоянии RESUMED и при включённых системных анимациях.
    val playback = remember(asset) { mutableStateOf(false) }
    // Re-registered for each asset or lifecycle; sync runs once immediately and then on every
    // lifecycle event, so the animator setting is re-read only at those moments.
    DisposableEffect(asset, lifecycle) {
        fun sync() {
            playback.value =
                ValueAnimator.areAnimatorsEnabled() &&
                    lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        val observer = LifecycleEventObserver { _, _ -> sync() }
        lifecycle.addObserver(observer)
        sync()
        onDispose { lifecycle.removeObserver(observer) }
    }
    // The factory captures the asset, so key recreates the view when the asset changes, and
    // onRelease releases the old view as it leaves.
    key(asset) {
        // update reads playback.value and re-runs when it changes, starting or stopping playback
        // and refreshing the accessibility description.
        AndroidView(
            factory = { ShareMediaView(it, asset) },
            modifier = modifier,
            onRelease = { it.release() },
            update = {
                it.play(playback.value)
                it.contentDescription = description
            }
        )
    }
}
