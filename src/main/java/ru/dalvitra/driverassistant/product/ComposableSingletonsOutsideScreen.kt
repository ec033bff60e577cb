/*
 * Keeps icon and label content for the outside screen as top-level composable lambda values, so
 * each slot gets one stable lambda instance instead of a new one per recomposition. The icons take
 * no receiver, while the labels are RowScope extensions that fit Row-based content slots such as
 * material3 Button. None of them hold state.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ru.dalvitra.driverassistant.R

// Константные @Composable-лямбды экрана OutsideScreen, вынесенные в синглтоны:
// иконки переключения периода и подписи текстовых кнопок.
internal val previousPeriodIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.az_design_chevron_right),
        contentDescription = "Предыдущий период",
        modifier = Modifier
            .size(20.dp)
            .rotate(180f),
        tint = accent
    )
}
/**
 * Uses the same chevron drawable as previousPeriodIcon but without the 180f rotation, so the two
 * icons point in opposite directions at the same 20 dp size and accent tint.
 */
internal val nextPeriodIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.az_design_chevron_right),
        contentDescription = "Следующий период",
        modifier = Modifier.size(20.dp),
        tint = accent
    )
}
internal val continueExpenseDraftButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Продолжить черновик расхода")
}
/**
 * These test labels only render text, and the amounts appear in the strings alone; any action
 * belongs to the slot that hosts them.
 */
internal val testLateTipButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Тест: поздние чаевые 100 ₽")
}
internal val testRepeatAccrualButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Тест: повторить начисление")
}
internal val testCorrectAccrualButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Тест: исправить начисление +100 ₽")
}
internal val outsideUnderstoodButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Понятно")
}
internal val linkedOrderButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Связанный заказ")
}
internal val linkedShiftButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Связанная смена")
}
internal val `lambda-10`: @Composable RowScope.() -> Unit = {
    Text("Закрыть")
}
