/*
 * Renders a read-only profile screen from a ProductSnapshot at a given moment: the vehicle's
 * energy kind, rates and prices, rent, insurance, the maintenance reserve and schedule, and any
 * open shift still running with other settings. ProfileOverview derives prices, energy kind and
 * maintenance balance once, then lays out three cards and a note in a column. Each label/value row
 * goes through ProfileMetric. Consumption figures are stored as hundredths and formatted by
 * quantity. The snapshot must carry a config.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal

@Composable
internal fun ProfileOverview(state: ProductSnapshot, now: Long) {
    // requireNotNull throws if the snapshot has no config, so this screen only works for a
    // configured profile.
    val config = requireNotNull(state.config)
    val prices = state.pricesAt(now, config)
    val energyKind = config.energyType()
    val maintenanceBalance = MaintenanceFund.calculate(state)
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        OriginalCard { Text("Мой автомобиль", fontSize = 20.sp, fontWeight = FontWeight.Bold); Text(energyKind, color = muted) }
        OriginalCard {
            Text("Характеристики и расходы", color = muted, fontWeight = FontWeight.SemiBold)
            if (energyKind != "Электромобиль") {
                ProfileMetric("Вид топлива", config.fuelKind ?: "Не указан")
                ProfileMetric("Расход топлива", "${quantity(config.fuelPer100)} л/100 км")
                ProfileMetric("Цена топлива", "${money(prices.fuel)} / л")
            }
            // Fuel rows appear for every kind except an electric car, and electricity rows only
            // for an electric car or plug-in hybrid, so a plug-in hybrid shows both groups.
            if (energyKind == "Электромобиль" || energyKind == "Подключаемый гибрид") {
                ProfileMetric("Расход электричества", "${quantity(config.electricityPer100)} кВт⋅ч/100 км")
                ProfileMetric("Цена зарядки", "${money(prices.electricity)} / кВт⋅ч")
            }
            ProfileMetric("Общий пробег · известный", "${state.knownOdometer()} км")
            // A rent of exactly zero reads as not counted; any other value is shown per day.
            ProfileMetric("Аренда", if (config.rent == 0L) "Не учитывается" else "${money(config.rent)} / сутки")
            // The insurance setting is resolved for the given moment; a period of "monthly" reads
            // as per month and any other period as per day.
            val insuranceValue = InsuranceLedger.setting(config, now)
            ProfileMetric(
                "Страховка",
                if (insuranceValue.amount == 0L) "Не учитывается"
                else "${money(insuranceValue.amount)} / ${if (insuranceValue.period == "monthly") "месяц" else "сутки"}"
            )
            // Next scheduled insurance change, if any
            config.insuranceSchedule.firstOrNull { it.effectiveAt > now }?.let { item ->
                Text("С ${date(item.effectiveAt, config.zone)}: ${money(item.amount)} / ${if (item.period == "monthly") "месяц" else "сутки"}", color = accent)
            }
            ProfileMetric("ТО", if (config.maintenancePrice == 0L) "Не учитывается" else "${money(config.maintenancePrice)} / ${config.maintenanceIntervalKm} км")
            HorizontalDivider(color = muted.copy(alpha = 0.2f))
            ProfileMetric("Доступный резерв ТО", money(maintenanceBalance.available), accent)
            // The provisional amount is shown only while some shift has no end time.
            if (state.shifts.any { it.endedAt == null }) {
                ProfileMetric("ТО текущей смены · предварительно", money(maintenanceBalance.provisional))
            }
        }
        OriginalCard {
            Text("Обслуживание и ТО", color = muted, fontWeight = FontWeight.SemiBold)
            ProfileMetric("Последнее ТО", config.lastMaintenanceOdometer?.let { "$it км" } ?: "Не указано")
            // The value is null when no last maintenance is known, and zero or negative once the
            // interval is reached or passed. A maintenance price of zero is checked first, so it
            // takes precedence over a missing last maintenance.
            val until = state.kilometersUntilMaintenance()
            if (config.maintenancePrice == 0L) {
                Text("Отчисления выключены. Накопленный резерв сохранён.", color = muted)
            } else if (until == null) {
                Text("Укажите последнее ТО, чтобы видеть срок следующего обслуживания.", color = muted)
            } else {
                ProfileMetric("Следующее ТО", when {
                    until > 0 -> "Через $until км"
                    until == 0L -> "Пора пройти ТО"
                    else -> "Просрочено на ${-until} км"
                })
                // Share of the maintenance interval already used up
                val progress = remember(until, config) {
                    { (1f - until.toFloat() / config.maintenanceIntervalKm).coerceIn(0f, 1f) }
                }
                // For example, a 10000 km interval with 2500 km left gives 1 - 0.25 = 0.75. When
                // 300 km are overdue, the result is 1.03, which is clamped to 1. The lambda is
                // remembered per until and config.
                LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth(), color = accent)
            }
        }
        Text(
            "Ставки и расход — для новых смен. Текущая и завершённые смены сохраняют свои настройки. Цена заправки или зарядки применяется к следующим заказам.",
            color = muted,
            fontSize = 12.sp
        )
        // Open shift that still runs with settings different from the current profile
        state.shifts.firstOrNull { it.endedAt == null && it.config != config }?.let { shift ->
            OriginalCard {
                Text("Настройки текущей смены", fontWeight = FontWeight.SemiBold)
                Text(shift.config.energyType(), color = muted)
                // Rent comes from the shift itself rather than its config. The electricity row
                // below depends only on a positive rate, not on the energy kind as it does in the
                // profile card.
                ProfileMetric("Аренда за смену", money(shift.rent))
                ProfileMetric("ТО", "${money(shift.config.maintenancePrice)} / ${shift.config.maintenanceIntervalKm} км")
                if (shift.config.energyType() != "Электромобиль") ProfileMetric("Расход топлива", "${quantity(shift.config.fuelPer100)} л/100 км")
                if (shift.config.electricityPer100 > 0) {
                    ProfileMetric("Расход электричества", "${quantity(shift.config.electricityPer100)} кВт⋅ч/100 км")
                }
            }
        }
    }
}

/**
 * Treats the value as hundredths. For example, 850 becomes 8.50 and then "8.5". For 1000,
 * stripTrailingZeros yields 1E+1, and toPlainString prints it as "10".
 */
private fun quantity(value: Long): String =
    BigDecimal.valueOf(value).movePointLeft(2).stripTrailingZeros().toPlainString()

/**
 * Splits the row into two equal-weight halves: a muted label and a right-aligned semibold value.
 * The value colour defaults to the theme's onSurface.
 */
@Composable
private fun ProfileMetric(
    label: String,
    value: String,
    color: Color = MaterialTheme.colorScheme.onSurface
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Text(label, modifier = Modifier.weight(1f), color = muted, fontSize = 14.sp)
        Text(
            value,
            modifier = Modifier.weight(1f),
            color = color,
            fontWeight = FontWeight.SemiBold,
            fontSize = 14.sp,
            textAlign = TextAlign.End
        )
    }
}
