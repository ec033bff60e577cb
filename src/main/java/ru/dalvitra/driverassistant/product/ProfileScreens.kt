package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Header row with an optional back button, a title and an optional profile button.
@Composable
fun ScreenHeader(
    title: String,
    back: (() -> Unit)? = null,
    profile: (() -> Unit)? = null,
    titleSize: Int? = null,
    backInset: Int = 10,
    backWidth: Int = 48
) {
    // With a back button the side padding drops from 16dp to backInset, so the icon sits nearer
    // the edge.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .padding(horizontal = if (back == null) 16.dp else backInset.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (back != null) {
            // Only the width is adjustable; the height stays 48dp.
            IconButton(back, Modifier.width(backWidth.dp).height(48.dp)) {
                BackIcon()
            }
            Spacer(Modifier.width(2.dp))
        }
        // weight(1f) gives the title all leftover width, which pushes the profile button to the
        // right edge. An explicit titleSize overrides only the size; weight and line height still
        // follow whether back is set.
        Text(
            title,
            Modifier.weight(1f),
            fontSize = (titleSize?.sp ?: if (back == null) 24.sp else 18.sp),
            fontWeight = if (back == null) FontWeight.Bold else FontWeight.SemiBold,
            lineHeight = if (back == null) 29.sp else 24.sp
        )
        if (profile != null) IconButton(profile) {
            ProfileIcon()
        }
    }
}
