/*
 * Keeps four fixed Compose lambdas with Russian texts for a service dialog. The two RowScope ones
 * fit button rows. The two without a receiver fit any plain composable slot, such as a title or a
 * field label.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("UndocumentedPublicFunction")
internal object ComposableSingletonsMaintenanceServiceDialogKt {

    @Suppress("UndocumentedPublicProperty")
    val recordServiceLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Записать обслуживание")
    }

    @Suppress("UndocumentedPublicProperty")
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    /**
     * Unlike the two above, this has no receiver, so it can be invoked from any composable
     * context.
     */
    @Suppress("UndocumentedPublicProperty")
    val serviceDoneText: @Composable () -> Unit = {
        Text(text = "Обслуживание выполнено")
    }

    /**
     * The caption ends with the kilometre unit.
     */
    @Suppress("UndocumentedPublicProperty")
    val odometerLabel: @Composable () -> Unit = {
        Text(text = "Одометр выполненного ТО · км")
    }
}
