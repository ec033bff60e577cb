/*
 * Checks persisted JSON records of six kinds and returns them in a canonical form. decode parses
 * the text, checks its decimals, and hands the object to a validator chosen by the record kind.
 * Each validator throws through require or error as soon as a rule breaks, so a record is either
 * accepted whole or rejected. The shift and day book validators also reduce the record to an older
 * format and require ProductCodec or DayBookCodec to encode it back unchanged. The shared helpers
 * ref, refs, coverage and review check nested references, time ranges and review entries, and
 * reviewId rebuilds each review's identifier from its content.
 */
package ru.dalvitra.driverassistant.product

import java.time.Instant
import java.time.ZoneId

import org.json.JSONArray
import org.json.JSONObject

internal object UnifiedRecordCodec {
    /**
     * Serialises the object and sends it through decode, so stored text passes the same checks as
     * text read back and always comes out canonical.
     */
    fun encode(kind: String, value: JSONObject): String = decode(kind, value.toString()).toString()

    fun decode(kind: String, text: String): JSONObject {
        val obj = StorageJson.parse(text)
        StorageJson.checkDecimals(obj)
        // The validators' return values are discarded here; a rejected record stops decode through
        // the exception thrown inside the branch.
        when (kind) {
            "evidence" -> evidence(obj)
            "proposal" -> proposal(obj)
            "action" -> action(obj)
            "financialContext" -> context(obj)
            "shift" -> shift(obj)
            "dayBook" -> book(obj)
            else -> error("Unknown record kind")
        }
        val canonical = StorageJson.canonical(obj)
        // The limit is 8 * 1024 * 1024 = 8,388,608 bytes of UTF-8, so text with many multi-byte
        // characters reaches it before that many characters.
        require(canonical.toByteArray(Charsets.UTF_8).size <= 8 * 1024 * 1024)
        // The returned object is parsed again from the canonical text rather than being the parsed
        // input obj.
        return JSONObject(canonical)
    }

    fun evidence(value: JSONObject) {
        value.fields("version id revision kind bindingId subjectId eventAt observedAt basis")
        require(value.number("version") == 1L)
        value.id("id")
        value.number("revision", 1L)
        value.id("bindingId")
        value.id("subjectId")
        value.number("observedAt")
        val event = value.optionalNumber("eventAt")
        val kind = value.choice(
            "kind",
            "presence_online presence_offline order_accepted order_completed " +
                "order_cancelled source_connected source_disconnected",
        )
        // Only the two source kinds count as market-level, and confirmed_membership accepts
        // nothing else: for example, confirmed_membership with order_accepted is rejected even
        // when eventAt is set.
        val marketOnly = kind == "source_connected" || kind == "source_disconnected"
        val basis = value.choice(
            "basis",
            "observation_only confirmed_membership verified_transition " +
                "verified_acceptance verified_terminal",
        )
        // Verified bases need an event time and a matching kind; observation_only is unrestricted.
        require(
            when (basis) {
                "verified_terminal" -> event != null && kind in setOf("order_completed", "order_cancelled")
                "verified_acceptance" -> event != null && kind == "order_accepted"
                "confirmed_membership" -> event != null && marketOnly
                "verified_transition" -> event != null && kind in setOf("presence_online", "presence_offline")
                else -> true
            },
        )
    }

    fun proposal(value: JSONObject) {
        value.fields("version id evidence kind shiftId pauseId createdAt disposition actionId")
        require(value.number("version") == 1L)
        value.id("id")
        ref(value.getJSONObject("evidence"))
        value.number("createdAt")
        val shift = value.optionalId("shiftId")
        val pause = value.optionalId("pauseId")
        // The kind sets which links must be present: start has neither shiftId nor pauseId, stop
        // has only shiftId, and resume has both.
        val kind = value.choice("kind", "start resume stop")
        require(
            when (kind) {
                "start" -> shift == null && pause == null
                "stop" -> shift != null && pause == null
                else -> shift != null && pause != null
            },
        )
        // actionId is present exactly when the disposition is acted; a pending proposal that
        // carries an actionId is rejected, and so is an acted proposal without one.
        require(
            (value.optionalId("actionId") != null) ==
                (value.choice("disposition", "pending acted dismissed expired") == "acted"),
        )
    }

