package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun VehicleRow(label: String, value: String, divider: Boolean = true) {
    // The divider sits above the row, so pass false for the first row of a list.
    if (divider) HorizontalDivider(color = Color(0xFF29282F))
    // SpaceBetween puts the label at the left and the value at the right; when both don't fit on
    // one line, the value wraps below with a 6dp gap. The label's end padding keeps them at least
    // 16dp apart.
    FlowRow(Modifier.fillMaxWidth().padding(vertical = 14.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalArrangement = Arrangement.spacedBy(6.dp)) { Text(label, color = muted, fontSize = 14.sp, lineHeight = 20.sp, modifier = Modifier.padding(end = 16.dp)); Text(value, fontWeight = FontWeight.Medium, fontSize = 14.sp, lineHeight = 20.sp) }
}

@Composable
private fun VehiclePending(text: String) {
    // Padding before the background is spacing outside the card; padding after it is inset inside
    // the card.
    Column(Modifier.padding(bottom = 12.dp).fillMaxWidth().background(Color(0xFF241A30), RoundedCornerShape(16.dp)).padding(horizontal = 14.dp, vertical = 12.dp)) { Text(text, color = accent, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, lineHeight = 20.sp); Text("Новые параметры сохранены", color = accent, fontSize = 13.sp, lineHeight = 20.sp) }
}

@Composable
fun ConfigTextField(label: String, value: String, busy: Boolean, change: (String) -> Unit) {
    // DesignField takes the inverse flag, so busy is negated here.
    DesignField(label = label, value = value, onValueChange = change, modifier = Modifier.fillMaxWidth(), notBusy = !busy)
}
