/*
 * Converts a legacy day-book state into the unified snapshot format and returns it only if every
 * day's totals are unchanged. dayV1 gives the day book one open-ended manual source period, adds
 * coverage to each record and boundaries to each shift, then encodes the whole snapshot and
 * decodes it again. Legacy and unified day calculations are then compared pairwise.
 */
package ru.dalvitra.driverassistant.product

import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object UnifiedActivation {
    fun dayV1(state: ProductSnapshot, now: Long): UnifiedSnapshot {
        // Only a state that has a day book and no unified snapshot can be activated, and it is
        // validated before any conversion.
        require(state.unified == null && state.dayBook != null)
        DayAccounting.validate(state)
        val dayBook = state.dayBook!!
        // History starts at midnight of the first terms date in the day book's zone, and
        // activation time cannot precede it.
        val historyFrom = dayBook.terms.first().from.atStartOfDay(ZoneId.of(dayBook.zone)).toInstant().toEpochMilli()
        require(now >= historyFrom)
        val activationWithoutTerms = DayBookCodec.encode(dayBook).put("version", 2)
            .put("formula", "azimuth-day-v2").put("revision", 1).put("origin", JSONObject()
                .put("kind", "day_v1").put("activatedAt", now).put("historyFrom", historyFrom)
                .put("previousSnapshotVersion", 7))
            .put("sourcePeriods", JSONArray().put(JSONObject().put("id", "manual-history")
                .put("from", historyFrom).put("until", JSONObject.NULL)
                .put("source", "manual").put("bindingId", JSONObject.NULL).put("startEvidence", JSONObject.NULL)
                .put("endEvidence", JSONObject.NULL)))
        val periods = UnifiedPeriods(activationWithoutTerms)
        for (record in activationWithoutTerms.rows("records")) {
            record.put("revision", 1).put("reviews", JSONArray())
            // Coverage for each record comes from the single manual period declared above.
            val portions = periods.portions(record.date("day"), "manual")
            record.put("coverage", JSONArray(portions))
        }
        val shifts = state.shifts.map { shift ->
            val json = JSONObject(ProductCodec.encodeShift(shift)).put("version", 5).put("timeRevision", 1)
            // Every shift gets a start boundary, and a finish boundary only once it has ended.
            val boundaries = JSONArray().put(boundary("start"))
            if (shift.endedAt != null) boundaries.put(boundary("finish"))
            // Pause ids are derived deterministically from the shift id and the pause position
            json.rows("pauses").forEachIndexed { index, pause ->
                val id = UUID.nameUUIDFromBytes((shift.id + ":pause:" + index).toByteArray(Charsets.UTF_8)).toString()
                pause.put("id", id)
                boundaries.put(boundary("pause_start", id))
                if (!pause.isNull("end")) boundaries.put(boundary("pause_end", id))
            }
            json.put("boundaries", boundaries)
        }
        val snapshot = JSONObject(AccountSnapshot.encode(state)).put("version", 8).put("dayBook", activationWithoutTerms)
            .put("shifts", JSONArray(shifts)).put("shiftActions", JSONArray())
            .put("timeEvidence", JSONArray()).put("shiftProposals", JSONArray()).toString()
        // The checks below run on this decoded result, and the same object is returned.
        val decoded = UnifiedSnapshotCodec.decode(snapshot)
        val before = DayAccounting.calculate(state, now)
        val after = UnifiedPresentation.days(decoded, now)
        // Both calculations must produce the same days in the same order before totals are
        // compared pairwise.
        require(before.map { it.day } == after.map { it.day })
        before.zip(after).forEach { (legacy, unified) ->
            require(legacy.knownIncome.compareTo(unified.knownIncome) == 0 && legacy.costs.compareTo(unified.costs) == 0)
            require(legacy.net == unified.net && legacy.incomePreliminary == unified.incomePreliminary && legacy.costsPreliminary == unified.costsPreliminary) {
                "История требует отдельной проверки перехода"
            }
        }
        return decoded
    }

    /**
     * Converted boundaries are locked, not provisional, marked with unknown legacy origin, and
     * have no action or evidence attached.
     */
    private fun boundary(kind: String, pauseId: String? = null) = JSONObject()
        .put("kind", kind).put("pauseId", pauseId ?: JSONObject.NULL).put("origin", "legacy_unknown")
        .put("policy", "locked").put("actionId", JSONObject.NULL).put("appliedEvidence", JSONArray())
        .put("provisional", false).put("candidate", JSONObject.NULL)
}
