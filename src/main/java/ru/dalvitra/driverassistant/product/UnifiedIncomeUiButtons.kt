/*
 * Supplies label lambdas for buttons. Most draw one fixed text in the default style. The last
 * pairs a 16 dp alert icon with smaller 12 sp text, both tinted with negative.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dalvitra.driverassistant.R

val checkSumButtonContent: @Composable RowScope.() -> Unit = { Text("Проверить сумму") }

val closeButtonContent: @Composable RowScope.() -> Unit = { Text("Закрыть") }

/**
 * This lambda has no RowScope receiver, so it suits slots typed as plain composable content rather
 * than button rows.
 */
val manualIncomeContent: @Composable () -> Unit = { Text("Проверить ручной доход") }

/**
 * The null content description leaves the icon unannounced by accessibility services. The 6 dp
 * spacer separates icon and text.
 */
val checkManualIncomeContent: @Composable RowScope.() -> Unit = {
    Icon(
        painterResource(R.drawable.az_design_circle_alert),
        null,
        Modifier.size(16.dp),
        tint = negative
    )
    Spacer(Modifier.width(6.dp))
    Text("Проверить ручной доход", color=negative, fontSize=12.sp, lineHeight=18.sp)
}
