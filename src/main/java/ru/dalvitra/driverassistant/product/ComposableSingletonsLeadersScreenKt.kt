/*
 * Holds one fixed Compose lambda. It shows a Russian caption in 16 sp semibold text with a 24 sp
 * line height. Its RowScope receiver lets it fill a button's row content.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Suppress("UndocumentedPublicFunction")
internal val openAnalyticsButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Открыть аналитику",
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 24.sp,
    )
}
