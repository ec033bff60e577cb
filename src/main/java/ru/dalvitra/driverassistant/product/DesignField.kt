/*
 * Building blocks for a dark form screen: a text field drawn inside a card, a dropdown picker, a
 * radio-style option list, a two-slot layout that switches between row and column, and a helper
 * that sizes grid columns in whole pixels. Each composable keeps only its own passing UI state,
 * such as focus or whether the menu is open, in remember, and reports edits through its change
 * callback, so the caller owns and passes back the value. Colors come from package-level values
 * (accent, muted, negative, cardColor, background) shared by all the widgets.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dalvitra.driverassistant.R

// Labelled text input drawn inside a rounded card, with optional
// placeholder, unit, supporting text and an error line below.
@Composable
internal fun DesignField(
    label: String,
    value: String,
    change: (String) -> Unit,
    modifier: Modifier = Modifier,
    inputModifier: Modifier = Modifier,
    enabled: Boolean = true,
    placeholder: String = "",
    keyboard: KeyboardType = KeyboardType.Text,
    large: Boolean = false,
    unit: String? = null,
    errorText: String? = null,
    singleLine: Boolean = true,
    dark: Boolean = false,
    compact: Boolean = false,
    outlined: Boolean = true,
    valueSize: Int? = null,
    supportingText: String? = null,
    groupDigits: Boolean = keyboard == KeyboardType.Number || keyboard == KeyboardType.Decimal,
) {
    // Focus is tracked here because the decoration box has no focus state of its own; it sets
    // border width and label color. Border color is chosen in order: error, then accent when
    // focused, then a gray outline when outlined, else transparent.
    var focus by remember { mutableStateOf(false) }
    // Large or explicitly sized fields get the rounder 18 dp corners; all others get 16 dp.
    val shape = RoundedCornerShape(if (large || valueSize != null) 18.dp else 16.dp)
    // An explicit valueSize wins over the flags, and large wins over compact, so large = true with
    // compact = true gives 28 sp.
    val size = valueSize ?: when {
        large -> 28
        compact -> 16
        else -> 18
    }
    // Line height is always the font size plus 8 in each branch, e.g. valueSize 22 gives 30 sp and
    // the default 18 gives 28 sp.
    val height = valueSize?.plus(8) ?: when {
        large -> 36
        compact -> 24
        else -> 28
    }
    // The placeholder copies size and height rather than this style, so both lines of text stay
    // vertically aligned.
    val style = MaterialTheme.typography.bodyLarge.copy(
        color = Color.White,
        fontSize = size.sp,
        fontWeight = if (large || valueSize != null) FontWeight.SemiBold else FontWeight.Normal,
        lineHeight = height.sp,
    )
    // The error line is placed outside the decoration box, so it shows below the card rather than
    // inside its border.
    Column(modifier) {
        BasicTextField(
            value, change,
            inputModifier
                .fillMaxWidth()
                .onFocusChanged { focus = it.isFocused }
                .semantics {
                    // The visible label is a separate Text in the decoration box, so it is also
                    // set here to give the input node an accessible name.
                    contentDescription = label
                    // Marking the node as in error lets accessibility services announce the
                    // message along with the field.
                    errorText?.let { error(it) }
                },
            enabled = enabled,
            readOnly = false,
            textStyle = style,
            keyboardOptions = KeyboardOptions(keyboardType = keyboard),
            singleLine = singleLine,
            visualTransformation = if (groupDigits) NumberInputFormat else VisualTransformation.None,
            cursorBrush = SolidColor(accent),
            decorationBox = { field ->
                Column(
                    Modifier
                        .background(if (dark) background else cardColor, shape)
                        .border(
                            if (focus) 2.dp else 1.dp,
                            when { errorText != null -> negative; focus -> accent; outlined -> Color(0xFF29282F); else -> Color.Transparent },
                            shape,
                        )
                        .padding(
                            horizontal = if (valueSize != null) 12.dp else 16.dp,
                            vertical = if (large || valueSize != null) 12.dp else 13.dp,
                        ),
                ) {
                    // The label turns accent while focused and is muted otherwise, matching the
                    // border.
                    Text(
                        label,
                        color = if (focus) accent else muted,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                    // The gap under the label is 4 dp for large or sized fields, 5 dp when
                    // compact, and 6 dp otherwise.
                    Spacer(Modifier.height(
                        if (large || valueSize != null) 4.dp else if (compact) 5.dp else 6.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Weight 1f gives the input all width not taken by the unit, keeping the
                        // unit pinned to the right edge.
                        Box(Modifier.weight(1f)) {
                            // The placeholder sits in the same Box underneath the input and shows
                            // only while the value is empty, so the cursor appears over it.
                            if (value.isEmpty()) {
                                Text(
                                    placeholder,
                                    color = Color(0xFF76757D),
                                    fontSize = size.sp,
                                    lineHeight = height.sp,
                                )
                            }
                            // BasicTextField expects its decoration box to call the inner text
                            // field exactly once; this is the editable text itself.
                            field()
                        }
                        // The optional unit suffix uses smaller muted text and sits centred beside
                        // the value.
                        unit?.let {
                            Text(it, color = muted, fontSize = 14.sp, lineHeight = 20.sp)
                        }
                    }
                    // Supporting text stays inside the card in accent color, unlike the error
                    // message, which sits outside it.
                    supportingText?.let {
                        Text(
                            it,
                            modifier = Modifier.padding(top = 4.dp),
                            color = accent,
                            fontSize = 11.sp,
                            lineHeight = 16.sp,
                        )
                    }
                }
            },
        )
        // Any non-null errorText, even an empty one, also turns the border the negative color.
        errorText?.let {
            Text(
                it,
                modifier = Modifier.padding(top = 8.dp),
                color = negative,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

/** Read-only picker: a card showing the label and current value that
 * opens AppDropdownMenu with the choices. */
