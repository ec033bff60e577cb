/*
 * Holds fixed Compose content as lambdas stored in one object: button captions, dialog titles and
 * messages, empty-list notes and a back icon. Each lambda is created once, and the same instance
 * can be handed to any slot that needs it. The receiver type decides where each lambda fits:
 * RowScope for row-shaped slots such as button content, LazyItemScope for lazy-list items, and no
 * receiver for plain slots.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dalvitra.driverassistant.R

/**
 * Being an object, its fields are initialised once, on first access.
 */
internal object ComposableSingletonsAzimuthActivity {
/**
 * Takes no inputs, so one instance serves every caller; the same holds for the captions below.
 */
internal val `lambda$633332470`: @Composable() (RowScope.() -> Unit) = { Text("Понятно") }

internal val `lambda$-532696453`: @Composable() (() -> Unit) = { Text("Проверьте данные") }

internal val `lambda$-955171469`: @Composable() (RowScope.() -> Unit) = { Text("Назад") }

/**
 * Empty-list notes use a LazyItemScope receiver so they can be emitted as lazy-list items, all in
 * the muted colour.
 */
internal val `lambda$346688633`: @Composable() (LazyItemScope.() -> Unit) = {
    Text("Нет заказов, требующих внимания", color = muted)
}

internal val `lambda$-310110286`: @Composable() (LazyItemScope.() -> Unit) = {
    Text("В этой смене пока нет операций", color = muted)
}

internal val `lambda$5050106`: @Composable() (RowScope.() -> Unit) = { Text("Все") }

internal val `lambda$1655270623`: @Composable() (LazyItemScope.() -> Unit) = {
    Text("Здесь появятся поездки и расходы смены", color = muted)
}

internal val `lambda$1749551983`: @Composable() (LazyItemScope.() -> Unit) = {
    Text("Ваша первая смена ещё впереди", color = muted)
}

/**
 * Needs a ColumnScope receiver, which the Panel content block below must supply to call it.
 */
internal val `lambda$1202111394`: @Composable() (ColumnScope.() -> Unit) = {
    Text("Здесь скоро появится таблица лидеров", fontSize = 24.sp)
}

// Leaderboard placeholder panel wrapping the text above
internal val `lambda$1050224714`: @Composable() (LazyItemScope.() -> Unit) = {
    Panel { `lambda$1202111394`() }
}

internal val `lambda$231544947`: @Composable() (RowScope.() -> Unit) = { Text("Удалить") }

internal val `lambda$1047432594`: @Composable() (RowScope.() -> Unit) = { Text("Отмена") }

internal val `lambda$799081870`: @Composable() (() -> Unit) = { Text("Удалить операцию?") }

internal val `lambda$1614969517`: @Composable() (() -> Unit) = { Text("Итоги смены обновятся автоматически.") }

/**
 * Fixed 24 dp icon whose content description matches the back caption.
 */
internal val `lambda$-1825768604`: @Composable() (() -> Unit) = {
    Icon(
        painter = painterResource(R.drawable.az_profile_back),
        contentDescription = "Назад",
        modifier = Modifier.size(24.dp)
    )
}

internal val `lambda$2043797667`: @Composable() (RowScope.() -> Unit) = { Text("Настроить") }

internal val `lambda$71330074`: @Composable() (RowScope.() -> Unit) = { Text("Не учитывать") }

/**
 * Same caption as the pair above but a separate instance.
 */
internal val `lambda$-1310743872`: @Composable() (RowScope.() -> Unit) = { Text("Настроить") }

internal val `lambda$1011755831`: @Composable() (RowScope.() -> Unit) = { Text("Не учитывать") }

internal val `lambda$-960967408`: @Composable() (RowScope.() -> Unit) = { Text("Сбросить черновик") }
}
