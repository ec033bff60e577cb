/*
 * Converts driver settings and shift records to and from JSON text with org.json. encodeConfig and
 * decodeConfig handle a DriverConfig; encodeShift embeds that config as a nested object and
 * decodeShift hands it back to decodeConfig, so the config keys must match on both sides. Shift
 * text carries a version from 1 to 4, chosen by which optional sections are present, and decoding
 * checks that version and the formula name before it builds a Shift. Absent values are written as
 * JSON null and read back through the private helpers, and many keys are read with defaults so
 * text that lacks them still decodes.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

object ProductCodec {
    fun encodeConfig(c: DriverConfig): String = JSONObject().apply {
        // The key is left out entirely when taxStatus is null, and decodeConfig treats a missing
        // key as null through has().
        c.taxStatus?.let { put("taxStatus", it) }
        put("odometer", c.odometer)
        put("rent", c.rent)
        put("insurance", c.insurance)
        put("fuelPer100", c.fuelPer100)
        put("fuelPrice", c.fuelPrice)
        put("electricityPer100", c.electricityPer100)
        put("electricityPrice", c.electricityPrice)
        put("maintenancePrice", c.maintenancePrice)
        put("maintenanceIntervalKm", c.maintenanceIntervalKm)
        put("engine", c.engine)
        put("zone", c.zone)
        // JSONObject.NULL keeps the key present with a null value; passing a Kotlin null to put
        // would remove the key instead.
        put("fuelKind", c.fuelKind ?: JSONObject.NULL)
        put("vehicleName", c.vehicleName)
        put("vehiclePlate", c.vehiclePlate)
        put("vehicleBrand", c.vehicleBrand)
        put("vehicleModel", c.vehicleModel)
        put("vehicleYear", c.vehicleYear)
        put("insuranceIncludedInRent", c.insuranceIncludedInRent)
        put("maintenanceIncludedInRent", c.maintenanceIncludedInRent)
        put("energyPrices", c.energyPrices?.encode() ?: JSONObject.NULL)
        put("priceConfiguredAt", c.priceConfiguredAt)
        put("lastMaintenanceOdometer", c.lastMaintenanceOdometer ?: JSONObject.NULL)
        put("initialMaintenanceReserve", c.initialMaintenanceReserve)
        put("insurancePeriod", c.insurancePeriod)
        // Each schedule entry is written under the key "at", which decodeConfig reads back into
        // the first InsuranceSetting argument.
        put("insuranceSchedule", JSONArray(c.insuranceSchedule.map { JSONObject().put("at", it.effectiveAt).put("period", it.period).put("amount", it.amount) }))
        put("insuranceHistory", JSONArray(c.insuranceHistory.map { JSONObject().put("date", it.date).put("period", it.period).put("amount", it.amount) }))
    }.toString()

    /**
     * Throws JSONException when any getLong or getString key is missing. Every opt call supplies a
     * default instead, for example "daily" for insurancePeriod and empty strings for the vehicle
     * fields.
     */
    fun decodeConfig(text: String): DriverConfig = with(JSONObject(text)) {
        // The arguments are positional, so their order must match the DriverConfig constructor
        // exactly.
        DriverConfig(
            getLong("odometer"), getLong("rent"), getLong("insurance"),
            getLong("fuelPer100"), getLong("fuelPrice"), getLong("electricityPer100"),
            getLong("electricityPrice"), getLong("maintenancePrice"), getLong("maintenanceIntervalKm"),
            getString("engine"), getString("zone"), energyPrices("energyPrices"), optLong("priceConfiguredAt", 0),
            nullableLong("lastMaintenanceOdometer"), optLong("initialMaintenanceReserve", 0), optString("insurancePeriod", "daily"),
            optJSONArray("insuranceSchedule")?.objects()?.map {
                // A missing insuranceSchedule or insuranceHistory array decodes to an empty list
                // rather than failing.
                InsuranceSetting(it.getLong("at"), it.getString("period"), it.getLong("amount"))
            } ?: emptyList(),
            optJSONArray("insuranceHistory")?.objects()?.map {
                HistoricalInsurance(it.getString("date"), it.getString("period"), it.getLong("amount"))
            } ?: emptyList(),
            if (isNull("fuelKind")) null else getString("fuelKind"),
            optString("vehicleName", ""), optString("vehiclePlate", ""),
            optString("vehicleBrand", ""), optString("vehicleModel", ""), optString("vehicleYear", ""),
            optBoolean("insuranceIncludedInRent", false), optBoolean("maintenanceIncludedInRent", false),
            // The tax status must be stored as a JSON string, not coerced from another type
            if (has("taxStatus")) get("taxStatus").let { require(it is String); it } else null
        )
    }

    /**
     * The Shift result is the inverse of decodeShift, which relies on the version number and on
     * which keys are present to restore the optional sections.
     */
    fun encodeShift(s: Shift): String = JSONObject().apply {
        // Format version depends on which optional sections are written
        put("version", when {
            // The branches are checked in order. For example, a shift that is not standalone and
            // has daily costs gets 4 even when retainLastOrder is true; a shift with neither daily
            // costs nor a retained order gets 1.
            !s.standalone && s.dailyCosts != null -> 4
            s.retainLastOrder -> 3
            s.dailyCosts == null -> 1
            else -> 2
        })
        put("formula", s.formulaVersion)
        put("id", s.id)
        put("startedAt", s.startedAt)
        // lastOrderId is written even when it is null, because decodeShift uses has("lastOrderId")
        // for version 4 to restore retainLastOrder.
        if (s.retainLastOrder) put("lastOrderId", s.lastOrderId ?: JSONObject.NULL)
        if (!s.standalone && s.dailyCosts != null) {
            // These two flags are written only in the version 4 case, which is the only case where
            // decodeShift reads them.
            put("manualDailyRent", s.manualDailyRent)
            put("manualDailyInsurance", s.manualDailyInsurance)
        }
        s.dailyCosts?.let { days ->
            put("dailyCostVersion", 1); put("dailyInsuranceRate", s.dailyInsuranceRate ?: JSONObject.NULL)
            put("dailyCosts", JSONArray(days.map { JSONObject().put("day", it.day).put("rent", it.rent).put("insurance", it.insurance) }))
        }
        put("standalone", s.standalone); put("reportedIncome", s.reportedIncome ?: JSONObject.NULL)
        put("endedAt", s.endedAt ?: JSONObject.NULL)
        put("startOdometer", s.startOdometer ?: JSONObject.NULL)
        put("endOdometer", s.endOdometer ?: JSONObject.NULL)
        // Re-parsing the config string nests it as a JSON object rather than as an escaped string.
        put("config", JSONObject(encodeConfig(s.config)))
        put("rent", s.rent); put("insurance", s.insurance)
        put("bonuses", JSONArray(s.bonuses.map { OutsideOperations.encodeOperation(it) }))
        put("incomes", JSONArray(s.incomes.map { JSONObject().put("id", it.id).put("category", it.category).put("amount", it.amount).put("comment", it.comment).put("createdAt", it.createdAt) }))
        put("closingEnergyPrices", s.closingEnergyPrices?.encode() ?: JSONObject.NULL)
        // BigDecimal values are stored as plain-notation strings so their exact digits and scale
        // survive; decodeShift rebuilds them with BigDecimal(String).
        put("maintenanceCostSnapshot", s.maintenanceCostSnapshot?.toPlainString() ?: JSONObject.NULL)
        put("insuranceExact", s.insuranceExact?.toPlainString() ?: JSONObject.NULL)
        put("insuranceMonth", s.insuranceMonth ?: JSONObject.NULL)
        put("closingFuelPrice", s.closingFuelPrice ?: JSONObject.NULL)
        put("closingElectricityPrice", s.closingElectricityPrice ?: JSONObject.NULL)
        // An open pause has a null end, which is written as JSON null.
        put("pauses", JSONArray(s.pauses.map { JSONObject().put("start", it.start).put("end", it.end ?: JSONObject.NULL) }))
        put("trips", JSONArray(s.trips.map { JSONObject().apply {
            put("id", it.id); put("receivedAt", it.receivedAt); put("completedAt", it.completedAt)
            put("status", it.status)
            put("route", JSONArray(it.route))
            put("energyPrices", it.energyPrices?.encode() ?: JSONObject.NULL)
            put("unpaidTax", it.unpaidTax)
            put("fuelPrice", it.fuelPrice ?: JSONObject.NULL); put("electricityPrice", it.electricityPrice ?: JSONObject.NULL); put("gross", it.gross)
            put("aggregator", it.aggregator); put("park", it.park); put("tax", it.tax)
            put("meters", it.meters)
        } }))
        put("expenses", JSONArray(s.expenses.map { JSONObject().put("id", it.id).put("category", it.category).put("serviceOdometer", it.serviceOdometer ?: JSONObject.NULL).put("categoryId", it.categoryId ?: JSONObject.NULL).put("amount", it.amount).put("comment", it.comment).put("createdAt", it.createdAt).put("energy", it.energy?.encode() ?: JSONObject.NULL).put("maintenanceCovered", it.maintenanceCovered?.toPlainString() ?: JSONObject.NULL) }))
    }.toString()

    fun decodeShift(text: String): Shift = with(JSONObject(text)) {
        // Every check below runs before any part of the Shift is built, so a rejected text throws
        // IllegalArgumentException and produces no partial result.
        val version = getInt("version")
        require(version in 1..4) { "Неизвестная версия данных" }
        // Versions 2 and 4 are the ones that carry daily costs, so they must also carry the
        // matching dailyCostVersion.
        if (version in listOf(2, 4)) require(getInt("dailyCostVersion") == 1) { "Неизвестная версия суточных расходов" }
        if (version == 3) require(has("lastOrderId"))
        // Version 4 is written only for non-standalone shifts, so a standalone flag of true is
        // treated as inconsistent.
        if (version == 4) require(!getBoolean("standalone"))
        val formula = getString("formula")
        // Only these two formula names are accepted, and any other name stops decoding.
        require(formula in listOf("azimuth-local-v1", "azimuth-local-v2")) { "Неизвестная версия расчёта. История не изменена" }
        // The arguments are positional and must follow the Shift constructor order.
        Shift(
            getString("id"), getLong("startedAt"), nullableLong("endedAt"), nullableLong("startOdometer"), nullableLong("endOdometer"),
            decodeConfig(getJSONObject("config").toString()),
            getJSONArray("pauses").objects().map { Pause(it.getLong("start"), it.nullableLong("end")) },
            getJSONArray("trips").objects().map {
                // unpaidTax defaults to 0 and status defaults to "completed" when the trip object
                // lacks them.
                Trip(it.getString("id"), it.getLong("receivedAt"), it.getLong("completedAt"), it.getLong("gross"), it.getLong("aggregator"), it.getLong("park"), it.getLong("tax"), it.getLong("meters"), it.optLong("unpaidTax", 0), it.nullableLong("fuelPrice"), it.nullableLong("electricityPrice"), it.energyPrices("energyPrices"), it.optString("status", "completed"), it.route())
            },
            getJSONArray("expenses").objects().map { Expense(it.getString("id"), it.getString("category"), it.getLong("amount"), it.getString("comment"), it.optLong("createdAt", 0), if (it.isNull("energy")) null else EnergyPurchase.decode(it.getString("energy")), if (it.isNull("maintenanceCovered")) null else BigDecimal(it.getString("maintenanceCovered")), if (it.isNull("categoryId")) null else it.getString("categoryId"), it.nullableLong("serviceOdometer")) },
            getLong("rent"), getLong("insurance"), formula, nullableLong("closingFuelPrice"),
            nullableLong("closingElectricityPrice"), energyPrices("closingEnergyPrices"),
            if (isNull("maintenanceCostSnapshot")) null else BigDecimal(getString("maintenanceCostSnapshot")),
            if (isNull("insuranceExact")) null else BigDecimal(getString("insuranceExact")),
            if (isNull("insuranceMonth")) null else getString("insuranceMonth"),
            optJSONArray("bonuses")?.objects()?.map { OutsideOperations.decodeOperation(it) } ?: emptyList(),
            optJSONArray("incomes")?.objects()?.map { ManualIncome(it.getString("id"), it.getString("category"), it.getLong("amount"), it.getString("comment"), it.getLong("createdAt")) } ?: emptyList(),
            optBoolean("standalone", false),
            nullableLong("reportedIncome"),
            if (version in listOf(2, 4)) getJSONArray("dailyCosts").objects().map { ShiftDayCost(it.getString("day"), it.getLong("rent"), it.getLong("insurance")) } else null,
            if (version in listOf(2, 4)) nullableLong("dailyInsuranceRate") else null,
            version == 3 || (version == 4 && has("lastOrderId")),
            if (version in listOf(3, 4) && !isNull("lastOrderId")) getString("lastOrderId") else null,
            version == 4 && getBoolean("manualDailyRent"),
            version == 4 && getBoolean("manualDailyInsurance")
        )
    }

    /**
     * isNull is true both for a missing key and for JSON null, so either case yields null.
     */
    private fun JSONObject.energyPrices(key: String): EnergyPrices? = if (isNull(key)) null else EnergyPrices.decode(getString(key))
    /**
     * For example, "endedAt": null and a missing endedAt both give null, while "endedAt": 5 gives
     * 5L.
     */
    private fun JSONObject.nullableLong(key: String): Long? = if (isNull(key)) null else getLong(key)
    /**
     * getJSONObject throws if any element is not an object, so one malformed entry fails the whole
     * decode.
     */
    private fun org.json.JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
}
