/*
 * Provides the two button labels of the route permission dialog, sharing one style: 16 sp semibold
 * with a 24 sp line height. As RowScope lambdas they fit Material button content slots and take
 * their colour from the enclosing button.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Shared button labels used by the route permission dialog. */
internal object ComposableSingletonsRoutePermissionDialog {
    val openSettingsButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Открыть настройки", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp)
    }

    val laterButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Позже", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp)
    }
}
