/*
 * Holds the texts for deleting a shift's route on the share screen: a trigger-button label,
 * confirm and cancel labels, and a dialog title and body. None of them set a size or weight, so
 * each uses the surrounding default text style.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared texts of the route deletion controls on the share screen. */
internal object ComposableSingletonsShareScreen {
    val deleteShiftRouteButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить маршрут этой смены")
    }

    /**
     * Confirm label ("Delete").
     */
    val `lambda$-833472025`: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    /**
     * Cancel label.
     */
    val `lambda$852427910`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    val deleteRouteDialogTitle: @Composable () -> Unit = {
        Text("Удалить маршрут?")
    }

    /**
     * Says that only this shift's coordinates leave the phone, while amounts, history and already
     * sent images remain.
     */
    val deleteRouteDialogText: @Composable () -> Unit = {
        Text(
            "Координаты этой смены будут удалены с телефона. Суммы и история сохранятся. Уже отправленные изображения останутся у получателей."
        )
    }
}