    fun action(value: JSONObject) {
        value.fields(
            "version id revision kind shiftId pauseId state confirmedAt proposalId " +
                "evidence chain fallbackAt appliedAt cancelledAt targetDeletedAt",
        )
        require(value.number("version") == 1L)
        value.id("id")
        value.number("revision", 1L)
        value.id("shiftId")
        val kind = value.choice("kind", "start pause finish resume pause_interval")
        val pause = value.optionalId("pauseId")
        // Only pause, resume and pause_interval carry a pauseId; start and finish must leave it
        // null.
        require((pause != null) == (kind in setOf("pause", "resume", "pause_interval")))
        value.optionalId("proposalId")
        refs(value, "evidence")
        val confirmed = value.number("confirmedAt")
        val appliedAt = value.optionalNumber("appliedAt")
        val cancelledAt = value.optionalNumber("cancelledAt")
        val targetDeleted = value.optionalNumber("targetDeletedAt")
        value.optionalNumber("fallbackAt")
        val state = value.choice("state", "waiting applied cancelled")
        // choice allows only three states, so the else branch covers applied. A waiting or
        // cancelled action must be a pause or a finish, and any timestamp that is set must not
        // come before the one it follows. For example, with confirmedAt 1000, an applied action
        // with appliedAt 900 fails, and targetDeletedAt 950 fails after appliedAt 1000.
        when (state) {
            "waiting" -> require(appliedAt == null && cancelledAt == null && targetDeleted == null &&
                kind in setOf("pause", "finish"))
            "cancelled" -> {
                require(kind in setOf("pause", "finish") && cancelledAt != null && cancelledAt >= confirmed &&
                    appliedAt == null && (targetDeleted == null || targetDeleted >= cancelledAt))
            }
            else -> require(appliedAt != null && appliedAt >= confirmed && cancelledAt == null &&
                (targetDeleted == null || targetDeleted >= appliedAt))
        }
        // fallbackAt may be set only on pause and finish actions, whatever their state.
        require(value.isNull("fallbackAt") || kind in setOf("pause", "finish"))
        val chain = value.rows("chain")
        // Order ids in the chain must not repeat.
        unique(chain, "orderId")
        chain.forEachIndexed { index, item ->
            item.fields("orderId acceptedEvidence terminalEvidence")
            item.optionalRef("acceptedEvidence")
            item.optionalRef("terminalEvidence")
            // Only the first chain entry may lack acceptedEvidence; every later entry must have
            // it.
            require(index == 0 || !item.isNull("acceptedEvidence"))
        }
    }

    fun context(value: JSONObject) {
        value.fields("version bindingId taxSelection")
        require(value.number("version") == 1L)
        value.id("bindingId")
        // taxSelection may be null, and inside it status may be null; when status is present it
        // must be one of the listed values.
        if (!value.isNull("taxSelection")) {
            val selection = value.getJSONObject("taxSelection")
            selection.fields("status basisShiftId capturedAt")
            if (!selection.isNull("status")) selection.choice("status", "patent npd usn other unspecified")
            selection.id("basisShiftId")
            selection.number("capturedAt")
        }
    }

