/*
 * Keeps the hint UI's button labels and close icon as top-level composable lambdas, so each one is
 * built once and reused as slot content; the RowScope receivers match Material3 button content
 * slots.
 */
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
 * The newline splits the label over two lines, and the 17 sp line height sets the spacing between
 * them; its colour is the same one used to tint the close icon.
 */
internal val dismissHintButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Больше не показывать\nподсказки",
        color = Color(0xFFB9AEC5),
        fontSize = 12.sp,
        lineHeight = 17.sp
    )
}

internal val understoodButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Понятно", fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

internal val closeHintIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.az_design_x),
        contentDescription = "Закрыть подсказку",
        modifier = Modifier.size(20.dp),
        tint = Color(0xFFB9AEC5)
    )
}
