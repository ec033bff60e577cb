package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Value is stored in hundredths, so 750 shows as "7,5" and 1200 as "12", with a comma as the
 * decimal mark.
 */
private fun vehicleQuantity(value: Long): String =
    BigDecimal.valueOf(value).movePointLeft(2).stripTrailingZeros().toPlainString().replace('.', ',')

/**
 * Locale.US pins the grouping mark to a comma before it becomes a space, so 123456 shows as "123
 * 456 км".
 */
private fun vehicleKm(value: Long): String =
    "${String.format(Locale.US, "%,d", value).replace(',', ' ')} км"

@Composable
private fun ColumnScope.VehicleScreenContent(
    state: ProductSnapshot,
    current: DriverConfig,
    prices: EnergyPrices,
    active: Shift?,
    nextPrices: EnergyPrices,
    c: DriverConfig,
) {
    VehicleRow("Последний пробег", vehicleKm(knownOdometer(state)), divider = false)
    // Only shifts with both an end time and an end odometer count, so the non-null assertion
    // cannot fail.
    val lastSaved = state.shifts.filter { it.endedAt != null && it.endOdometer != null }.maxByOrNull { it.endedAt!! }
    Text(lastSaved?.endedAt?.let {
        "По сохранённой смене · ${Instant.ofEpochMilli(it).atZone(ZoneId.of(c.zone)).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("ru")))}"
    } ?: "По сохранённым показаниям одометра", fontSize = 12.sp, lineHeight = 18.sp, color = muted, modifier = Modifier.padding(bottom = 12.dp))

    // Prices are compared by value, ignoring BigDecimal scale
    if (energyType(current) != "Электромобиль") {
        VehicleRow("Топливо", current.fuelKind ?: "Не указан", divider = false)
        VehicleRow("Средний расход", "${vehicleQuantity(current.fuelPer100)} л/100 км")
        VehicleRow("Цена для расчёта", "${money(prices.fuel)}/л")
        // A different next-shift price is shown only while a shift is active.
        if (active != null && nextPrices.fuel.compareTo(prices.fuel) != 0) VehiclePending("Со следующей смены — ${money(nextPrices.fuel)}/л")
    }
    // Shown whenever consumption is positive, apart from the fuel check, so a vehicle can show
    // both blocks.
    if (current.electricityPer100 > 0) {
        VehicleRow("Расход энергии", "${vehicleQuantity(current.electricityPer100)} кВт⋅ч/100 км")
        VehicleRow("Цена для расчёта", "${money(prices.electricity)}/кВт⋅ч")
        if (active != null && nextPrices.electricity.compareTo(prices.electricity) != 0) VehiclePending("Со следующей смены — ${money(nextPrices.electricity)}/кВт⋅ч")
    }

}

/**
 * The top padding sits outside the card background.
 */
@Composable private fun VehicleSection(title: String, bottom: Dp = 8.dp, content: @Composable ColumnScope.() -> Unit) = Column(Modifier.padding(top = 16.dp).fillMaxWidth().background(cardColor, RoundedCornerShape(28.dp)).padding(16.dp, 20.dp, 16.dp, bottom)) {
    Text(title, fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold); Spacer(Modifier.height(8.dp)); content()
}
