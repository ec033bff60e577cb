/*
 * Supplies the fixed text of the shift updates prompt as composable lambda values: one title and
 * five labels. Each value wraps a single Russian string. Each is built the first time the object
 * is accessed and reused afterwards.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas, each created once under its fixed group key.
internal object ComposableSingletonsShiftUpdatesDialog {
    /**
     * Named after its group key; it ignores its RowScope receiver and reads 'Apply changes'.
     */
    internal val `lambda$-1810406727`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        -1810406727,
        false,
    ) @Composable { _: RowScope ->
        Text("Применить изменения")
    } as (RowScope, Composer, Int) -> Unit

    /**
     * Reads 'Later'.
     */
    internal val `lambda$-1566869864`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        -1566869864,
        false,
    ) @Composable { _: RowScope ->
        Text("Позже")
    } as (RowScope, Composer, Int) -> Unit

    /**
     * The only value here with no receiver, so it fits a plain composable slot; it reads 'Shift
     * updates'.
     */
    internal val shiftUpdatesTitle: (Composer, Int) -> Unit = composableLambdaInstance(
        1256245652,
        false,
    ) @Composable {
        Text("Обновления смены")
    } as (Composer, Int) -> Unit

    /**
     * Reads 'Fix bounds and pauses'.
     */
    internal val fixBoundsAndPausesButtonLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        1599164060,
        false,
    ) @Composable { _: RowScope ->
        Text("Исправить границы и паузы")
    } as (RowScope, Composer, Int) -> Unit

    /**
     * Reads 'Recheck updates'.
     */
    internal val recheckUpdatesButtonLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        1232341024,
        false,
    ) @Composable { _: RowScope ->
        Text("Перепроверить обновления")
    } as (RowScope, Composer, Int) -> Unit

    /**
     * Reads 'Keep in original shift'.
     */
    internal val keepInOriginalShiftButtonLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        -599105526,
        false,
    ) @Composable { _: RowScope ->
        Text("Оставить в исходной смене")
    } as (RowScope, Composer, Int) -> Unit
}