    fun shift(value: JSONObject): ru.dalvitra.driverassistant.product.Shift {
        // Only version 5 shift records are accepted here, although the legacy projection below is
        // written as version 1.
        require(value.number("version") == 5L)
        value.number("timeRevision", 1L)
        value.id("id")
        val pauses = value.rows("pauses")
        unique(pauses)
        pauses.forEach {
            it.fields("id start end")
            it.number("start")
            it.optionalNumber("end")
        }
        // A finished shift may not contain open pauses.
        require(value.isNull("endedAt") || pauses.isEmpty() || pauses.none { it.isNull("end") })
        unique(value.rows("expenses"))
        unique(value.rows("incomes"))
        val boundaries = value.rows("boundaries")
        boundaries.forEach(::boundary)
        // Builds the boundary keys the shift implies. There is always start, finish once endedAt
        // is set, a pause_start for each pause, and a pause_end for each closed pause.
        val expected = buildSet {
            add("start:")
            if (!value.isNull("endedAt")) add("finish:")
            pauses.forEach {
                add("pause_start:${it.id("id")}")
                if (!it.isNull("end")) add("pause_end:${it.id("id")}")
            }
        }
        // A boundary without a pauseId gets an empty suffix, which matches start: and finish:. The
        // size check catches duplicates that the set comparison would hide. For example, an open
        // shift with one closed pause p1 needs exactly start:, pause_start:p1 and pause_end:p1,
        // and two start: boundaries fail.
        val actual = boundaries.map { "${it.string("kind")}:${it.optionalId("pauseId").orEmpty()}" }
        require(actual.size == expected.size && actual.toSet() == expected)
        // Project onto the version 1 shift format and check it round-trips unchanged.
        val legacy = JSONObject().also { output ->
            value.keys().forEach { key ->
                if (key !in setOf("version", "timeRevision", "boundaries", "pauses")) output.put(key, value.get(key))
            }
            output.put("version", 1)
            // Pause ids are dropped from the legacy form, which keeps only each pause's start and
            // end.
            output.put("pauses", JSONArray(pauses.map { JSONObject().put("start", it["start"]).put("end", it["end"]) }))
        }
        val decoded = ProductCodec.decodeShift(legacy.toString())
        // The decoded shift must have no trips, bonuses, reported income, cost snapshots,
        // insurance month or daily costs, and retainLastOrder must be false.
        require(decoded.trips.isEmpty() && decoded.bonuses.isEmpty() && decoded.reportedIncome == null &&
            decoded.maintenanceCostSnapshot == null && decoded.insuranceMonth == null && decoded.dailyCosts == null &&
            !decoded.retainLastOrder)
        require(StorageJson.same(legacy, JSONObject(ProductCodec.encodeShift(decoded))))
        // The returned Shift comes from the legacy projection, not from the version 5 object.
        return decoded
    }

    fun boundary(value: JSONObject) {
        value.fields("kind pauseId origin policy actionId appliedEvidence provisional candidate")
        val kind = value.choice("kind", "start finish pause_start pause_end")
        // A pauseId is required for pause_start and pause_end and forbidden for start and finish.
        require((value.optionalId("pauseId") != null) == kind.startsWith("pause_"))
        value.optionalId("actionId")
        refs(value, "appliedEvidence")
        val origin = value.choice("origin", "legacy_unknown manual_action manual_edit api")
        val policy = value.choice("policy", "locked refine_if_unambiguous last_order_api")
        // Each origin limits the policy: manual_edit allows locked or last_order_api,
        // manual_action only refine_if_unambiguous, and legacy_unknown only locked. The api origin
        // has no branch, so any of the three policies is accepted.
        when (origin) {
            "manual_edit" -> require(policy == "locked" || policy == "last_order_api")
            "manual_action" -> require(policy == "refine_if_unambiguous")
            "legacy_unknown" -> require(policy == "locked")
        }
        // A boundary has applied evidence exactly when its origin is api.
        require((value.rows("appliedEvidence").isNotEmpty()) == (origin == "api"))
        val provisional = value.flag("provisional")
        // A candidate may appear only on a provisional boundary.
        if (!value.isNull("candidate")) {
            require(provisional)
            val candidate = value.getJSONObject("candidate")
            candidate.fields("at evidence orderIds conflicts")
            val at = candidate.optionalNumber("at")
            refs(candidate, "evidence")
            val orders = candidate.ids("orderIds")
            val conflicts = candidate.rows("conflicts")
            // A candidate without a time must name at least one order and list no conflicts.
            require(at != null || (orders.isNotEmpty() && conflicts.isEmpty()))
            conflicts.forEach {
                it.fields("kind shiftId pauseId")
                it.choice("kind", "shift_overlap outside_shift pause_overlap resume_before_pause")
                it.id("shiftId")
                it.optionalId("pauseId")
            }
        }
    }

