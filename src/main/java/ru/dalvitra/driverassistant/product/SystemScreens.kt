/*
 * Composables for the status states of the product screens: a colored filter chip, an inline
 * empty-results block, a full-screen loading view and a centered message with an action button.
 * ProductLoading chooses between two branches. While loading is true it shows skeleton cards.
 * Otherwise it hands a failure message and its retry callback to CenteredEmpty, which shows the
 * callback as the button action. cardColor, accent and muted are read from the surrounding
 * package, so all these screens share one palette.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dalvitra.driverassistant.R

/**
 * Wraps FilterChip with fixed colors: when selected, the container switches from cardColor to
 * accent and the label from muted to white. A null border removes the outline in both states. The
 * chip holds no state of its own, so the caller's onClick must change selected for the look to
 * change.
 */
@Composable
fun AzimuthChip(selected: Boolean, onClick: () -> Unit, label: @Composable () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = label, shape = RoundedCornerShape(12.dp), colors = FilterChipDefaults.filterChipColors(containerColor = cardColor, labelColor = muted, selectedContainerColor = accent, selectedLabelColor = Color.White), border = null)
}

/**
 * Stacks a tinted icon tile, a bold title and a muted description with 16 dp gaps. It uses fixed
 * 72 dp vertical padding rather than filling the height, so it fits inside a list or another
 * scrolling parent.
 */
@Composable
fun EmptyResults(title: String, description: String) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 72.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(modifier = Modifier.size(72.dp).background(cardColor, RoundedCornerShape(24.dp)), contentAlignment = Alignment.Center) {
            Image(
                painter = painterResource(R.drawable.az_figma_history),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                colorFilter = ColorFilter.tint(accent),
            )
        }
        Text(title, fontWeight = FontWeight.Bold, fontSize = 20.sp, textAlign = TextAlign.Center, lineHeight = 24.sp)
        Text(description, color = muted, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
    }
}

/**
 * The header stays visible in both branches. Each branch gets Modifier.weight(1f), which is
 * available because it is a direct child of the Column, so it takes all the height below the
 * header.
 */
@Composable
fun ProductLoading(loading: Boolean, retry: () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), color = background) {
        Column(modifier = Modifier.safeDrawingPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            ScreenHeader("Смена")
            if (loading) {
                Column(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("Загружаем результаты…", color = muted, fontSize = 14.sp)
                    // Skeleton cards shown while results load
                    listOf(184, 64, 68, 68).forEach { height ->
                        Column(modifier = Modifier.fillMaxWidth().height(height.dp).background(cardColor, RoundedCornerShape(24.dp)).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                            Box(modifier = Modifier.width(120.dp).height(12.dp).background(Color(0xFF29282F), RoundedCornerShape(6.dp)))
                            if (height > 100) Box(modifier = Modifier.width(200.dp).height(32.dp).background(Color(0xFF29282F), RoundedCornerShape(8.dp)))
                        }
                    }
                }
            } else {
                // The weight modifier is passed in so that CenteredEmpty receives a bounded height
                // equal to the space under the header. The retry callback becomes the button
                // action.
                CenteredEmpty("Не удалось загрузить данные", "Сохранённые данные не удалены. Попробуй загрузить их ещё раз.", R.drawable.az_design_circle_alert, "Повторить", retry, Modifier.weight(1f))
            }
        }
    }
}

/**
 * Places an icon tile, a title, a description and a full-width button in a centered column. The
 * caller supplies the label, the action and an optional outer modifier.
 */
@Composable
fun CenteredEmpty(title: String, description: String, icon: Int, actionLabel: String, action: () -> Unit, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // heightIn(min = maxHeight) makes the column at least as tall as the box, so
        // Arrangement.Center can center the content vertically when it fits. verticalScroll lets
        // taller content scroll. This relies on the box having a bounded height, which
        // ProductLoading provides through weight.
        Column(modifier = Modifier.verticalScroll(rememberScrollState()).heightIn(min = maxHeight).padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(modifier = Modifier.size(72.dp).background(Color(0xFF211929), RoundedCornerShape(24.dp)), contentAlignment = Alignment.Center) {
                Icon(painterResource(icon), null, Modifier.size(36.dp), tint = accent)
            }
            Spacer(Modifier.height(24.dp))
            Text(title, fontWeight = FontWeight.Bold, fontSize = 24.sp, textAlign = TextAlign.Center, lineHeight = 30.sp)
            Text(description, color = muted, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 22.sp, modifier = Modifier.padding(top = 16.dp, bottom = 28.dp))
            Button(onClick = action, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp), shape = RoundedCornerShape(18.dp), contentPadding = PaddingValues(16.dp)) {
                Text(actionLabel, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 24.sp)
            }
        }
    }
}
