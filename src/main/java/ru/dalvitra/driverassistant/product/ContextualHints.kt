/*
 * Shows contextual hint popups anchored to on-screen elements, coordinated through a HintStore
 * read from a composition local. ProvideContextualHints must wrap the screen: it builds the store
 * over a private SharedPreferences file and refreshes it whenever any preference changes. Each
 * HintTarget tracks its content's window bounds. When its hint is eligible and the store's single
 * active slot is free, it waits half a second and then claims that slot if it is still free. Only
 * the claiming target composes HintPopup, which dims the window except for a rounded hole around
 * the target and places HintCard on whichever side of the target has more room.
 */
package ru.dalvitra.driverassistant.product

import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay

/**
 * Delay between a target becoming eligible and claiming the slot. If eligibility or the active
 * slot changes first, the LaunchedEffect restarts and the pending claim is cancelled.
 */
private const val HINT_ENGAGEMENT_MS = 500L

/**
 * Null by default, so a HintTarget outside ProvideContextualHints renders its content but never
 * shows a hint.
 */
val LocalHintStore = staticCompositionLocalOf<HintStore?> { null }

/**
 * Whether auto-popup hinting is allowed on the current screen.
 */
val LocalHintsAllowed = compositionLocalOf { true }

@Composable
fun ProvideContextualHints(enabled: Boolean = true, content: @Composable () -> Unit) {
    val appContext = LocalContext.current.applicationContext
    val preferences = remember(appContext) {
        appContext.getSharedPreferences("contextual_hints", android.content.Context.MODE_PRIVATE)
    }
    val store = remember(preferences) { HintStore(preferences) }
    DisposableEffect(preferences, store) {
        // Refreshes on any key change, including writes that don't go through this store.
        // SharedPreferences keeps listeners only weakly; capturing the listener in onDispose keeps
        // it alive while the effect lives.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> store.refresh() }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // The enabled flag becomes LocalHintsAllowed for the whole subtree, so a screen can suppress
    // every target below it at once.
    CompositionLocalProvider(LocalHintStore provides store, LocalHintsAllowed provides enabled, content = content)
}

@Composable
fun HintTarget(
    hint: ContextHint,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit
) {
    val store = LocalHintStore.current
    // Compared with hintStore.active to tell whether this target currently owns the slot.
    val claim = remember(hint) { HintClaim(hint) }
    // Starts as Rect.Zero, which is empty, so nothing is eligible before the first layout pass.
    var target by remember { mutableStateOf(Rect.Zero) }
    var fullyVisible by remember { mutableStateOf(false) }
    // Example: a 100×40 px target clipped to 100×30 px fails because 30 < 39. The minus one only
    // absorbs rounding.
    val positionedModifier = modifier
        .testTag("hint-target:${hint.name}")
        .onGloballyPositioned { coordinates ->
            target = coordinates.boundsInWindow()
            // Window bounds are clipped, so a partly off-screen target is smaller than its own size.
            fullyVisible = target.width >= coordinates.size.width - 1 &&
                target.height >= coordinates.size.height - 1 &&
                !target.isEmpty
        }
    Box(modifier = positionedModifier) { content() }

    // Without a provider the target ends here as a plain Box.
    val hintStore = store ?: return
    val density = LocalDensity.current
    // Any nonzero bottom IME inset makes the target ineligible.
    val keyboardVisible = WindowInsets.ime.getBottom(density) > 0
    // A non-fully-visible target never becomes eligible, so a queued engagement
    // timer is cancelled and no popup can open around a detached anchor.
    val eligible = LocalHintsAllowed.current && enabled && !keyboardVisible &&
        fullyVisible && hintStore.eligible(hint)
    // Reading active during composition makes a change of the slot restart the effect below. A
    // target waiting while another hint is shown therefore retries once that hint releases the
    // slot.
    val currentActive = hintStore.active
    LaunchedEffect(eligible, currentActive) {
        if (eligible && hintStore.active == null) {
            // active is checked again after the delay because another target may have claimed the
            // slot meanwhile.
            delay(HINT_ENGAGEMENT_MS)
            if (hintStore.active == null) hintStore.active = claim
        } else if (!eligible && hintStore.active == claim) {
            hintStore.active = null
        }
    }
    DisposableEffect(hintStore, hint) {
        // Frees the slot when the target leaves composition or its hint changes; otherwise a
        // removed target would block every other hint.
        onDispose { if (hintStore.active == claim) hintStore.active = null }
    }
    if (!eligible || hintStore.active != claim) return
    // The close button, the confirm button and the popup's dismiss request all call
    // hintStore.dismiss. The weighted text button calls hintStore.disable.
    HintPopup(
        hint = hint,
        target = target,
        dismiss = {
            hintStore.dismiss(hint)
        },
        disable = hintStore::disable
    )
}

@Composable
private fun HintPopup(
    hint: ContextHint,
    target: Rect,
    dismiss: () -> Unit,
    disable: () -> Unit
) {
    val density = LocalDensity.current
    // Captured outside Popup and provided again inside it, so the popup's composition uses the
    // same density and view configuration as the screen.
    val viewConfiguration = LocalViewConfiguration.current
    // The popup fills the window; the card itself is placed by the layout below.
    val placement = remember {
        // Always returns a zero offset, so the popup's origin is the window's top-left and the
        // window-space target rect can be used directly.
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize
            ): IntOffset = IntOffset.Zero
        }
    }
    Popup(
        popupPositionProvider = placement,
        onDismissRequest = dismiss,
        properties = PopupProperties(focusable = true, dismissOnClickOutside = false, clippingEnabled = false)
    ) {
        CompositionLocalProvider(LocalDensity provides density, LocalViewConfiguration provides viewConfiguration) {
            // Subcomposition lets the card be measured first, so its height can drive both card
            // placement and the arrow drawn in the background.
            SubcomposeLayout(modifier = Modifier.fillMaxSize().testTag("hint:${hint.name}").semantics {
                paneTitle = "Подсказка Азимута"
            }) { availableConstraints ->
                val width = availableConstraints.maxWidth
                val height = availableConstraints.maxHeight
                val horizontalMargin = 16.dp.roundToPx()
                val cardGap = 48.dp.roundToPx()
                val arrowGap = 22.dp.roundToPx()
                // Widens the highlight by 5 dp on each side, so the hole and outline don't touch
                // the target.
                val targetRect = target.inflate(5.dp.toPx())
                val topSpace = (targetRect.top - cardGap - arrowGap).toInt().coerceAtLeast(0)
                val bottomSpace = (height - targetRect.bottom - cardGap - arrowGap).toInt().coerceAtLeast(0)
                // Example at density 1: height 2000, targetRect top 300 and bottom 400. That gives
                // topSpace 300−48−22 = 230 and bottomSpace 2000−400−70 = 1530, so the card goes
                // below. A tie also places it below.
                val placeAbove = topSpace > bottomSpace
                // Window width minus 16 dp margins on each side, capped at 358 dp. For example,
                // 360 px at density 1 gives 328. The floor of 1 keeps the Constraints valid on
                // very narrow windows.
                val cardWidth = (width - horizontalMargin * 2).coerceAtLeast(1)
                    .coerceAtMost(358.dp.roundToPx())
                val measuredCard = subcompose("card") {
                    HintCard(hint, dismiss, disable)
                }.single().measure(
                    Constraints(cardWidth, cardWidth, 0, maxOf(topSpace, bottomSpace).coerceAtLeast(1))
                )
                // The card is centred horizontally whatever the target's x position.
                val cardX = ((width - cardWidth) / 2)
                // Above the target, the card's bottom sits arrowGap above the highlight. Below it,
                // the card's top sits arrowGap under the highlight.
                val cardY = if (placeAbove) {
                    (targetRect.top - arrowGap - measuredCard.height).toInt()
                } else {
                    (targetRect.bottom + arrowGap).toInt()
                }
                val overlay = subcompose("background") {
                    Canvas(Modifier.fillMaxSize()) {
                        val screen = Path().apply { addRect(Rect(0f, 0f, size.width, size.height)) }
                        val hole = Path().apply {
                            addRoundRect(RoundRect(targetRect, CornerRadius(22.dp.toPx())))
                        }
                        // The difference path dims everything except the rounded hole, then the
                        // hole gets an accent outline.
                        drawPath(Path.combine(PathOperation.Difference, screen, hole), Color.Black.copy(alpha = 0.68f))
                        drawPath(hole, accent, style = Stroke(2.dp.toPx()))
                        // The arrow follows the target's centre but is clamped 24 dp inside the
                        // card's edges, so it always starts on the card.
                        val arrowX = target.center.x.coerceIn(
                            cardX + 24.dp.toPx(),
                            cardX + cardWidth - 24.dp.toPx()
                        )
                        val cardEdgeY = if (placeAbove) cardY.toFloat() + measuredCard.height else cardY.toFloat()
                        // The tip points 9 dp away from the card edge toward the target; the base
                        // is 18 dp wide.
                        val tipY = cardEdgeY + if (placeAbove) 9.dp.toPx() else -9.dp.toPx()
                        val arrow = Path().apply {
                            moveTo(arrowX - 9.dp.toPx(), cardEdgeY)
                            lineTo(arrowX, tipY)
                            lineTo(arrowX + 9.dp.toPx(), cardEdgeY)
                            close()
                        }
                        drawPath(arrow, Color(0xFF26212E))
                    }
                }.single().measure(Constraints.fixed(width, height))
                layout(width, height) {
                    overlay.place(0, 0)
                    // The card is never placed closer than cardGap to the window top.
                    measuredCard.place(cardX, cardY.coerceAtLeast(cardGap))
                }
            }
        }
    }
}

