/*
 * Decodes one unified snapshot from JSON text, rejects anything that breaks its cross-record
 * rules, and returns a canonical, sorted copy of the same JSON. encode runs the stored JSON back
 * through decode, so both directions share one validation path. decode checks versions and origin
 * kind first, then sends config, categories, orders and outside operations through their own
 * codecs and requires the re-encoded JSON to match. It then indexes time evidence by id and
 * revision and checks every reference, source period, shift action, proposal, boundary and day
 * record against that index and against the pause-to-shift map. Finally it sorts the arrays by id,
 * canonicalises the JSON and enforces the AccountSnapshot.LIMIT byte size.
 */
package ru.dalvitra.driverassistant.product

import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/** Exact strict decoder and deterministic encoder for one unified snapshot. */
object UnifiedSnapshotCodec {

    /**
     * Fields are not serialised directly here: the stored JSON is decoded again, so a snapshot
     * that fails any check throws instead of being encoded, and the output is the sorted canonical
     * text that decode produces.
     */
    fun encode(value: UnifiedSnapshot): String = decode(value.json).json

    fun decode(text: String): UnifiedSnapshot {
        val root = StorageJson.parse(text)
        StorageJson.checkDecimals(root)
        val version = root.number("version")
        // Versions 8 through 11 are accepted, since until excludes 12. Version 9 is legacy, 10 is
        // fleet and 11 is explicit start; version 8 sets none of the three flags.
        require(version in 8L until 12L)
        val legacy = version == 9L
        val fleet = version == 10L
        val explicit = version == 11L
        // legacyArchive is added to the permitted top-level names only for version 9.
        root.fields(
            "version config shifts orders categories outside dayBook shiftActions timeEvidence shiftProposals" +
                (if (legacy) " legacyArchive" else "")
        )
        // Legacy snapshots go to UnifiedLegacy.validate; every other version may not claim a
        // legacy_archive origin.
        if (legacy) UnifiedLegacy.validate(root) else require(
            root.getJSONObject("dayBook").getJSONObject("origin").string("kind") !=
                    "legacy_archive"
        )
        val config = root.getJSONObject("config")
        val decodedConfig = ProductCodec.decodeConfig(config.toString())
        // The config must survive a decode and encode round trip unchanged, so any field the
        // config codec would drop or rewrite is rejected.
        same(config, JSONObject(ProductCodec.encodeConfig(decodedConfig)))
        val book = root.getJSONObject("dayBook")
        val origin = book.getJSONObject("origin")
        // Both directions hold here: an explicit_start origin only in version 11, and a
        // fleet_history origin only in version 10.
        require((origin.string("kind") == "explicit_start") == explicit)
        UnifiedExplicitStart.validate(root)
        require(fleet == (origin.string("kind") == "fleet_history"))
        if (fleet) {
            // In fleet history the first source period must be the api period fleet-history, with
            // no start evidence and a 64-character lowercase hex binding id; first() throws on an
            // empty list.
            book.rows("sourcePeriods").first().also {
                require(it.id("id") == "fleet-history" && it.string("source") == "api" &&
                    it.isNull("startEvidence"))
                require(it.id("bindingId").matches(Regex("[0-9a-f]{64}")))
            }
            require(origin.number("historyFrom") <= origin.number("activatedAt"))
        }
        val ledger = UnifiedRecordCodec.book(book)
        val shiftRows = root.rows("shifts").also { unique(it) }
        val shifts = shiftRows.map {
            UnifiedRecordCodec.shift(it)
        }.associateBy { it.id }
        val categories = root.rows("categories").also { unique(it) }.map {
            it.fields("id name hidden rules")
            // Recurring cost rules are allowed only in explicit snapshots, and they must also
            // re-encode to identical JSON.
            require(explicit || it.rows("rules").isEmpty())
            val rules = RecurringCosts.decode(it.getJSONArray("rules").toString())
            require(StorageJson.same(it.getJSONArray("rules"), JSONArray(RecurringCosts.encode(rules))))
            ExpenseCategory(it.id("id"), it.string("name"), it.flag("hidden"), rules)
        }
        categories.forEach { ExpenseCategories.validate(categories, it) }
        // Day accounting is checked on a projection where every shift is marked standalone and
        // category rules are emptied, so this check ignores recurring costs.
        DayAccounting.validate(ProductSnapshot(
            config = decodedConfig,
            shifts = shifts.values.map { it.copy(standalone = true) },
            categories = categories.map { category -> category.copy(rules = emptyList()) },
            dayBook = ledger,
        ))
        // Maps each pause id to its shift id. A non-null result from put means the pause id was
        // already seen in this or another shift, which is rejected.
        val pauseOwners = mutableMapOf<String, String>()
        shiftRows.forEach { shift ->
            shift.rows("pauses").forEach { pause ->
                require(pauseOwners.put(pause.id("id"), shift.id("id")) == null)
            }
        }
        val sourcePeriods = book.rows("sourcePeriods")
        val periods = sourcePeriods.associateBy { it.id("id") }
        val memberships = UnifiedMembership.bindings(root)
        // accepted, when present, must equal incoming. shiftId must name a decoded shift.
        // energyPrices is stored as a JSON string that must re-encode to the same JSON.
        val orders = root.rows("orders").map {
            it.fields("incoming accepted shiftId energyPrices manualAssignment financialContext")
            val incoming = order(it.getJSONObject("incoming"))
            val accepted = if (it.isNull("accepted")) null else order(it.getJSONObject("accepted"))
            require(accepted == null || accepted == incoming)
            require(it.optionalId("shiftId") == null || it.optionalId("shiftId") in shifts)
            val prices = if (it.isNull("energyPrices")) null else EnergyPrices.decode(
                it.string("energyPrices"))
            prices?.also { value -> same(StorageJson.parse(value.encode()),
                StorageJson.parse(it.string("energyPrices"))) }
            financialContext(it, incoming.source, memberships)
            OrderEntry(incoming, accepted, it.optionalId("shiftId"), prices, it.flag("manualAssignment"))
        }
        // Incoming order ids must be unique; ordersById depends on this.
        require(orders.map { it.incoming.id }.distinct().size == orders.size)
        val ordersById = orders.associateBy { it.incoming.id }
        val outside = root.rows("outside").map {
            it.fields("incoming accepted acceptedShiftId financialContext")
            // The outside codec is not given financialContext, so it is removed from a copy before
            // decoding and before the round-trip comparison. The original row keeps it for the
            // financialContext check.
            val operation = OutsideOperations.decode(JSONObject(it.toString()).apply {
                remove("financialContext") }.toString())
            same(JSONObject(it.toString()).apply { remove("financialContext") },
                JSONObject(OutsideOperations.encode(operation)))
            require(operation.accepted == null || operation.accepted == operation.incoming)
            require(operation.acceptedShiftId == null || operation.acceptedShiftId in shifts)
            financialContext(it, operation.incoming.source, memberships)
            // A fleet operation without an order id may have no accepted shift and no tax
            // selection. With an order id and an accepted shift, the linked order must sit in the
            // same shift. When exactly one order row has that id, both financial contexts must
            // match; singleOrNull skips the check for zero or several matches.
            if (operation.incoming.source == "yandex_fleet") {
                val orderId = operation.incoming.orderId
                if (orderId == null) require(operation.acceptedShiftId == null &&
                    it.getJSONObject("financialContext").isNull("taxSelection"))
                else if (operation.acceptedShiftId != null)
                    require(ordersById[orderId]?.shiftId == operation.acceptedShiftId)
                root.rows("orders").singleOrNull {
                    val incoming = it.getJSONObject("incoming")
                    incoming.id("id") == orderId
                }?.getJSONObject("financialContext")?.also { orderRow ->
                    same(it.getJSONObject("financialContext"), orderRow)
                }
            }
            operation
        }
        require(outside.map { it.incoming.id }.distinct().size == outside.size)
        // Each evidence row is validated and keyed by id and revision. The size comparison rejects
        // two rows with the same key.
        val evidence = root.rows("timeEvidence").onEach(UnifiedRecordCodec::evidence)
        val evidenceById = evidence.associateBy(::evidenceKey)
        require(evidence.size == evidenceById.size)
        // Each evidence binding id must belong to a membership binding or appear on some
        // source_connected evidence row.
        require(evidence.all { it.id("bindingId") in memberships +
                evidence.filter { item -> item.string("kind") == "source_connected" }
                    .map { item -> item.id("bindingId") }.toSet() })
        val actionRows = root.rows("shiftActions").also { unique(it) }
            .onEach(UnifiedRecordCodec::action)
        val actions = actionRows.associateBy { it.id("id") }
        val proposalRows = root.rows("shiftProposals").also { unique(it) }
            .onEach(UnifiedRecordCodec::proposal)
        val proposals = proposalRows.associateBy { it.id("id") }
        // A shift may have at most one waiting action.
        require(actionRows.filter { it.string("state") == "waiting" }.groupBy { it.id("shiftId") }
            .values.all { it.size == 1 })
        // Every {id, revision} reference anywhere in the snapshot must name a known evidence row.
        fun Any?.decodeReferences() {
            when (this) {
                is JSONObject -> {
                    // Only objects whose key set is exactly id and revision count as references,
                    // and they are not descended into. Objects with more keys, including the
                    // evidence rows themselves, are walked field by field.
                    if (keys().asSequence().toSet() == setOf("id", "revision")) {
                        evidenceById.require(this)
                    } else keys().forEach { key -> get(key).decodeReferences() }
                }
                is JSONArray -> (0 until length()).forEach { index ->
                    get(index).decodeReferences()
                }
                else -> Unit
            }
        }
        root.decodeReferences()
        // A period without start evidence is allowed when it is the first period and manual, when
        // it is the first period in a fleet or explicit snapshot, or when it is
        // accounting-activation in a legacy snapshot.
        sourcePeriods.forEachIndexed { index, period ->
            if (period.isNull("startEvidence")) {
                require(index == 0 && period.string("source") == "manual" ||
                    legacy && period.id("id") == "accounting-activation" ||
                    (fleet || explicit) && index == 0)
                return@forEachIndexed
            }
            // Start evidence must be a confirmed membership event at exactly the period's from
            // time. An api period opens with source_connected for its own binding. Any other
            // period opens with source_disconnected for the previous period's binding, so it
            // cannot be the first period.
            val evidence = evidenceById.require(period.getJSONObject("startEvidence"))
            require(evidence.string("basis") == "confirmed_membership" &&
                evidence.number("eventAt") == period.number("from"))
            if (period.string("source") == "api") require(evidence.string("kind") ==
                "source_connected" && evidence.id("bindingId") == period.id("bindingId"))
            else require(evidence.string("kind") == "source_disconnected" &&
                index > 0 && evidence.id("bindingId") ==
                sourcePeriods[index - 1].optionalId("bindingId"))
        }
        // If the target is not deleted, the shift must exist. An applied action with a pause must
        // name a pause of that shift, an applied finish needs an ended shift, and an applied
        // resume or pause_interval needs that pause closed. A waiting action needs an open shift
        // that is unpaused unless the action is a finish, and a pause id that does not exist yet.
        // If the target is deleted, the shift is gone when no pause is named, otherwise the pause
        // is gone.
        actionRows.forEach { action ->
            val shift = shifts[action.id("shiftId")]
            val pause = action.optionalId("pauseId")
            if (action.isNull("targetDeletedAt")) {
                require(shift != null)
                if (pause != null && action.string("state") == "applied")
                    require(pauseOwners[pause] == action.id("shiftId"))
                if (action.string("state") == "applied") {
                    if (action.string("kind") == "finish") require(shift.endedAt != null)
                    if (action.string("kind") in listOf("resume", "pause_interval")) {
                        require(shiftRows.single { it.id("id") == action.id("shiftId") }
                            .rows("pauses").single { it.id("id") == pause }.optionalNumber("end") != null)
                    }
                }
                if (action.string("state") == "waiting") {
                    require(shift.endedAt == null &&
                        (!shift.paused || action.string("kind") == "finish"))
                    require(pause == null || pause !in pauseOwners)
                }
            } else require(if (pause == null) shift == null else pause !in pauseOwners)
            // The link between an action and its proposal must point both ways; the proposal side
            // is checked again below.
            action.optionalId("proposalId")?.let { proposalId ->
                require(proposals[proposalId]?.optionalId("actionId") == action.id("id"))
            }
            // Each chain item names a known order. Its evidence must concern that order, carry the
            // binding of the order's financial context, and have basis verified_acceptance or
            // verified_terminal to match the key.
            action.rows("chain").forEachIndexed { index, item ->
                val order = requireNotNull(ordersById[item.id("orderId")])
                val row = root.rows("orders").single {
                    it.getJSONObject("incoming").id("id") == order.incoming.id }
                val context = row.getJSONObject("financialContext")
                listOf("acceptedEvidence", "terminalEvidence").forEach { key ->
                    if (!item.isNull(key)) item.getJSONObject(key).let { evidenceById.require(it) }
                        .also { itemEvidence ->
                            require(itemEvidence.id("subjectId") == order.incoming.id &&
                                itemEvidence.id("bindingId") == context.id("bindingId") &&
                                itemEvidence.string("basis") == (if (key == "acceptedEvidence")
                                "verified_acceptance" else "verified_terminal"))
                        }
                }
                // After a terminal event, the next order's acceptance must come no later than it.
                // For example, a previous terminal at 1000 allows a next acceptance at 900 but
                // rejects one at 1100. A missing acceptedEvidence makes getJSONObject throw.
                if (index > 0) {
                    val previous = action.rows("chain")[index - 1]
                    if (!previous.isNull("terminalEvidence")) require(evidenceById.require(
                        item.getJSONObject("acceptedEvidence")).number("eventAt") <=
                        evidenceById.require(previous.getJSONObject("terminalEvidence")).number("eventAt"))
                }
                // Within one item, acceptance may not come after the terminal event.
                if (!item.isNull("acceptedEvidence") && !item.isNull("terminalEvidence"))
                    require(evidenceById.require(item.getJSONObject("acceptedEvidence")).number("eventAt") <=
                        evidenceById.require(item.getJSONObject("terminalEvidence")).number("eventAt"))
            }
        }
        // A stop proposal needs presence_offline evidence and every other kind needs
        // presence_online, always with a verified_transition basis.
        proposalRows.forEach { proposal ->
            val evidence = evidenceById.require(proposal.getJSONObject("evidence"))
            require(evidence.string("basis") == "verified_transition" && evidence.string("kind") ==
                if (proposal.string("kind") == "stop") "presence_offline" else "presence_online")
            // A linked action must exist and point back to this proposal. start proposals map to
            // start actions and resume to resume; every other kind maps to pause, finish or
            // pause_interval.
            val action = proposal.optionalId("actionId")?.let { key ->
                requireNotNull(actions[key])
            }
            action?.also { require(it.optionalId("proposalId") == proposal.id("id")) }
            action?.let {
                require(it.string("kind") in when (proposal.string("kind")) {
                    "start" -> listOf("start")
                    "resume" -> listOf("resume")
                    else -> listOf("pause", "finish", "pause_interval")
                })
                if (!proposal.isNull("shiftId")) require(it.id("shiftId") == proposal.id("shiftId"))
                if (proposal.string("kind") == "resume") require(it.optionalId("pauseId") ==
                    proposal.id("pauseId"))
            }
            // A pending proposal must name an existing shift, if any. Its pause must belong to
            // that shift; with no shift, the pause must not exist in any shift.
            if (proposal.string("disposition") == "pending") {
                proposal.optionalId("shiftId")?.also { require(it in shifts) }
                proposal.optionalId("pauseId")?.also { pauseId ->
                    require(pauseOwners[pauseId] == proposal.optionalId("shiftId"))
                }
            }
        }
        shiftRows.flatMap { shift ->
            shift.rows("boundaries").map { boundary -> shift to boundary }
        }.forEach { (shift, boundary) ->
            val action = boundary.optionalId("actionId")?.let { key -> requireNotNull(actions[key]) }
            // The action behind a boundary must be applied, not deleted, on the same shift, and of
            // a kind that fits the boundary.
            if (action != null) {
                require(action.id("shiftId") == shift.id("id") &&
                    action.string("state") == "applied" && action.isNull("targetDeletedAt"))
                require(action.string("kind") in when (boundary.string("kind")) {
                    "start" -> listOf("start")
                    "pause_start" -> listOf("pause", "pause_interval")
                    "finish" -> listOf("finish")
                    else -> listOf("resume", "pause_interval", "finish")
                })
                // A finish that closes a pause must close the shift's last pause, and that pause
                // must end exactly when the shift ends. Otherwise the action and the boundary name
                // the same pause.
                if (boundary.string("kind") == "pause_end" && action.string("kind") == "finish") {
                    val pause = shift.rows("pauses").last()
                    require(pause.id("id") == boundary.id("pauseId") && !shift.isNull("endedAt") &&
                        pause.optionalNumber("end") == shift.number("endedAt"))
                } else require(action.optionalId("pauseId") == boundary.optionalId("pauseId"))
            }
            // A boundary may not be applied on observation_only evidence.
            require(boundary.rows("appliedEvidence")
                .map { evidenceById.require(it) }
                .all { it.string("basis") != "observation_only" })
            // An api boundary needs at least one applied evidence row whose eventAt equals the
            // boundary's time: startedAt, endedAt, or the named pause's start or end.
            if (boundary.string("origin") == "api") {
                val expected = when (boundary.string("kind")) {
                    "start" -> shift.number("startedAt")
                    "finish" -> shift.number("endedAt")
                    else -> shift.rows("pauses").single { it.id("id") == boundary.id("pauseId") }
                        .number(if (boundary.string("kind") == "pause_start") "start" else "end")
                }
                require(boundary.rows("appliedEvidence")
                    .map { evidenceById.require(it) }
                    .any { it.optionalNumber("eventAt") == expected })
            }
            // Candidate order ids must be known orders, and each conflict must name a known shift
            // and, if a pause is given, a pause of that shift.
            if (!boundary.isNull("candidate")) boundary.getJSONObject("candidate").let { value ->
                require(value.ids("orderIds").all(ordersById::containsKey))
                value.rows("conflicts").forEach { conflict ->
                    require(conflict.id("shiftId") in shifts)
                    conflict.optionalId("pauseId")?.also { pauseId ->
                        require(pauseOwners[pauseId] == conflict.id("shiftId"))
                    }
                }
            }
        }
        val entries = shiftRows.associateBy { it.id("id") }
        validateCoverage(root, book, periods, orders, outside, entries)
        // Reviews for epoch changes are allowed only in legacy snapshots.
        book.rows("records").forEach { record ->
            record.rows("reviews").filter {
                it.string("reason") in listOf("completion_epoch_changed", "epoch_boundary_changed")
            }.forEach { review ->
                require(legacy)
                UnifiedLegacyReviews.validateBasis(root, review.string("reason"),
                    review.getJSONObject("basis"))
            }
        }
        // Replaces an array with a sorted copy. Together with canonicalisation, this makes the
        // output independent of input row order.
        fun JSONObject.sort(field: String, compare: Comparator<JSONObject>) = put(
            field, JSONArray(rows(field).sortedWith(compare)))
        listOf("shifts", "categories", "shiftActions", "shiftProposals")
            .forEach { field -> root.sort(field, compareBy { it.id("id") }) }
        listOf("orders", "outside").forEach { field ->
            root.sort(field, compareBy { it.getJSONObject("incoming").id("id") })
        }
        // Evidence rows may share an id, so revision breaks the ties.
        root.sort("timeEvidence", compareBy<JSONObject> { it.id("id") }
            .thenBy { it.number("revision") })
        val canonical = StorageJson.canonical(root)
        // The limit applies to the UTF-8 bytes of the canonical text, not to the input text.
        require(canonical.toByteArray(Charsets.UTF_8).size <= AccountSnapshot.LIMIT)
        return UnifiedSnapshot(canonical, version.toInt())
    }

