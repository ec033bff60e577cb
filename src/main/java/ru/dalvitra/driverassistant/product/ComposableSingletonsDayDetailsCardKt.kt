/*
 * Holds the fixed composable fragments of a day details card: the work intervals header, the
 * labels for a time-check button and the title of its dialog. Each is a top-level lambda
 * initialized once, so a slot gets the same instance on every recomposition. Some lambdas emit
 * several children, which the receiving FlowRow or Row lays out in the order written.
 */
@file:Suppress(
    "ktlint:standard:filename",
    "ktlint:standard:function-naming",
    "ktlint:standard:property-naming",
    "ktlint:standard:unused-private-member",
)

package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dalvitra.driverassistant.R

/**
 * Emits two Texts into a FlowRowScope. The bold "Work intervals" title and the muted "Take-home"
 * caption sit side by side and wrap onto a new line when the width runs out.
 */
internal val workIntervalsHeader: @Composable (FlowRowScope.() -> Unit) = { Text(
    text = "Рабочие интервалы",
    fontSize = 18.sp,
    fontWeight = FontWeight.Bold,
    lineHeight = 26.sp,
)
Text(
    text = "На руки",
    color = muted,
    fontSize = 11.sp,
) }

/**
 * An alert icon, a 6dp spacer and the text "Check time", with the icon and text tinted costRed.
 * The icon's null contentDescription makes screen readers skip it and read only the text.
 */
internal val checkTimeButtonLabel: @Composable (RowScope.() -> Unit) = { Icon(
    painter = painterResource(R.drawable.az_design_circle_alert),
    contentDescription = null,
    modifier = Modifier.size(16.dp),
    tint = costRed,
)
Spacer(Modifier.width(6.dp))
Text(
    text = "Проверить время",
    color = costRed,
    fontSize = 12.sp,
) }

/**
 * The "Open shift" label. Its RowScope receiver lets it fill a button content slot.
 */
internal val checkTimeOpenShiftButtonLabel: @Composable (RowScope.() -> Unit) = { Text(
    text = "Открыть смену",
) }

/**
 * The "Close" label, for the same kind of button slot.
 */
internal val checkTimeCloseButtonLabel: @Composable (RowScope.() -> Unit) = { Text(
    text = "Закрыть",
) }

/**
 * The "Check time" title. It has no receiver, so it fits a plain composable slot such as a dialog
 * title.
 */
internal val checkTimeDialogTitle: @Composable (() -> Unit) = { Text(
    text = "Проверить время",
) }
