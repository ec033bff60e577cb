/*
 * Holds fixed composable lambdas for a profile screen: two accent-coloured text labels and a back
 * icon, each kept as one reused object property. The text lambdas take a RowScope receiver to
 * match button-style slots, while the icon lambda has no receiver.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dalvitra.driverassistant.R

internal object ComposableSingletonsPilotProfileKt {
    internal val `lambda$-1267491541`: @Composable RowScope.() -> Unit =
        {
            Text(
                "Изменить номер",
                color = accent,
                fontSize = 14.sp
            )
        }

    /**
     * The contentDescription gives screen readers a label, since the painter carries no text, and
     * the icon is fixed at 24dp whatever the drawable's intrinsic size.
     */
    internal val `lambda$1769626604`: @Composable () -> Unit =
        {
            Icon(
                painter = painterResource(R.drawable.az_profile_back),
                contentDescription = "Назад",
                modifier = Modifier.size(24.dp)
            )
        }

    /**
     * The underline and the fixed line height set this policy label apart from the plainer accent
     * text above.
     */
    internal val `lambda$623312331`: @Composable RowScope.() -> Unit =
        {
            Text(
                "Политика конфиденциальности",
                color = accent,
                fontSize = 13.sp,
                textDecoration = TextDecoration.Underline,
                lineHeight = 20.sp
            )
        }
}
