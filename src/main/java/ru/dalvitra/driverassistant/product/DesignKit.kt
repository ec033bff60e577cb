/*
 * Shared Compose building blocks in the app's dark colours: dialogs and menus that keep the
 * caller's density, cards and rows for parameters and operations, a one-line amount whose font
 * shrinks to fit, and a date and time row driven by the platform pickers. The dialog and menu
 * wrappers read LocalDensity and LocalViewConfiguration at the call site and provide them again
 * inside the new window. HeroAmount gets its width from BoxWithConstraints and its size from
 * fittedFontSize. OperationDateTime opens DatePickerDialog, then TimePickerDialog from its
 * callback, and reports one epoch-millisecond value through change.
 */
package ru.dalvitra.driverassistant.product

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Button labels of the route permission dialog. */
internal object DialogCopy {
    const val ROUTE_PERMISSION_SETTINGS = "Открыть настройки"
    const val LATER = "Позже"
}

/**
 * A dialog or popup window gets the window's own density and view configuration; the caller's
 * (scaled by AzimuthTheme) are captured here and provided again inside it.
 */
@Composable
private fun keepScale(content: @Composable () -> Unit): @Composable () -> Unit {
    // These are read while the caller composes, before Dialog creates its window, and the returned
    // lambda closes over them, so the values inside are the caller's and not the window's.
    val density = LocalDensity.current
    val viewConfiguration = LocalViewConfiguration.current
    return {
        CompositionLocalProvider(
            LocalDensity provides density,
            LocalViewConfiguration provides viewConfiguration,
            content = content,
        )
    }
}

/**
 * Every dialog of the app goes through keepScale here, so text and touch slop inside the dialog
 * match the screen that opened it.
 */
@Composable
fun AppDialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    content: @Composable () -> Unit,
) = Dialog(onDismissRequest, properties, keepScale(content))

// An alert in the app's colours: title, text, then the buttons at the end of a row.
@Composable
fun AppAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) = AppDialog(onDismissRequest) {
    // The caller's modifier comes before the background, so any size or padding it adds sits
    // outside the rounded card, and the 24dp padding sits inside it.
    Column(
        modifier.background(cardColor, RoundedCornerShape(28.dp)).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // A null slot adds no child, so the 16dp gaps appear only between the parts that are
        // present; ProvideTextStyle sets only the default style, so a Text inside the slot can
        // still override colour or size.
        if (title != null) ProvideTextStyle(TextStyle(color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp), title)
        if (text != null) ProvideTextStyle(TextStyle(color = muted, fontSize = 14.sp, lineHeight = 20.sp), text)
        // Arrangement.spacedBy with Alignment.End packs the buttons at the right edge with 8dp
        // between them; dismiss is emitted first, so confirm is always the rightmost button.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            dismissButton?.invoke()
            confirmButton()
        }
    }
}

@Composable
fun AppDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // This does the same as keepScale, but inline, because content needs the ColumnScope receiver
    // and keepScale takes a plain composable without one.
    val density = LocalDensity.current
    val viewConfiguration = LocalViewConfiguration.current
    DropdownMenu(expanded, onDismissRequest, containerColor = cardColor) {
        CompositionLocalProvider(LocalDensity provides density, LocalViewConfiguration provides viewConfiguration) {
            content()
        }
    }
}

/**
 * The caller's modifier is applied before the background, so Panel's clip and clickable wrap the
 * whole card and the tap ripple follows the same 20dp corners.
 */