@Composable
internal fun DesignSelect(
    label: String,
    value: String,
    choices: List<String>,
    enabled: Boolean = true,
    change: (String) -> Unit,
) {
    // The menu is open while this is true; a click on the row sets it, and either dismissing the
    // menu or picking an item clears it.
    var open by remember { mutableStateOf(false) }
    Box {
        // Padding comes after clickable, so the whole padded card is the touch and ripple area; a
        // disabled row cannot open the menu.
        Row(
            Modifier
                .fillMaxWidth()
                .background(cardColor, RoundedCornerShape(16.dp))
                .clickable(enabled = enabled) { open = true }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The column takes the remaining width so the chevron stays at the right edge.
            Column(Modifier.weight(1f)) {
                Text(label, color = muted, fontSize = 12.sp, lineHeight = 18.sp)
                Spacer(Modifier.height(4.dp))
                // The value is shown as given; it is not checked against choices.
                Text(value, fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 24.sp)
            }
            // The chevron is decorative, so it has no content description.
            Icon(
                painterResource(R.drawable.az_design_chevron_down),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
            )
        }
        // The menu is a sibling of the row inside the same Box, which anchors it to the card.
        AppDropdownMenu(open, { open = false }) {
            // Selecting an item closes the menu before reporting the choice, so change runs with
            // the menu already closed.
            choices.forEach { choice ->
                DropdownMenuItem(
                    text = { Text(choice) },
                    onClick = {
                        open = false
                        change(choice)
                    },
                    enabled = enabled,
                )
            }
        }
    }
}

/** Radio-role option list; each row is at least 44 dp tall. */
@Composable
internal fun DesignOptions(
    selected: String,
    choices: List<String>,
    enabled: Boolean = true,
    change: (String) -> Unit,
) {
    // selectableGroup lets accessibility services treat the rows as a single radio group.
    Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Selection is plain string equality, so duplicate entries in choices would all show as
        // selected.
        choices.forEach { choice ->
            val active = selected == choice
            // selectable is applied before heightIn and padding, so the touch target covers the
            // full row, at least 44 dp high.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(
                        if (active) Color(0xFF241A30) else cardColor,
                        RoundedCornerShape(14.dp),
                    )
                    .border(
                        1.dp,
                        if (active) accent else Color.Transparent,
                        RoundedCornerShape(14.dp),
                    )
                    .selectable(
                        selected = active,
                        enabled = enabled,
                        role = Role.RadioButton,
                        onClick = { change(choice) },
                    )
                    .heightIn(min = 44.dp)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The radio mark is a 16 dp ring, filled with an 8 dp accent dot when active.
                Box(
                    Modifier
                        .size(16.dp)
                        .border(1.dp, if (active) accent else muted, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    if (active) Box(Modifier.size(8.dp).background(accent, CircleShape))
                }
                // The option text takes the accent color when selected, matching the ring and
                // border.
                Text(
                    choice,
                    color = if (active) accent else muted,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
            }
        }
    }
}

/** Two fields side by side, stacked in a column when the width is
 * below 300 dp or the font scale is above 1.2. */
@Composable
internal fun DesignPair(
    first: @Composable (Modifier) -> Unit,
    second: @Composable (Modifier) -> Unit,
) {
    // BoxWithConstraints exposes the incoming maxWidth so the layout can be chosen at composition
    // time.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // For example, 320 dp at font scale 1.3 stacks, and 320 dp at scale 1.0 stays side by
        // side.
        val stacked = maxWidth < 300.dp || LocalDensity.current.fontScale > 1.2f
        if (stacked) {
            // Stacked slots each get full width with a 12 dp gap between them.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                first(Modifier.fillMaxWidth())
                second(Modifier.fillMaxWidth())
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights split the width left after the 12 dp gap, e.g. 320 dp gives 154 dp
                // to each slot.
                first(Modifier.weight(1f))
                second(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Width of ONE column in a [columns]-wide row separated by [gap]s,
 * computed in whole device pixels so that
 * `columns * width + (columns - 1) * gap` does not exceed [width].
 */
@Composable
internal fun gridCellWidth(
    width: Dp,
    columns: Int,
    gap: Dp = 8.dp,
): Dp {
    // Density converts between dp and whole device pixels in both directions.
    val density = LocalDensity.current
    // The gap is rounded to pixels first, so the subtraction uses the same pixel gap that layout
    // will place.
    val gapPx = with(density) { gap.roundToPx() }
    // Integer division floors the cell size, e.g. 360 dp at density 2.75 is 990 px, and three
    // columns with 22 px gaps give (990 - 44) / 3 = 315 px, leaving 1 px unused.
    val cellPx = (with(density) { width.roundToPx() } - gapPx * (columns - 1)) / columns
    // Converting back gives a Dp that rounds to the same whole pixel count, about 114.5 dp in the
    // example.
    return with(density) { cellPx.toDp() }
}
