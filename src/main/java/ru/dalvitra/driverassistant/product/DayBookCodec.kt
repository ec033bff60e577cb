/*
 * Converts a DayBook to and from JSON tagged with the formula "azimuth-day-v1". Encoding sorts
 * records by day, mileage by shift ID and each shift's parts by day. Decoding rejects any other
 * formula and rebuilds the book through the DayBook constructor, which runs its checks again. A
 * null income or rent override is written as JSON null and read back as null.
 */
package ru.dalvitra.driverassistant.product

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

object DayBookCodec {
    /**
     * Sorting records, shifts and day parts makes equal books give the same JSON whatever their
     * list or map order; terms keep their stored order, which the DayBook constructor already
     * requires to be rising.
     */
    fun encode(book: DayBook): JSONObject = JSONObject()
        .put("formula", "azimuth-day-v1")
        .put("zone", book.zone)
        .put("terms", JSONArray(book.terms.map { item ->
            JSONObject().put("from", item.from.toString()).put("rent", item.rent)
                .put("rentMinute", item.rentMinute).put("insurance", item.insurance)
                .put("insurancePeriod", item.insurancePeriod)
                .put("insuranceMinute", item.insuranceMinute)
                .put("insuranceIncluded", item.insuranceIncluded)
                .put("maintenancePrice", item.maintenancePrice)
                .put("maintenanceIntervalKm", item.maintenanceIntervalKm)
                .put("maintenanceIncluded", item.maintenanceIncluded)
        }))
        .put("records", JSONArray(book.records.sortedBy { it.day }.map { item ->
            JSONObject().put("day", item.day.toString()).put("income", item.income ?: JSONObject.NULL)
                .put("confirmed", item.confirmed)
                .put("rentOverride", item.rentOverride ?: JSONObject.NULL)
                .put("rentChecked", item.rentChecked)
        }))
        .put("mileage", JSONArray(book.mileage.sortedBy { it.shiftId }.map { item ->
            JSONObject().put("shiftId", item.shiftId).put("parts", JSONArray(
                item.meters.toSortedMap().map { (day, meters) ->
                    JSONObject().put("day", day.toString()).put("meters", meters)
                },
            ))
        }))

    /**
     * A missing key or wrong value type makes org.json throw JSONException, and a failed check
     * throws IllegalArgumentException, including the checks in the DayBook constructor.
     */
    fun decode(json: JSONObject): DayBook = DayBook(
        zone = json.getString("formula").let { formula ->
            require(formula == "azimuth-day-v1")
            // The formula is checked inside the zone argument, which is evaluated first, so a
            // wrong tag fails before any array is read.
            json.getString("zone")
        },
        terms = json.getJSONArray("terms").objects().map { item ->
            DayTerms(
                LocalDate.parse(item.getString("from")), item.getLong("rent"), item.getInt("rentMinute"),
                item.getLong("insurance"), item.getString("insurancePeriod"),
                item.getInt("insuranceMinute"), item.getBoolean("insuranceIncluded"),
                item.getLong("maintenancePrice"), item.getLong("maintenanceIntervalKm"),
                item.getBoolean("maintenanceIncluded"),
            )
        },
        records = json.getJSONArray("records").objects().map { item ->
            DayRecord(
                LocalDate.parse(item.getString("day")),
                item.takeIf { !it.isNull("income") }?.getLong("income"),
                item.getBoolean("confirmed"),
                item.takeIf { !it.isNull("rentOverride") }?.getLong("rentOverride"),
                item.getBoolean("rentChecked"),
            )
        },
        mileage = json.getJSONArray("mileage").objects().map { shift ->
            val parts = shift.getJSONArray("parts").objects().map { item ->
                LocalDate.parse(item.getString("day")) to item.getLong("meters")
            }
            // toMap would keep only the last value for a repeated day within one shift, so such
            // input is rejected instead.
            require(parts.map { it.first }.distinct().size == parts.size)
            DayMileage(shift.getString("shiftId"), parts.toMap())
        },
    )

    /**
     * The 20000 limit, matching DayBook's, is checked before any element is read; getJSONObject
     * throws if an element is not an object.
     */
    private fun JSONArray.objects(): List<JSONObject> =
        (0 until length()).also { require(length() <= 20000) }.map(::getJSONObject)
}
