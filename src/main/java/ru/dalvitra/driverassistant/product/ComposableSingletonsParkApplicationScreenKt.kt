/*
 * Holds fixed composable lambdas for a form's field labels, placeholder, hint and button labels.
 * Each one is an object property, so the same instance is reused on every recomposition. Lambdas
 * with a RowScope receiver fit slots that lay out their content in a row, such as a Material3
 * button's content.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsParkApplicationScreen {
    internal val nameFieldLabel: @Composable () -> Unit =
        {
            Text("Имя · необязательно")
        }

    internal val telegramFieldPlaceholder: @Composable () -> Unit =
        {
            Text("@username")
        }

    internal val telegramFieldHint: @Composable () -> Unit =
        {
            Text("Укажи имя пользователя, например @username")
        }

    /**
     * The RowScope receiver lets this retry label be passed straight in as button content, the
     * same as the back and documents labels.
     */
    internal val retryFormLoadButtonLabel: @Composable RowScope.() -> Unit =
        {
            Text("Повторить загрузку формы")
        }

    internal val backButtonLabel: @Composable RowScope.() -> Unit =
        {
            Text("Назад")
        }

    internal val telegramFieldLabel: @Composable () -> Unit =
        {
            Text("Telegram · необязательно")
        }

    internal val documentsButtonLabel: @Composable RowScope.() -> Unit =
        {
            Text("Документы")
        }
}
