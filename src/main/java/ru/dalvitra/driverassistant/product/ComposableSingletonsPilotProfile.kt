/*
 * Holds Compose UI fragments for a pilot profile screen as lambdas stored in object fields, so
 * each lambda is created once when the object initializes rather than on every call site.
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

internal object ComposableSingletonsPilotProfile {
    /**
     * The Russian string is the icon's content description, read by accessibility services; the
     * size is fixed at 24dp.
     */
    val `pilotBackIcon`: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.az_profile_back), "Назад", modifier = Modifier.size(24.dp))
    }

    /**
     * The RowScope receiver lets this lambda fill row-content slots, such as a button's content.
     */
    val `privacyPolicyButtonText`: @Composable RowScope.() -> Unit = {
        Text("Политика конфиденциальности", color = accent, fontSize = 13.sp, lineHeight = 20.sp, textDecoration = TextDecoration.Underline)
    }

    /**
     * Same accent color as the policy link, but 14sp and not underlined.
     */
    val `changeNumberText`: @Composable RowScope.() -> Unit = {
        Text("Изменить номер", color = accent, fontSize = 14.sp)
    }
}
