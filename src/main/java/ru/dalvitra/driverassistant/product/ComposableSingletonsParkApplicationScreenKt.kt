package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each slot is a val on an object, so it is built once and the same lambda instance is passed on
 * every recomposition.
 */
internal object ComposableSingletonsParkApplicationScreen {
    internal val `lambda$297682329`: @Composable () -> Unit =
        {
            Text("Имя · необязательно")
        }

    internal val `lambda$1935814339`: @Composable () -> Unit =
        {
            Text("@username")
        }

    internal val `lambda$-817806928`: @Composable () -> Unit =
        {
            Text("Укажи имя пользователя, например @username")
        }

    /**
     * RowScope receivers suit Row-based content slots such as button labels.
     */
    internal val `lambda$-2050406204`: @Composable RowScope.() -> Unit =
        {
            Text("Повторить загрузку формы")
        }

    internal val `lambda$-112561217`: @Composable RowScope.() -> Unit =
        {
            Text("Назад")
        }

    internal val `lambda$2020623810`: @Composable () -> Unit =
        {
            Text("Telegram · необязательно")
        }

    internal val `lambda$1515572950`: @Composable RowScope.() -> Unit =
        {
            Text("Документы")
        }
}
