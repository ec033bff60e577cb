/*
 * Shows a placeholder leaderboard screen with a shared header on top and a centered message below
 * it. The header receives the profile callback, and the body's button invokes the analytics
 * callback. The body takes all the height left under the header and scrolls when its content is
 * taller than that space.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dalvitra.driverassistant.R

/**
 * Holds no state of its own: both callbacks are passed straight through, so the caller decides
 * where each tap leads.
 */
@Composable
fun LeadersScreen(
    modifier: Modifier,
    profile: () -> Unit,
    analytics: () -> Unit
) {
    Column(modifier) {
        ScreenHeader(
            title = "Лидеры",
            profile = profile
        )
        // weight(1f) gives this box the height the header leaves, and BoxWithConstraints exposes
        // that height as maxHeight for the column below.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val scroll = rememberScrollState()
            // heightIn(min = maxHeight) makes the column at least as tall as the viewport, so
            // Arrangement.Center can center the content vertically. Without it, the column would
            // only wrap its content and sit at the top. When the content is taller than maxHeight,
            // verticalScroll lets it scroll.
            Column(
                Modifier
                    .verticalScroll(scroll)
                    .heightIn(min = maxHeight)
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    Modifier.size(72.dp).background(Color(0xFF211929), RoundedCornerShape(24.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // A null content description marks the trophy as decorative, so accessibility
                    // services skip it.
                    Icon(painterResource(R.drawable.az_design_trophy), null, tint = accent, modifier = Modifier.size(36.dp))
                }
                Spacer(Modifier.height(24.dp))
                Text(
                    "Лидеры появятся позже",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 30.sp
                )
                Text(
                    "Пока здесь нет рейтинга водителей.\nТвои результаты доступны в аналитике.",
                    modifier = Modifier.padding(top = 16.dp, bottom = 28.dp),
                    color = muted,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 22.sp
                )
                // The button spans the column's width inside the 24.dp padding and is never
                // shorter than 56.dp.
                Button(
                    onClick = analytics,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    shape = RoundedCornerShape(18.dp),
                    contentPadding = PaddingValues(16.dp)
                ) {
                    // The icon is decorative here as well; the button's label is carried by the
                    // text beside it.
                    Icon(painterResource(R.drawable.az_design_trending_up), null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.size(8.dp))
                    Text("Посмотреть аналитику", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
