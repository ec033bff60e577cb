/*
 * Shows a confirmation dialog that previews an energy correction for one shift before it is
 * applied. Expense allocation is computed twice, from preview.source and from preview.result, and
 * each is turned into finance totals for the before and after shift. The old and new fuel, cost
 * and clean totals are then shown side by side. While busy is true, both buttons and outside
 * dismissal are locked, so a pending apply cannot be cancelled or triggered again.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable fun EnergyCorrectionDialog(preview: EnergyCorrection,busy:Boolean,dismiss:()->Unit,apply:()->Unit){
    // Both sides use the same preview.evaluatedAt, so the two totals differ only by source versus
    // result and before versus after.
    val old=ExpenseAllocation.calculate(preview.source,preview.evaluatedAt).finance(preview.before)
    val new=ExpenseAllocation.calculate(preview.result,preview.evaluatedAt).finance(preview.after)
    // The dismiss-request lambda checks busy itself because the buttons' enabled flags do not
    // cover a tap outside the dialog.
    AppAlertDialog({if(!busy)dismiss()},confirmButton={TextButton(apply,enabled=!busy){Text("\u0418\u0441\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043e\u043f\u044b\u0442")}},
        dismissButton={TextButton(dismiss,enabled=!busy){Text("\u041e\u0442\u043c\u0435\u043d\u0430")}},title={Text("\u041f\u043b\u0430\u043d \u043f\u0435\u0440\u0435\u0441\u0447\u0451\u0442\u0430 \u044d\u043d\u0435\u0440\u0433\u0438\u0438")},text={Column(verticalArrangement=Arrangement.spacedBy(10.dp)){
            // The date is formatted in the before shift's configured zone.
            Text("\u0412\u044b\u0431\u0440\u0430\u043d\u043d\u0430\u044f \u0441\u043c\u0435\u043d\u0430: ${date(preview.before.startedAt,preview.before.config.zone)}")
            Text("\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u0441\u044f \u043f\u043e\u0435\u0437\u0434\u043e\u043a: ${preview.changedTrips}")
            Text("\u0420\u0430\u0441\u0445\u043e\u0434 \u044d\u043d\u0435\u0440\u0433\u0438\u0438: ${money(old.fuel)} \u2192 ${money(new.fuel)}")
            Text("\u0412\u0441\u0435 \u0440\u0430\u0441\u0445\u043e\u0434\u044b: ${money(old.costs)} \u2192 ${money(new.costs)}")
            Text("\u0427\u0438\u0441\u0442\u044b\u0439 \u0434\u043e\u0445\u043e\u0434: ${money(old.clean)} \u2192 ${money(new.clean)}")
            // This extra line appears only when the before shift's formulaVersion exactly equals
            // this string.
            if(preview.before.formulaVersion=="azimuth-local-v1")Text("\u042d\u0442\u0430 \u0441\u043c\u0435\u043d\u0430 \u043f\u0435\u0440\u0435\u0439\u0434\u0451\u0442 \u043d\u0430 \u0442\u043e\u0447\u043d\u044b\u0439 \u0440\u0430\u0441\u0447\u0451\u0442 \u0440\u0430\u0441\u0445\u043e\u0434\u043e\u0432; \u0438\u0442\u043e\u0433\u043e\u0432\u044b\u0435 \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f \u043f\u043e\u043a\u0430\u0437\u0430\u043d\u044b \u0432\u044b\u0448\u0435.")
            Text("\u0414\u0440\u0443\u0433\u0438\u0435 \u0441\u043c\u0435\u043d\u044b \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0442 \u0438\u0442\u043e\u0433\u0438. \u0414\u043b\u044f \u043d\u043e\u0432\u044b\u0445 \u0437\u0430\u043a\u0430\u0437\u043e\u0432 \u0434\u0435\u0439\u0441\u0442\u0432\u0443\u0435\u0442 \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f \u043f\u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0446\u0435\u043d\u0430.")
        }})
}
