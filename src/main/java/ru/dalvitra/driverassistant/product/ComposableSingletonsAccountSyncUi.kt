/*
 * Holds one shared composable lambda with two autosave notes: data saves automatically, and
 * history loads from the account on another phone, in smaller muted text.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsAccountSyncUi {
    /**
     * The ColumnScope receiver means callers run it inside a column, which stacks both texts
     * vertically.
     */
    internal val autosaveNote: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Смены, доходы, расходы и автомобиль будут сохраняться автоматически.",
        )
        Text(
            text = "После входа на другом телефоне история загрузится из аккаунта.",
            color = muted,
            fontSize = 14.sp,
        )
    }
}
