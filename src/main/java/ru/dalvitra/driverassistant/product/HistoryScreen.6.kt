/*
 * Renders one shift as a clickable card whose figures come either from the shift itself or, when a
 * list of day work parts is passed, from those parts. A time issue looked up from the shared
 * unified control state decides whether the card offers a conflict dialog in place of its
 * subtitle. The dialog's open flag is local to the card, and its confirm action hands off to the
 * caller's conflictOpen callback.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.math.RoundingMode

// One day's shift card: time range, result, work time, per-hour figure and mileage,
// with a dialog that explains why the shift time can't be trusted.
@Composable
private fun DayShiftCard(
    shift: Shift,
    now: Long,
    parts: List<DayWork>? = null,
    embedded: Boolean = false,
    conflictOpen: () -> Unit,
    open: () -> Unit
) {
val state = LocalUnifiedControl.current.state
// A null issue means the shift time has no conflict; a missing instruction becomes empty text so
// the dialog body can still be joined.
val issue = unifiedTimeIssue(state, shift)
val explanation = issue?.explanation
val instruction = issue?.instruction.orEmpty()
// Keyed by shift.id, so the dialog flag resets when the card is reused for another shift.
var showConflict by remember(shift.id) { mutableStateOf(false) }
// Shown only while the flag is set and an explanation exists; confirm closes the dialog before
// calling conflictOpen.
if (showConflict && explanation != null) { AppAlertDialog(onDismissRequest = { showConflict = false }, confirmButton = { TextButton(onClick = { showConflict = false; conflictOpen() }) { Text("Изменить смену") } }, dismissButton = { TextButton(onClick = { showConflict = false }) { Text("Закрыть") } }, title = { Text("Почему нельзя доверять времени") }, text = { Text(explanation + "\n\n" + instruction) })
}
// Embedded cards drop horizontal padding; a tap anywhere on the card calls open.
Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(cardColor).clickable(onClick=open).padding(horizontal=if(embedded) 0.dp else 16.dp,vertical=14.dp)){
// With parts, the headline is total work time; otherwise an incomplete shift shows a dash and a
// complete one shows its clean result.
Row(horizontalArrangement=Arrangement.spacedBy(12.dp),verticalAlignment=Alignment.CenterVertically){Text(shiftTimeRange(shift),Modifier.weight(1f),fontSize=14.sp,fontWeight=FontWeight.SemiBold,lineHeight=22.sp);Text(when { parts!=null -> compactDuration(parts.sumOf{it.workMillis}); displayIncomplete(shift) -> "—"; else->money(displayFinances(shift,now).clean)},fontSize=16.sp,fontWeight=FontWeight.SemiBold,lineHeight=22.sp)}
// When an explanation exists, the button replaces the subtitle; otherwise a provisional time takes
// precedence over the other two labels.
if(explanation!=null)TextButton(onClick={showConflict=true},modifier=Modifier.heightIn(min=48.dp),contentPadding=PaddingValues(0.dp)){Text("Почему нельзя доверять времени")}else Text(if(state.unifiedTimeProvisional(shift.id))"Время предварительное" else if(parts!=null)"Рабочее время" else "После расходов смены",Modifier.padding(top=5.dp),color=muted,fontSize=12.sp,lineHeight=18.sp)
HorizontalDivider(Modifier.padding(vertical=10.dp),color=Color(0xFF29282F));Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){
// Per hour = clean × 3,600,000 ÷ work ms, e.g. 1800 over 5,400,000 ms (1.5 h) gives 1200/ч; zero
// work shows a dash. With parts, mileage sums only known meters, and is null when none are known.
val work=parts?.sumOf{it.workMillis}?:displayWorkMillis(shift,now);SmallMetric("Работа",compactDuration(work),Modifier.weight(1f));if(parts==null){val hour=if(displayIncomplete(shift))"—" else displayWorkMillis(shift,now).takeIf{it>0}?.let{m->money(displayFinances(shift,now).clean.multiply(BigDecimal(3_600_000)).divide(BigDecimal.valueOf(m),12,RoundingMode.HALF_UP))+"/ч"}?:"—";SmallMetric("За час",hour,Modifier.weight(1f),accent)};val meters=parts?.mapNotNull{it.meters}?.takeIf{it.isNotEmpty()}?.sum()?:displayMeters(shift,now).takeIf{parts==null}
// Meters are divided by 1000 for km, e.g. 12000 shows "12 км"; null mileage shows a dash.
SmallMetric("Пробег",meters?.let{"${it/1000} км"}?:"—",Modifier.weight(1f))}}
}