    /**
     * Looks up a referenced evidence row; requireNotNull throws IllegalArgumentException when the
     * reference is unknown.
     */
    private fun Map<Pair<String, Long>, JSONObject>.require(
        reference: JSONObject,
    ): JSONObject = requireNotNull(this[evidenceKey(reference)])

    /**
     * A missing revision counts as 1.
     */
    private fun evidenceKey(value: JSONObject) =
        value.id("id") to value.number("revision", 1)

    private fun same(left: JSONObject, right: JSONObject) {
        require(StorageJson.same(left, right))
    }

    /**
     * Embedded orders may have no route or details. The listed money fields, when present, are
     * read with a maximum of 100,000,000. The revision default is 1 for yandex_fleet orders and 0
     * otherwise.
     */
    private fun order(value: JSONObject): IncomingOrder {
        val order = OrderCodec.decode(value.toString())
        require(order.route.isEmpty() && order.details == null)
        listOf("gross", "aggregator", "park", "tax", "unpaidTax").forEach {
            value.optionalNumber(it, maximum = 100_000_000)
        }
        value.number("revision", if (order.source == "yandex_fleet") 1 else 0)
        same(value, JSONObject(OrderCodec.encode(order)))
        return order
    }

    private fun financialContext(
        value: JSONObject,
        source: String,
        memberships: Set<String>,
    ) {
        // Only yandex_fleet rows must carry a financial context, and theirs must use a binding
        // from the membership set.
        if (value.isNull("financialContext")) {
            require(source != "yandex_fleet")
            return
        }
        value.getJSONObject("financialContext").also(UnifiedRecordCodec::context).also {
            require(source == "yandex_fleet" && it.id("bindingId") in memberships)
        }
    }

