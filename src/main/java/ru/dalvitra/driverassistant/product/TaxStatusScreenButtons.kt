/*
 * Provides a single RowScope button content lambda that draws one fixed text label in a semibold
 * 16 sp style.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The 24 sp line height sets the text's vertical spacing instead of the theme default.
 */
val saveButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Сохранить",
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 24.sp,
    )
}
