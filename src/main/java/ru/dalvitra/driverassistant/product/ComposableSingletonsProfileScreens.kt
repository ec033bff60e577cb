/*
 * Defines ready-made composable lambdas that the profile screens pass as icon and button-label
 * content. Each value is created once with the object, so every caller that passes it receives the
 * same lambda instance. None of them hold state, and they can be invoked in any order.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dalvitra.driverassistant.R

/** Shared composable lambdas used by the profile screens. */
internal object ComposableSingletonsProfileScreens {
    /**
     * Back icon at 24 dp. The content description ("Back") is what accessibility services
     * announce, since the icon shows no text.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.az_profile_back),
            contentDescription = "Назад",
            modifier = Modifier.size(24.dp)
        )
    }

    /**
     * A 44 dp dark circle with a 20 dp user icon centred inside. That leaves 12 dp on each side,
     * from (44 - 20) / 2.
     */
    val profileIcon: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(
                    Color(0xFF1D1726),
                    CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painterResource(R.drawable.az_profile_user),
                contentDescription = "Профиль",
                modifier = Modifier.size(20.dp),
                tint = accent
            )
        }
    }

    /**
     * Back icon for the park screens. It uses a separate drawable at 18 dp rather than the 24 dp
     * of backIcon.
     */
    val parkBackIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.az_park_back),
            contentDescription = "Назад",
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * The RowScope receiver lets this be passed directly as a Material button's content. With no
     * colour set, the text takes the button's content colour.
     */
    val deleteAccountButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Удалить аккаунт",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 24.sp
        )
    }
}
