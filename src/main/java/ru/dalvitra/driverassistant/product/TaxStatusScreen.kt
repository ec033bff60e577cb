/*
 * Compose screen for choosing a driver tax status from the entries of DriverTaxStatus.labels and
 * submitting the chosen key. The selection lives in local saveable state seeded from current, so
 * tapping rows changes nothing outside the screen until the save button passes the key to save.
 * The caller owns persistence and the busy flag; while busy is true, system back, the header back
 * action, every row and the button are all inert.
 */
package ru.dalvitra.driverassistant.product

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TaxStatusScreen(
    current: String?,
    busy: Boolean,
    modifier: Modifier = Modifier,
    back: () -> Unit,
    save: (String) -> Unit,
) {
    // Keyed on current, so a new value from the caller discards the local pick and reseeds it,
    // while recompositions and configuration changes keep it; a null current seeds "unspecified".
    val status = rememberSaveable(current) {
        mutableStateOf(current ?: "unspecified")
    }
    // While busy the system back press is still intercepted but ignored, so the user cannot leave
    // mid-save; the header's back action repeats the same guard.
    BackHandler { if (!busy) back() }
    Surface(
        modifier = modifier.fillMaxSize(),
        color = background,
        contentColor = Color.White,
    ) {
        Column {
            ScreenHeader("Налоговый статус", back = { if (!busy) back() })
            // weight(1f) gives the scrolling body the height left under the header, and padding
            // after verticalScroll makes the padding scroll with the content.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
                // selectableGroup makes accessibility services treat the rows inside this card as
                // one radio group.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(cardColor, RoundedCornerShape(24.dp))
                        .padding(20.dp)
                        .selectableGroup(),
                ) {
                    // Rows follow the iteration order of the labels map, and the index check draws
                    // dividers only between rows, so three entries give two dividers.
                    DriverTaxStatus.labels.entries.forEachIndexed { index, entry ->
                        if (index > 0) HorizontalDivider(color = muted.copy(alpha = .2f))
                        // The whole row, at least 56dp tall, is the tap target with the radio
                        // role; a tap only updates status and does not save.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 56.dp)
                                .selectable(
                                    selected = status.value == entry.key,
                                    enabled = !busy,
                                    role = Role.RadioButton,
                                    onClick = { status.value = entry.key },
                                )
                                .padding(vertical = 16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            // onClick is null so the radio button is not a second click target; it
                            // only mirrors the row's selected state.
                            RadioButton(
                                selected = status.value == entry.key,
                                onClick = null,
                                enabled = !busy,
                                modifier = Modifier.size(22.dp),
                                colors = RadioButtonDefaults.colors(
                                    selectedColor = accent,
                                    unselectedColor = muted,
                                ),
                            )
                            // weight(1f) lets a long label wrap within the width left beside the
                            // radio button.
                            Text(entry.value, Modifier.weight(1f), fontSize = 16.sp, lineHeight = 24.sp)
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    "Применяется к новым сменам.\nЗавершённые смены не изменятся.",
                    color = muted,
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                )
                Spacer(Modifier.height(28.dp))
                // Sends the currently selected key, and is disabled while busy so a save in
                // progress cannot be submitted twice.
                Button(
                    onClick = { save(status.value) },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    shape = RoundedCornerShape(28.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accent,
                        contentColor = Color(0xFF23152F),
                    ),
                ) { Text("Сохранить") }
            }
        }
    }
}
