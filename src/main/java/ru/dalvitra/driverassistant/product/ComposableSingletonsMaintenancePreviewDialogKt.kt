/*
 * Groups two fixed RowScope Compose lambdas with Russian captions, one for applying changes and
 * one for returning to input, ready to pass as button content.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("UndocumentedPublicFunction")
internal object ComposableSingletonsMaintenancePreviewDialogKt {

    /**
     * Built once when the object is first touched, so every caller shares this same lambda
     * instance.
     */
    @Suppress("UndocumentedPublicProperty")
    val applyChangesLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Применить изменения")
    }

    @Suppress("UndocumentedPublicProperty")
    val returnToInputLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Вернуться к вводу")
    }
}