    fun book(value: JSONObject): DayBook {
        value.fields("version formula zone revision origin terms records mileage sourcePeriods")
        require(value.number("version") == 2L && value.string("formula") == "azimuth-day-v2")
        value.number("revision", 1L)
        value.getJSONObject("origin").fields("kind activatedAt historyFrom previousSnapshotVersion")
        value.getJSONObject("origin").number("activatedAt")
        value.getJSONObject("origin").number("historyFrom")
        val origin = value.getJSONObject("origin")
        val originKind =
            origin.choice("kind", "new_profile day_v1 legacy_archive fleet_history explicit_start")
        // previousSnapshotVersion must be 1 to 6 for legacy_archive and exactly 7 for day_v1, and
        // null for every other origin kind.
        when (originKind) {
            "legacy_archive" -> require(origin.number("previousSnapshotVersion") in 1L..6L)
            "day_v1" -> require(origin.number("previousSnapshotVersion") == 7L)
            else -> require(origin.isNull("previousSnapshotVersion"))
        }
        val records = value.rows("records")
        records.forEach { record ->
            record.fields("day revision income confirmed rentOverride rentChecked coverage reviews")
            record.date("day")
            val revision = record.number("revision", 1L)
            val income = record.optionalNumber("income", maximum = 100_000_000L)
            record.optionalNumber("rentOverride", maximum = 200_000_000L)
            record.flag("rentChecked")
            record.rows("coverage").forEach(::coverage)
            val reviews = record.rows("reviews")
            unique(reviews)
            // Each review is checked against its day string, which feeds into its id, and against
            // the record revision, which caps the revision at which it was resolved.
            reviews.forEach { review(it, record.string("day"), revision) }
            // A confirmed day needs an income and no unresolved reviews.
            if (record.flag("confirmed")) {
                require(income != null)
                require(reviews.none { it.isNull("resolvedAt") })
            }
        }
        val periods = value.rows("sourcePeriods")
        require(periods.isNotEmpty())
        unique(periods)
        periods.forEach { period ->
            period.fields("id from until source bindingId startEvidence endEvidence")
            val from = period.number("from")
            val until = period.optionalNumber("until")
            // In a legacy_archive book, these two period ids mark exceptions to the rules below.
            val emptyManual = origin.string("kind") == "legacy_archive" &&
                period.id("id") == "manual-before-activation"
            val exactRegion = origin.string("kind") == "legacy_archive" &&
                period.id("id") == "accounting-activation"
            // A closed period must end after it starts; only the legacy manual-before-activation
            // period may have until equal to from.
            require(until == null || until > from || (emptyManual && until == from))
            // A bindingId is present exactly for api periods.
            require((period.optionalId("bindingId") != null) == (period.choice("source", "manual api") == "api"))
            period.optionalRef("startEvidence")
            period.optionalRef("endEvidence")
            // An open period has no endEvidence and a closed one must have it, except for the
            // legacy manual period.
            require(emptyManual || (until == null) == period.isNull("endEvidence"))
            // An api period needs startEvidence unless it is the legacy accounting-activation
            // period, or the first period of a fleet_history or explicit_start book.
            require(
                period.string("source") != "api" || exactRegion ||
                    (origin.string("kind") in setOf("fleet_history", "explicit_start") &&
                        period === periods.first()) || !
                    period.isNull("startEvidence"),
            )
        }
        // Periods must start at historyFrom, and the last one must be open.
        require(
            periods.first().number("from") == origin.number("historyFrom") &&
                periods.last().isNull("until"),
        )
        // Adjacent periods must be contiguous and hand over the same evidence.
        periods.zipWithNext().forEach { (before, after) ->
            val until = before.optionalNumber("until")
            val start = after.number("from")
            // For example, a period ending at 5000 must be followed by one starting at 5000. The
            // next period must carry startEvidence unless the pair is the legacy
            // manual-before-activation period followed by accounting-activation.
            require(
                until == start && (
                    !after.isNull("startEvidence") || (
                        origin.string("kind") == "legacy_archive" &&
                            before.id("id") == "manual-before-activation" &&
                            after.id("id") == "accounting-activation"
                        )
                    ),
            )
            // The evidence is compared in canonical form, so key order does not matter.
            require(StorageJson.canonical(before["endEvidence"]) == StorageJson.canonical(after["startEvidence"]))
        }
        // Project onto the version 1 day book format and check it round-trips unchanged.
        val legacy = JSONObject()
            .put("formula", "azimuth-day-v1")
            .put("zone", value["zone"])
            .put("terms", value["terms"])
            .put("mileage", value["mileage"])
            .put(
                "records",
                JSONArray(records.map {
                    // Only these five fields reach the version 1 record; revision, coverage and
                    // reviews are checked here but kept out of the round trip.
                    JSONObject()
                        .put("day", it["day"])
                        .put("income", it["income"])
                        .put("confirmed", it["confirmed"])
                        .put("rentOverride", it["rentOverride"])
                        .put("rentChecked", it["rentChecked"])
                }),
            )
        val decoded = DayBookCodec.decode(legacy)
        require(StorageJson.same(legacy, DayBookCodec.encode(decoded)))
        // historyFrom is compared with the first term's start date in the book's zone.
        // explicit_start needs the same local date, and legacy_archive needs the term to start on
        // or before it. Every other origin needs historyFrom to be exactly the term's midnight in
        // epoch milliseconds, so one millisecond past midnight passes explicit_start but fails
        // here.
        val historyFrom = origin.number("historyFrom")
        if (origin.string("kind") == "explicit_start") {
            require(
                decoded.terms.first().from ==
                    Instant.ofEpochMilli(historyFrom).atZone(ZoneId.of(decoded.zone)).toLocalDate(),
            )
        } else if (origin.string("kind") == "legacy_archive") {
            require(
                decoded.terms.first().from <=
                    Instant.ofEpochMilli(historyFrom).atZone(ZoneId.of(decoded.zone)).toLocalDate(),
            )
        } else {
            require(
                historyFrom ==
                    decoded.terms.first().from.atStartOfDay(ZoneId.of(decoded.zone)).toInstant().toEpochMilli(),
            )
        }
        return decoded
    }

