package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Labels are held in vals, so all users share single instances. The first two need a RowScope
 * receiver.
 */
@Suppress("UndocumentedPublicFunction")
internal object ComposableSingletonsMaintenanceServiceDialogKt {

    @Suppress("UndocumentedPublicProperty")
    val lambda_1_recordServiceLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Записать обслуживание")
    }

    @Suppress("UndocumentedPublicProperty")
    val lambda_2_cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    @Suppress("UndocumentedPublicProperty")
    val lambda_3_serviceDoneText: @Composable () -> Unit = {
        Text(text = "Обслуживание выполнено")
    }

    @Suppress("UndocumentedPublicProperty")
    val lambda_4_odometerLabel: @Composable () -> Unit = {
        Text(text = "Одометр выполненного ТО · км")
    }
}