    private fun validateCoverage(
        root: JSONObject,
        book: JSONObject,
        periods: Map<String, JSONObject>,
        orders: List<OrderEntry>,
        outside: List<OutsideEntry>,
        shifts: Map<String, JSONObject>,
    ) {
        // Each day runs from midnight to the next midnight in the book's zone, in epoch
        // milliseconds, so a daylight-saving day spans 23 or 25 hours.
        val zone = ZoneId.of(book.string("zone"))
        book.rows("records").forEach { record ->
            val day = record.date("day")
            val start = day.atStartOfDay(zone).toInstant().toEpochMilli()
            val end = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            val coverage = record.rows("coverage")
            validateCoverageParts(periods, coverage, start, end)
            // Each manual period is clipped to the day. For a day from 0 to 86,400,000 and an open
            // period starting at 3,600,000, the result is 3,600,000 to 86,400,000. A confirmed
            // record's coverage must equal this list sorted by start.
            val materialized = periods.values.filter { it.string("source") == "manual" }.mapNotNull { period ->
                val from = maxOf(start, period.number("from"))
                val until = minOf(end, period.optionalNumber("until") ?: end)
                if (from < until) {
                    JSONObject().put("periodId", period.id("id")).put("from", from)
                        .put("until", until)
                } else null
            }.sortedBy { it.number("from") }
            require(!record.flag("confirmed") ||
                StorageJson.canonical(JSONArray(coverage)) ==
                StorageJson.canonical(JSONArray(materialized)))
            record.rows("reviews").forEach { review ->
                val basis = review.getJSONObject("basis")
                when (review.string("reason")) {
                    "source_coverage_changed" -> {
                        // The recorded period revision may not be ahead of the book revision, and
                        // both coverage lists obey the same day rules.
                        require(basis.number("periodRevision") <= book.number("revision"))
                        validateCoverageParts(periods, basis.rows("previous"), start, end)
                        validateCoverageParts(periods, basis.rows("current"), start, end)
                    }
                    "completion_source_changed" -> {
                        // The source must really change, both completion times must fall inside
                        // their periods, and the referenced fact must exist with a revision at
                        // least the recorded one, which defaults to 1.
                        val oldPeriod = requireNotNull(periods[basis.id("oldPeriodId")])
                        val newPeriod = requireNotNull(periods[basis.id("newPeriodId")])
                        require(oldPeriod.string("source") != newPeriod.string("source"))
                        require(validateCoverageContains(root, review, oldPeriod,
                            basis.number("oldCompletedAt")) &&
                            validateCoverageContains(root, review, newPeriod,
                                basis.number("newCompletedAt")))
                        val factKey = basis.getJSONObject("fact")
                        val factRevision = if (factKey.string("kind") == "order") {
                            orders.singleOrNull { it.incoming.id == factKey.id("id") }?.incoming?.revision
                        } else outside.singleOrNull { it.incoming.id == factKey.id("id") }?.incoming?.revision
                        require(factRevision != null &&
                            factRevision >= factKey.number("revision", 1))
                    }
                    "work_changed" -> {
                        // A deleted shift is accepted; a remaining shift may not have a time
                        // revision older than the review's.
                        val shift = shifts[basis.id("shiftId")]
                        if (shift != null) require(basis.number("timeRevision") <=
                            shift.number("timeRevision"))
                    }
                }
            }
        }
    }

