package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Vehicle screen: vehicle parameters, regular expenses and maintenance sections of a driver's profile.
@Composable
fun VehicleScreen(
    state: ProductSnapshot,
    modifier: Modifier,
    back: () -> Unit,
    edit: () -> Unit,
) {
    // Throws when the profile has no config, so this screen requires one.
    val c = requireNotNull(state.config)
    // The shift with no end time counts as the running one.
    val active = state.shifts.firstOrNull { it.endedAt == null }
    val now = System.currentTimeMillis()
    // A running shift keeps the config it started with, so its prices come from that snapshot.
    // Edits to c show up only in nextPrices, from the next shift.
    val prices = pricesAt(state, now, active?.config ?: c)
    val nextPrices = pricesAt(state, now, c)
    val insurance = InsuranceLedger.setting(c, now)
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ScreenHeader("Автомобиль и расходы", back)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            VehicleEntry(c)
            VehicleSection("Параметры автомобиля") {
                VehicleScreenLambda100(state, active?.config ?: c, prices, active, nextPrices, c)
            }

            VehicleSection("Регулярные расходы") {
                // Rent shown is the running shift's own, and c.rent appears below it as pending
                // only when the two differ.
                val effectiveRent = active?.config?.rent ?: c.rent
                VehicleRow("Аренда", if (effectiveRent == 0L) "Не применяется" else "${money(effectiveRent)}/сутки", false)
                if (active != null && c.rent != effectiveRent) VehiclePending("Со следующей смены — ${money(c.rent)}/сутки")
                VehicleRow("Страховка", when {
                    // "Included in rent" needs the flag, a zero insurance amount and a rent above
                    // zero. With no rent there is nothing to include it in.
                    insurance.amount == 0L && c.insuranceIncludedInRent && c.rent>0L -> "Включена в аренду"
                    insurance.amount == 0L -> "Не учитывается"
                    else -> "${money(insurance.amount)}${if (insurance.period == "monthly") "/месяц" else "/сутки"}"
                })
                // Only the first future entry in list order is shown as pending.
                c.insuranceSchedule.firstOrNull { it.effectiveAt > now }?.let {
                    VehiclePending("С ${date(it.effectiveAt, c.zone)} — ${money(it.amount)}")
                }
            }

            VehicleSection("Техническое обслуживание", bottom = 16.dp) {
                if (c.maintenancePrice == 0L) {
                    VehicleRow("ТО", if (c.maintenanceIncludedInRent && c.rent>0L) "Включено в аренду" else "Не учитывается", false)
                } else {
                    VehicleRow("Плановая стоимость", money(c.maintenancePrice), false)
                    VehicleRow("Интервал", VehicleScreenKm(c.maintenanceIntervalKm))
                    VehicleRow("Последнее ТО", lastServiceOdometer(state)?.let(::VehicleScreenKm) ?: "Не указано")
                    // Next service is the last known service odometer plus the interval, e.g.
                    // 120000 + 15000 = 135000 km.
                    VehicleRow("Следующее ТО", lastServiceOdometer(state)?.let { VehicleScreenKm(it + c.maintenanceIntervalKm) } ?: "Не указано")
                    kilometersUntilMaintenance(state)?.let { left ->
                        Text(
                            text = when {
                                // A positive value is distance remaining, zero means due now, and
                                // a negative value is overdue, shown negated.
                                left > 0 -> "До следующего ТО — ${VehicleScreenKm(left)} по последнему известному пробегу."
                                left == 0L -> "Пора пройти ТО."
                                else -> "ТО просрочено на ${VehicleScreenKm(-left)}."
                            },
                            modifier = Modifier.padding(bottom = 12.dp),
                            color = muted,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                    }
                }
            }
            Text("Здесь — параметры расчёта. Заправки, выполненное ТО и другие траты добавляй через расходы смены.", modifier = Modifier.padding(top = 16.dp), color = muted, fontSize = 12.sp, lineHeight = 18.sp)
            Spacer(Modifier.height(16.dp)); AzimuthButton("Изменить параметры", edit, Modifier.fillMaxWidth())
            Text("Изменение настроек не переписывает прошлые смены.", modifier = Modifier.padding(top = 16.dp), color = muted, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
}