@Composable
private fun HintCard(hint: ContextHint, dismiss: () -> Unit, disable: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(22.dp),
        color = Color(0xFF26212E),
        border = BorderStroke(1.dp, Color(0xFF655078))
    ) {
        BoxWithConstraints(Modifier.testTag("hint-card")) {
            // Below 240 dp of available height, padding and the gap above the buttons shrink.
            val compact = maxHeight < 240.dp
            Column(Modifier.padding(if (compact) 12.dp else 20.dp)) {
                // A scrollable body keeps the buttons reachable when the copy is long;
                // the end padding leaves room for the close button.
                Column(
                    Modifier.weight(1f, fill = false).padding(end = 40.dp)
                        .verticalScroll(rememberScrollState())
                        .testTag("hint-text")
                ) {
                    Text("ПОДСКАЗКА АЗИМУТА", color = accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    Text(hint.title, fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp)
                    Spacer(Modifier.height(10.dp))
                    Text(
                        hint.text,
                        color = Color(0xFFD4CDDB),
                        fontSize = 14.sp,
                        lineHeight = 21.sp
                    )
                }
                Spacer(Modifier.height(if (compact) 8.dp else 16.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weighted to take the row width left after the confirm button, with zero
                    // padding and one line so it fits narrow cards.
                    TextButton(
                        onClick = disable,
                        modifier = Modifier.weight(1f).testTag("hint-disable"),
                        shape = RectangleShape,
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Text("НЕ ПОКАЗЫВАТЬ", fontSize = 12.sp, maxLines = 1)
                    }
                    Button(
                        onClick = dismiss,
                        modifier = Modifier.testTag("hint-understood"),
                        shape = RoundedCornerShape(12.dp),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
                    ) {
                        Text("ПОНЯТНО", maxLines = 1)
                    }
                }
            }
            // Overlays the top-end corner of the Box, outside the Column's padding, with a 44 dp
            // touch area. It calls the same dismiss as the confirm button.
            IconButton(
                onClick = dismiss,
                modifier = Modifier.align(Alignment.TopEnd)
                    .padding(top = 4.dp, end = 4.dp)
                    .size(44.dp)
                    .testTag("hint-close")
            ) { Text("×", fontSize = 24.sp) }
        }
    }
}