    /**
     * Parts must lie inside the day, use manual periods, and not overlap in listed order; touching
     * ends are allowed, for example until 500 followed by from 500.
     */
    private fun validateCoverageParts(
        periods: Map<String, JSONObject>,
        parts: List<JSONObject>,
        start: Long,
        end: Long,
    ) {
        parts.forEach { part ->
            require(part.number("from") >= start && part.number("until") <= end)
            require(periods[part.id("periodId")]?.string("source") == "manual")
        }
        parts.zipWithNext().forEach { (left, right) ->
            require(left.number("until") <= right.number("from"))
        }
    }

    /**
     * In legacy snapshots, manual-before-activation contains times from its start up to before
     * some boundary, and accounting-activation starts at the earliest boundary rather than at
     * from.
     */
    private fun validateCoverageContains(
        root: JSONObject,
        review: JSONObject,
        period: JSONObject,
        completedAt: Long,
    ): Boolean {
        val history = root.optJSONObject("legacyArchive")?.rows("boundaryHistory")
        if (history != null && period.id("id") == "manual-before-activation")
            return completedAt >= period.number("from") && history.any {
                completedAt < it.number("at")
            }
        val started = if (history != null && period.id("id") == "accounting-activation")
            history.any { completedAt >= it.number("at") } else completedAt >= period.number("from")
        val endRow = period.optJSONObject("endEvidence")?.let { evidence ->
            root.rows("timeEvidence").single {
                it.id("id") == evidence.id("id") &&
                    it.number("revision") == evidence.number("revision")
            }
        }
        // Makes an ended period still count when its end evidence is a confirmed membership
        // observed at or after the review's creation and the completion happened no later than
        // that creation.
        val connectedAfterCreation = endRow != null &&
            endRow.string("basis") == "confirmed_membership" &&
            endRow.number("observedAt") >= review.number("createdAt") &&
            completedAt <= review.number("createdAt")
        // An open period contains every started time. For example, with until 5000 a completion at
        // 6000 counts only when the exception above holds.
        return started && (period.optionalNumber("until")?.let {
            completedAt < it || connectedAfterCreation
        } ?: true)
    }

}
