/*
 * Holds two fixed Compose lambdas with Russian texts: a back caption for a button row and an
 * empty-state message for a lazy list.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("UndocumentedPublicFunction")
internal object ComposableSingletonsNotificationScreenKt {

    @Suppress("UndocumentedPublicProperty")
    val backLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Назад")
    }

    /**
     * Needs a LazyItemScope receiver, so it is invoked from inside lazy list item content.
     */
    @Suppress("UndocumentedPublicProperty")
    val noNotificationsText: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Новых уведомлений нет")
    }
}