    fun coverage(value: JSONObject) {
        value.fields("periodId from until")
        value.id("periodId")
        // The range must not be empty: from equal to until is rejected.
        require(value.number("from") < value.number("until"))
    }

    fun ref(value: JSONObject) {
        value.fields("id revision")
        value.id("id")
        value.number("revision", 1L)
    }

    private fun refs(value: JSONObject, name: String) {
        val items = value.rows(name)
        items.forEach(::ref)
        // Duplicates are found by comparing canonical text, so the same id and revision listed
        // twice is rejected even with the keys in a different order.
        require(items.map(StorageJson::canonical).distinct().size == items.size)
    }

    private fun JSONObject.optionalRef(name: String) {
        if (!isNull(name)) ref(getJSONObject(name))
    }

    private fun review(value: JSONObject, day: String, revision: Long) {
        value.fields("id reason basis createdAt resolvedAt resolvedRecordRevision")
        val created = value.number("createdAt")
        val resolved = value.optionalNumber("resolvedAt")
        val revisionAt = value.optionalNumber("resolvedRecordRevision", 1L)
        // resolvedAt and resolvedRecordRevision are set together or both left null.
        require((resolved == null) == (revisionAt == null))
        // A resolution may not come before the review was created, and it may not name a later
        // revision than the record has. For example, a record at revision 3 with a review resolved
        // at revision 4 is rejected.
        require(resolved == null || resolved >= created && revisionAt != null && revisionAt <= revision)
        val basis = value.getJSONObject("basis")
        when (value.choice(
            "reason",
            "completion_source_changed completion_epoch_changed epoch_boundary_changed " +
                "source_coverage_changed work_changed",
        )) {
            "completion_source_changed" -> {
                basis.fields("fact oldCompletedAt newCompletedAt oldPeriodId newPeriodId")
                basis.number("oldCompletedAt")
                basis.number("newCompletedAt")
                basis.id("oldPeriodId")
                basis.id("newPeriodId")
                basis.getJSONObject("fact").fields("kind id revision")
                basis.getJSONObject("fact").choice("kind", "order operation")
                basis.getJSONObject("fact").id("id")
                basis.getJSONObject("fact").number("revision", 1L)
                // The completion must have moved to a different period, or the review has nothing
                // to report.
                require(basis.id("oldPeriodId") != basis.id("newPeriodId"))
            }
            "completion_epoch_changed" -> epochBasis(basis)
            "epoch_boundary_changed" -> boundaryBasis(basis)
            "source_coverage_changed" -> {
                basis.fields("periodRevision previous current")
                basis.number("periodRevision", 1L)
                basis.rows("previous").forEach(::coverage)
                basis.rows("current").forEach(::coverage)
            }
            else -> {
                basis.fields("shiftId timeRevision")
                basis.id("shiftId")
                basis.number("timeRevision", 1L)
            }
        }
        // The stored id must equal the digest of day, reason and basis, so editing any basis field
        // without recomputing the id rejects the record.
        val id = value.id("id")
        require(id == reviewId(day, value.string("reason"), basis))
    }

