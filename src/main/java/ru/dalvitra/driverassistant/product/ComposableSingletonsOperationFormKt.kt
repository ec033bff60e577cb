/*
 * Holds fixed Compose lambdas that show Russian captions. Each lambda is created once, when the
 * object initializes, so every read returns the same instance rather than a new lambda on each
 * recomposition.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsOperationFormKt {
    /**
     * The RowScope receiver means these four labels can only be invoked inside a row-scoped slot,
     * such as a Material button's content.
     */
    val newCategoryButtonLabel: @Composable RowScope.() -> Unit = {
        Text("＋ Своя категория", fontSize = 14.sp)
    }
    val resetDraftButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Сбросить черновик")
    }
    val deleteButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }
    val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
    /**
     * These last two lambdas have no receiver, so they fit any plain composable slot.
     */
    val deleteConfirmText: @Composable () -> Unit = {
        Text("Удалить операцию?")
    }
    val shiftSummaryNote: @Composable () -> Unit = {
        Text("Итоги смены пересчитываются автоматически.")
    }
}
