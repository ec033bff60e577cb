/*
 * Holds each fixed Russian text label as one shared composable lambda, created once when the
 * object is first used, so callers can pass the same instance into a Compose slot on every
 * recomposition instead of building a new lambda. Each instance combines a fixed integer key with
 * a false tracking flag and is cast to a plain function type. Instances whose first parameter is
 * RowScope fit row-content slots, and the others fit slots with no receiver.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared composable text labels used by the assignment screen.
 */
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsAssignmentScreen {

/**
 * The integer given to composableLambdaInstance is the key Compose uses for this lambda, and every
 * entry uses a different one. The Composer and Int parameters of the cast type are the composer
 * and change flags that Compose supplies when it calls the lambda.
 */
internal val `lambda$663442355`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(663442355, false) @Composable { _: RowScope ->
    Text("Перевести и добавить")
} as Function3<RowScope, Composer, Int, Unit>

internal val `lambda$391387761`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(391387761, false) @Composable { _: RowScope ->
    Text("Отмена")
} as Function3<RowScope, Composer, Int, Unit>

/**
 * This uses the two-parameter shape with no RowScope receiver, so it suits a slot such as a dialog
 * title rather than a button's row content.
 */
internal val `lambda$858836684`: Function2<Composer, Int, Unit> = composableLambdaInstance(858836684, false) @Composable {
    Text("Перевести смену в режим парка?")
} as Function2<Composer, Int, Unit>

internal val `lambda$1842653295`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1842653295, false) @Composable { _: RowScope ->
    Text("Исправить время и паузы")
} as Function3<RowScope, Composer, Int, Unit>

internal val `lambda$127408255`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(127408255, false) @Composable { _: RowScope ->
    Text("Сбросить правки")
} as Function3<RowScope, Composer, Int, Unit>

internal val `lambda$_1059928902`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1059928902, false) @Composable { _: RowScope ->
    Text("Добавить паузу")
} as Function3<RowScope, Composer, Int, Unit>

/**
 * The odometer labels state in their text that the field is optional, and the amount labels end in
 * ₽ to mark rubles.
 */
internal val `lambda$948852221`: Function2<Composer, Int, Unit> = composableLambdaInstance(948852221, false) @Composable {
    Text("Начальный одометр · необязательно")
} as Function2<Composer, Int, Unit>

internal val `lambda$_1919074102`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1919074102, false) @Composable {
    Text("Конечный одометр · необязательно")
} as Function2<Composer, Int, Unit>

internal val `lambda$_736021082`: Function2<Composer, Int, Unit> = composableLambdaInstance(-736021082, false) @Composable {
    Text("Аренда за смену · ₽")
} as Function2<Composer, Int, Unit>

internal val `lambda$_744923764`: Function2<Composer, Int, Unit> = composableLambdaInstance(-744923764, false) @Composable {
    Text("За сутки")
} as Function2<Composer, Int, Unit>

internal val `lambda$_341994955`: Function2<Composer, Int, Unit> = composableLambdaInstance(-341994955, false) @Composable {
    Text("За месяц")
} as Function2<Composer, Int, Unit>

internal val `lambda$_1186898647`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1186898647, false) @Composable {
    Text("Стоимость страховки за период · ₽")
} as Function2<Composer, Int, Unit>

/**
 * To add a label, create another property with its own unused key, the function type that matches
 * the target slot, and the same cast.
 */
internal val `lambda$_454723192`: Function2<Composer, Int, Unit> = composableLambdaInstance(-454723192, false) @Composable {
    Text("Страховка за смену · ₽")
} as Function2<Composer, Int, Unit>
}