    fun epochBasis(value: JSONObject) {
        value.fields("cutover historyFrom oldCompletedAt newCompletedAt oldSource newSource fact")
        val cutover = value.number("cutover")
        val historyFrom = value.number("historyFrom")
        require(historyFrom <= cutover)
        value.number("oldCompletedAt")
        value.number("newCompletedAt")
        val sources = listOf(
            value.choice("oldSource", "legacy_manual legacy_api manual api outside"),
            value.choice("newSource", "legacy_manual legacy_api manual api outside"),
        )
        // Of the two sources, at least one must be api-like, at least one manual-like, and at
        // least one a legacy source.
        require(sources.any { it == "api" || it == "legacy_api" })
        require(sources.any { it == "manual" || it == "legacy_manual" })
        require(sources.any { it.startsWith("legacy_") })
        // Index 0 checks oldCompletedAt against oldSource, and index 1 checks newCompletedAt
        // against newSource. For example, with historyFrom 100 and cutover 200, a legacy_manual
        // completion at 50 and an api completion at 250 pass, but an api completion at 150 fails.
        // legacy_api and outside have no time rule.
        sources.forEachIndexed { index, source ->
            val key = listOf("oldCompletedAt", "newCompletedAt")[index]
            when (source) {
                "legacy_manual" -> require(value.number(key) < historyFrom)
                "manual" -> require(value.number(key) >= historyFrom)
                "api" -> require(value.number(key) >= cutover)
            }
        }
        value.getJSONObject("fact").fields("kind id revision")
        value.getJSONObject("fact").choice("kind", "order operation")
        value.getJSONObject("fact").id("id")
        value.getJSONObject("fact").number("revision", 1L)
    }

    fun boundaryBasis(value: JSONObject) {
        value.fields("oldCutover newCutover boundaryRevision completedAt oldSource newSource fact")
        val completed = value.number("completedAt")
        // The completion must fall on different sides of the old and the new cutover.
        require((completed < value.number("oldCutover")) != (completed < value.number("newCutover")))
        value.number("boundaryRevision", 2L)
        val sources = listOf(
            value.choice("oldSource", "legacy_manual legacy_api manual api outside"),
            value.choice("newSource", "legacy_manual legacy_api manual api outside"),
        )
        // As in epochBasis, one source must be api-like and one manual-like, but neither has to be
        // a legacy source.
        require(sources.any { it == "api" || it == "legacy_api" })
        require(sources.any { it == "manual" || it == "legacy_manual" })
        value.getJSONObject("fact").fields("kind id revision")
        value.getJSONObject("fact").choice("kind", "order operation")
        value.getJSONObject("fact").id("id")
        value.getJSONObject("fact").number("revision", 1L)
    }

    /**
     * The digest is taken over canonical JSON, so the same day, reason and basis give the same id
     * whatever their key order.
     */
    fun reviewId(day: String, reason: String, basis: JSONObject): String =
        AccountSnapshot.digest(
            StorageJson.canonical(
                JSONObject().put("day", day).put("reason", reason).put("basis", basis),
            ),
        )
}
