/*
 * Defines a RowScope content lambda that shows one fixed label at 14 sp, for passing as button
 * content.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

val addButtonContent: @Composable RowScope.() -> Unit = {
    Text("＋ Добавить", fontSize = 14.sp)
}
