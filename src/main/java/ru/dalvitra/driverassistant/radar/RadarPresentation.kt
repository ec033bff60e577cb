/*
 * Turns radar state into overlay text: chooses tariff rows, fills missing ones with empty rows and
 * formats multipliers.
 */
package ru.dalvitra.driverassistant.radar

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

val radarOverlayLabels = mapOf("econom" to "Э", "business" to "K", "comfortplus" to "K+", "vip" to "B", "ultimate" to "P", "maybach" to "É", "child_tariff" to "D", "minivan" to "M", "premium_van" to "C", "intercity" to "MG")
/**
 * Keeps known ids in RadarParserV1.names key order; null or no match falls back to econom.
 */
fun radarSelectedIds(ids: Set<String>?): Set<String> = RadarParserV1.names.keys.filterTo(linkedSetOf()) { it in ids.orEmpty() }.ifEmpty { setOf("econom") }
/**
 * A selected tariff absent from data still gets a row, with null values.
 */
fun radarRows(data: RadarData?, selected: Set<String>): List<RadarTariff> = radarSelectedIds(selected).map { id -> data?.tariffs?.firstOrNull { it.id == id }?.copy(name = RadarParserV1.names.getValue(id)) ?: RadarTariff(id, RadarParserV1.names.getValue(id), null, null, null) }
/**
 * 1.456 gives 1,46×; 20.00 gives 20×; null, zero or negative gives a dash.
 */
fun radarMultiplierText(value: BigDecimal?): String = if (value != null && value.signum() > 0) "${value.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString().replace('.', ',')}×" else "—"
fun radarTime(wall: Long): String = Instant.ofEpochMilli(wall).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm:ss"))
/**
 * Any error or stale data shows a dash on every line.
 */
fun radarOverlayText(state: RadarViewState, selected: Set<String>, now: Long): String =
    radarRows(state.data, selected).joinToString("\n") { "${radarOverlayLabels.getValue(it.id)} ${radarMultiplierText(if (state.error != null || state.stale(now)) null else it.multiplier)}" }