@Composable
internal fun OriginalCard(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier.fillMaxWidth().background(cardColor, RoundedCornerShape(20.dp)).padding(padding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

// A card that opens its details on a tap when open is given.
@Composable
fun Panel(open: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) =
    OriginalCard(
        if (open == null) Modifier else Modifier.clip(RoundedCornerShape(20.dp)).clickable(onClick = open),
        content = content,
    )

/**
 * Label and value each take half the row through weight 1f, so a long value wraps inside its own
 * half, aligned to the end, instead of pushing the label aside; a faint divider follows each row.
 */
@Composable
fun ParameterRow(label: String, value: String) {
    Column {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(label, Modifier.weight(1f), color = muted, fontSize = 14.sp, lineHeight = 17.sp)
            Text(
                value,
                Modifier.weight(1f),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.End,
                lineHeight = 17.sp,
            )
        }
        HorizontalDivider(color = Color.White.copy(0.08f))
    }
}

// One operation of a day or shift: icon, title over subtitle, amount over time. An empty time is
// left out.
@Composable
fun LedgerRow(
    title: String,
    subtitle: String,
    amount: String,
    time: String,
    color: Color,
    icon: Int? = null,
    open: () -> Unit,
) {
    // clip comes before background and clickable so the ripple keeps the rounded shape, and the
    // padding comes after clickable so the whole 16dp margin is part of the tap target.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(cardColor)
            .clickable(role = Role.Button, onClick = open).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon no slot is left, and the title column starts at the card's padding; the
        // icon has no content description, so accessibility services skip it and read the title.
        if (icon != null) {
            Icon(
                painterResource(icon), null,
                Modifier.size(40.dp).background(color.copy(0.14f), CircleShape).padding(10.dp),
                tint = color,
            )
        }
        // weight 1f gives the title column all the width left over, which pushes the amount column
        // to the end of the row.
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
            Text(subtitle, color = muted, fontSize = 13.sp, lineHeight = 18.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(amount, color = color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
            if (time.isNotEmpty()) Text(time, color = muted, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
}

/**
 * The largest size, at most base's, at which text fits maxWidth on one line, in sp. For example,
 * a text 300dp wide at 60sp gets 40sp for 200dp.
 */
@Composable
fun fittedFontSize(text: String, base: TextStyle, maxWidth: Dp): Float {
    // The measurer is remembered across recompositions, but the measurement itself runs again on
    // every composition, so a new text or style is picked up at once.
    val measurer = rememberTextMeasurer()
    // With softWrap off and one line, this is the width of the whole text in pixels, even when it
    // is wider than the space.
    val width = measurer.measure(text, base, softWrap = false, maxLines = 1).size.width
    val available = with(LocalDensity.current) { maxWidth.toPx() }
    // Width is taken as proportional to font size, so one scale step is enough. An empty text
    // measures 0 wide, which is at most the available width, so base is returned and nothing is
    // divided by zero.
    return if (width <= available) base.fontSize.value else base.fontSize.value * available / width
}

// A screen's main amount, shrunk to fit its width on one line. large marks the amount of a detail
// screen, drawn heavier.
@Composable
fun HeroAmount(value: String, large: Boolean = false, size: Float = 40f, color: Color = Color.White) {
    // maxWidth inside the box is the width the parent allows for the full-width row, and it is
    // what the amount is fitted to; large centres the amount, otherwise it starts at the left.
    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = if (large) Alignment.Center else Alignment.CenterStart) {
        val style = TextStyle(fontSize = size.sp, fontWeight = if (large) FontWeight.Black else FontWeight.Bold, fontFamily = MaterialTheme.typography.displayLarge.fontFamily)
        val fitted = fittedFontSize(value, style, maxWidth)
        // Line height follows the fitted size at 1.2 times, e.g. 40sp text gets 48sp lines and
        // 30sp gets 36sp, so a shrunk amount does not keep the tall line box of the base size.
        Text(value, color = color, maxLines = 1, style = style.copy(fontSize = fitted.sp, lineHeight = (fitted * 1.2f).sp))
    }
}

/**
 * Label over value with a 4dp gap; the modifier lets a caller give the metric a weight when
 * several share a row.
 */
@Composable
fun SmallMetric(label: String, value: String, modifier: Modifier = Modifier, color: Color = Color.White) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = muted, fontSize = 12.sp, lineHeight = 16.sp)
        Text(value, color = color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
    }
}

@Composable
fun CompactMoney(label: String, value: String, color: Color) {
    // The label takes all the width left over, so the value always sits at the end of the row.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = muted, fontSize = 14.sp, lineHeight = 18.sp)
        Text(value, color = color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
    }
}

/**
 * A date and time row in the given zone; a tap picks the date, then the time unless dateOnly,
 * which keeps the time of day. Nothing opens while busy.
 */
@Composable
fun OperationDateTime(
    at: Long,
    zone: String,
    busy: Boolean,
    label: String = "Дата и время",
    dateOnly: Boolean = false,
    change: (Long) -> Unit,
) {
    val context = LocalContext.current
    // current is rebuilt on every composition from at; ZoneId.of throws on an unknown zone id,
    // which would fail this whole row.
    val current = Instant.ofEpochMilli(at).atZone(ZoneId.of(zone))
    val pattern = if (dateOnly) "d MMMM yyyy" else "d MMMM yyyy, HH:mm"
    // Each tap builds new dialogs from the current value. DatePickerDialog counts months from 0,
    // hence monthValue - 1 going in and month + 1 coming back: March goes in as 2 and comes back
    // as 3. Cancelling a picker never calls change, because the listeners run only when a value is
    // set.
    val open = {
        DatePickerDialog(context, { _, year, month, day ->
            val picked = current.withYear(year).withMonth(month + 1).withDayOfMonth(day)
            // Year, month and day are replaced one at a time; withMonth clamps the day first (31
            // January with month 2 gives 28 or 29 February) and withDayOfMonth then sets the
            // picked day. A date-only pick keeps the old hours, minutes and seconds, and the time
            // pick zeroes seconds and nanoseconds.
            if (dateOnly) change(picked.toInstant().toEpochMilli())
            else TimePickerDialog(context, { _, hour, minute ->
                change(picked.withHour(hour).withMinute(minute).withSecond(0).withNano(0).toInstant().toEpochMilli())
            }, current.hour, current.minute, true).show()
        }, current.year, current.monthValue - 1, current.dayOfMonth).show()
    }
    // clickable is disabled while busy, so no picker can open while a save is still running.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = !busy, role = Role.Button, onClick = open).padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = muted, fontSize = 14.sp, lineHeight = 17.sp)
        // The pattern is formatted with the Russian locale, so month names are written in Russian.
        Text(
            current.format(DateTimeFormatter.ofPattern(pattern, Locale.forLanguageTag("ru-RU"))),
            color = accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 17.sp,
        )
    }
}

@Composable
fun BackIcon() = ComposableSingletonsProfileScreens.backIcon()

@Composable
fun ProfileIcon() = ComposableSingletonsProfileScreens.profileIcon()

/**
 * A 24dp icon with a content description, for icons that stand alone.
 */
@Composable
fun NavIcon(icon: Int, description: String) = Icon(painterResource(icon), description, Modifier.size(24.dp))

// A button's label with its icon in front.
@Composable
fun NavLabel(icon: Int, text: String) {
    // NavLabel has no Row of its own, so icon, gap and text line up only when it is called inside
    // row content, such as a button's.
    Icon(painterResource(icon), null, Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    Text(text, fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 22.sp)
}

// Where an amount comes from: the park (api) or the driver's own entry.
@Composable
fun OriginBadge(api: Boolean, text: String) {
    // An api amount is tinted with accent, otherwise muted; the 999dp corner radius gives a pill
    // shape at any height.
    val color = if (api) accent else muted
    Text(
        text,
        Modifier.background(color.copy(0.14f), RoundedCornerShape(999.dp)).padding(horizontal = 12.dp, vertical = 4.dp),
        color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp,
    )
}
