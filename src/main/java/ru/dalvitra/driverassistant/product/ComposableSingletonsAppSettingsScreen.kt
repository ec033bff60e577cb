/*
 * Holds prebuilt composable labels for a clear-all-data confirmation: its title, a cancel label,
 * and a delete-all label in the negative color.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAppSettingsScreen {
    /**
     * The RowScope receiver matches the content slot type of Material buttons.
     */
    internal val deleteAllButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить всё", color = negative)
    }
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
    internal val clearDataDialogTitle: @Composable () -> Unit = {
        Text("Очистить все данные?")
    }
}
