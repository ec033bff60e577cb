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
internal val understoodButtonLabel: @Composable() (RowScope.() -> Unit) = { Text("Понятно") }

internal val checkDataText: @Composable() (() -> Unit) = { Text("Проверьте данные") }

internal val backButtonLabel: @Composable() (RowScope.() -> Unit) = { Text("Назад") }

/**
 * Empty-list notes use a LazyItemScope receiver so they can be emitted as lazy-list items, all in
 * the muted colour.
 */
internal val emptyAttentionOrdersItem: @Composable() (LazyItemScope.() -> Unit) = {
    Text("Нет заказов, требующих внимания", color = muted)
}

internal val emptyShiftOperationsItem: @Composable() (LazyItemScope.() -> Unit) = {
    Text("В этой смене пока нет операций", color = muted)
}

internal val allButtonLabel: @Composable() (RowScope.() -> Unit) = { Text("Все") }

internal val emptyShiftTripsAndExpensesItem: @Composable() (LazyItemScope.() -> Unit) = {
    Text("Здесь появятся поездки и расходы смены", color = muted)
}

internal val emptyShiftHistoryItem: @Composable() (LazyItemScope.() -> Unit) = {
    Text("Ваша первая смена ещё впереди", color = muted)
}

/**
 * Needs a ColumnScope receiver, which the Panel content block below must supply to call it.
 */
internal val leaderboardPlaceholderText: @Composable() (ColumnScope.() -> Unit) = {
    Text("Здесь скоро появится таблица лидеров", fontSize = 24.sp)
}

// Leaderboard placeholder panel wrapping the text above
internal val leaderboardPlaceholderItem: @Composable() (LazyItemScope.() -> Unit) = {
    Panel { leaderboardPlaceholderText() }
}

internal val deleteButtonLabel: @Composable() (RowScope.() -> Unit) = { Text("Удалить") }

internal val cancelButtonLabel: @Composable() (RowScope.() -> Unit) = { Text("Отмена") }

internal val deleteOperationDialogTitle: @Composable() (() -> Unit) = { Text("Удалить операцию?") }

internal val shiftTotalsNote: @Composable() (() -> Unit) = { Text("Итоги смены обновятся автоматически.") }

/**
 * Fixed 24 dp icon whose content description matches the back caption.
 */
internal val backIcon: @Composable() (() -> Unit) = {
    Icon(
        painter = painterResource(R.drawable.az_profile_back),
        contentDescription = "Назад",
        modifier = Modifier.size(24.dp)
    )
}

internal val setUpButtonLabel: @Composable() (RowScope.() -> Unit) = { Text("Настроить") }

internal val ignoreButtonLabel: @Composable() (RowScope.() -> Unit) = { Text("Не учитывать") }

/**
 * Same caption as the pair above but a separate instance.
 */
internal val `lambda$-1310743872`: @Composable() (RowScope.() -> Unit) = { Text("Настроить") }

internal val `lambda$1011755831`: @Composable() (RowScope.() -> Unit) = { Text("Не учитывать") }

internal val resetDraftButtonLabel: @Composable() (RowScope.() -> Unit) = { Text("Сбросить черновик") }
}
