/*
 * Holds fixed pieces of the shift form UI as composable lambda values: a drag handle bar, two
 * icons and a button label. Each is built the first time the object is accessed and then reused. A
 * slot given one of them therefore receives the same instance on every recomposition.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ru.dalvitra.driverassistant.R

// Shared composable lambdas, each created once under its fixed group key.
internal object ComposableSingletonsShiftForms {
    internal val sheetDragHandle: (Composer, Int) -> Unit = composableLambdaInstance(
        582074079,
        false,
    ) @Composable {
        // Padding comes before size and background comes after it, so only the 36 by 4 dp bar is
        // painted while the whole handle takes 10 + 4 + 12 = 26 dp of height. A 4 dp corner radius
        // on a bar 4 dp tall gives fully rounded ends.
        Box(
            modifier = Modifier
                .padding(
                    top = 10.dp,
                    bottom = 12.dp,
                )
                .size(
                    width = 36.dp,
                    height = 4.dp,
                )
                .background(
                    color = Color(0xFF48464F),
                    shape = RoundedCornerShape(4.dp),
                ),
        )
    } as (Composer, Int) -> Unit

    internal val backToCategoriesIcon: (Composer, Int) -> Unit = composableLambdaInstance(
        -1121741163,
        false,
    ) @Composable {
        // Keeps Icon's default tint, and screen readers announce it as 'To categories'.
        Icon(
            painter = painterResource(R.drawable.az_profile_back),
            contentDescription = "К категориям",
            modifier = Modifier.size(24.dp),
        )
    } as (Composer, Int) -> Unit

    internal val closeFormIcon: (Composer, Int) -> Unit = composableLambdaInstance(
        -1787772870,
        false,
    ) @Composable {
        // The `muted` tint replaces the drawable's own colors, and the icon is announced as
        // 'Close'.
        Icon(
            painter = painterResource(R.drawable.az_design_x),
            contentDescription = "Закрыть",
            modifier = Modifier.size(24.dp),
            tint = muted,
        )
    } as (Composer, Int) -> Unit

    /**
     * Ignores its RowScope receiver and reads 'Start without reading'.
     */
    internal val startWithoutReadingButtonLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        -900086095,
        false,
    ) @Composable { _: RowScope ->
        Text("Начать без показания")
    } as (RowScope, Composer, Int) -> Unit
}
