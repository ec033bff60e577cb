/*
 * Supplies the fixed text and icon content for a contextual hint: an opt-out line, a confirm label
 * and a close icon. Each is a top-level composable lambda initialized once, so passing it into a
 * slot does not create a new lambda on recomposition. The opt-out text and the close icon use the
 * same color literal.
 */
@file:Suppress(
    "ktlint:standard:filename",
    "ktlint:standard:function-naming",
    "ktlint:standard:property-naming",
    "ktlint:standard:unused-private-member",
)

package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dalvitra.driverassistant.R

/**
 * The embedded newline splits "Don't show hints anymore" over two lines. A lineHeight of 17sp sets
 * the spacing of those lines for the 12sp text.
 */
internal val lambdaNeg142333650: @Composable (RowScope.() -> Unit) = { Text(
    text = "Больше не показывать\nподсказки",
    color = Color(0xFFB9AEC5),
    fontSize = 12.sp,
    lineHeight = 17.sp,
) }

/**
 * The bold 14sp "Got it" label, shaped for a row-scoped button slot.
 */
internal val lambdaNeg1365530917: @Composable (RowScope.() -> Unit) = { Text(
    text = "Понятно",
    fontSize = 14.sp,
    fontWeight = FontWeight.Bold,
) }

/**
 * A 20dp close icon whose contentDescription lets screen readers announce "Close hint".
 */
internal val lambdaNeg1098846713: @Composable (() -> Unit) = { Icon(
    painter = painterResource(R.drawable.az_design_x),
    contentDescription = "Закрыть подсказку",
    modifier = Modifier.size(20.dp),
    tint = Color(0xFFB9AEC5),
) }
