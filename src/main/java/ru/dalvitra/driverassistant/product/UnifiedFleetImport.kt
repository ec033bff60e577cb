/*
 * Imports one fleet binding's paged records and driver presence events into a unified snapshot.
 * receive checks every page against the binding and salts source ids with the binding key. It
 * decides which owned entries the page may overwrite and merges the page through FleetIncome and
 * UnifiedFinancialUpdates. Order observations are collected and applied once, after all pages,
 * through UnifiedShiftActions. presence passes the envelope to UnifiedMembership, expires pending
 * shift proposals the profile contradicts, then records a confirmed status transition as an
 * observation that is linked to one matching action or else becomes a proposal.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime
import java.util.UUID
import kotlin.text.Charsets
import org.json.JSONObject

object UnifiedFleetImport {
    /**
     * Returns the binding id only when schema_version is 1, user_id equals owner and binding_id is
     * exactly 64 lowercase hex characters; otherwise require throws IllegalArgumentException.
     */
    fun binding(envelope: JSONObject, owner: String): String {
        require(envelope.number("schema_version") == 1L && envelope.id("user_id") == owner)
        val value = envelope.id("binding_id")
        require(Regex("[0-9a-f]{64}").matches(value))
        return value
    }
    private fun key(binding: String, id: String) = FleetIdentity.key(binding, id)
    /**
     * Stored order id: the binding-salted key is passed through AccountSnapshot.digest and
     * prefixed with fleet:. Both receive and the ownership mapping rebuild ids through this
     * function, so they must stay in step.
     */
    internal fun orderId(binding: String, id: String): String =
        "fleet:${AccountSnapshot.digest(key(binding, id))}"

    /**
     * Pages are merged in iteration order and must all carry the same sequence. With no pages, no
     * financial data changes, but shift work assignment and the shift-action pass still run with
     * an empty pending list.
     */
    fun receive(
        value: UnifiedSnapshot,
        pages: Sequence<JSONObject>,
        owner: String,
        bindingId: String,
        now: Long,
        executableWaiting: Set<String>,
    ): UnifiedSnapshot {
        val current = value.toJson()
        require(UnifiedMembership.bindings(current).contains(bindingId))
        // Only orders and outside operations whose financialContext names this binding are loaded
        // into the working ProductSnapshot.
        val currentRecords = current.rows("orders").filter {
            it.optJSONObject("financialContext")?.id("bindingId") == bindingId
        }
        val currentOperations = current.rows("outside").filter {
            it.optJSONObject("financialContext")?.id("bindingId") == bindingId
        }
        // Non-hydrated ownership rows mark owned entries that a page may still replace. ownedKeys
        // pairs each row's kind with its localId, in the same form as the stored ids computed
        // below.
        val currentOwned = current.optJSONObject("legacyArchive")?.rows("ownership")
            ?.filterNot { it.flag("hydrated") }.orEmpty()
        val ownedKeys = currentOwned.map { it.string("kind") to it.id("localId") }.toMutableSet()
        val config = ProductCodec.decodeConfig(current.getJSONObject("config").toString())
        var income = ProductSnapshot(
            config,
            emptyList(),
            currentRecords.map { OrderEntry(OrderCodec.decode(it.getJSONObject("incoming").toString())) },
            outside = currentOperations.map {
                // Each operation is copied before financialContext is removed, so current is not
                // altered and decode sees only the operation fields.
                OutsideOperations.decode(JSONObject(it.toString()).apply { remove("financialContext") }.toString())
            },
        )
        var snapshot = value
        val pending = mutableListOf<JSONObject>()
        var previousSequence: Long? = null
        pages.forEach { source ->
            require(binding(source, owner) == bindingId)
            val sequence = source.number("sequence")
            // This is an equality check, not an ordering check: a page whose sequence differs from
            // the previous page throws, so one call imports a single sequence.
            require(previousSequence == null || previousSequence == sequence)
            previousSequence = sequence
            // optString gives an empty string for a missing currency, so such records count as
            // non-RUB too. Only orders may be non-RUB; their price becomes null and
            // commission_summary is dropped, so no foreign amount reaches FleetIncome.
            val raw = JSONObject(source.toString()).also { page ->
                page.rows("records").forEach { record ->
                    if (record.optString("currency_code") != "RUB") {
                        require(record.string("kind") == "order") {
                            "\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u0430\u044f \u0432\u0430\u043b\u044e\u0442\u0430 \u0434\u0430\u043d\u043d\u044b\u0445 \u043f\u0430\u0440\u043a\u0430"
                        }
                        record.put("price", JSONObject.NULL)
                        record.remove("commission_summary")
                    }
                }
            }
            // Source ids are salted with the binding so that parks cannot collide.
            val page = JSONObject(raw.toString()).apply {
                rows("records").forEach { record ->
                    record.put("id", key(bindingId, record.id("id")))
                    // The order_id of a transaction is salted the same way, so it still matches
                    // the salted order id; a null order_id is kept as it is.
                    if (record.string("kind") == "transaction" && !record.isNull("order_id")) {
                        record.put("order_id", key(bindingId, record.id("order_id")))
                    }
                }
            }
            // changed collects owned entries that this page replaces. An owned order is replaced
            // when its record revision is at least the stored one. An owned operation or
            // commission is replaced when the page sequence is at least the stored revision.
            // Example: stored revision 4 with record revision 4 is replaced, but record revision 3
            // leaves the entry in place.
            val changed = LinkedHashSet<Pair<String, String>>()
            raw.rows("records").forEach { record ->
                val storedId = if (record.string("kind") == "order") {
                    orderId(bindingId, record.id("id"))
                } else {
                    FleetIdentity.sourceId(key(bindingId, record.id("id")), "transaction:")
                }
                val kind = if (record.string("kind") == "order") "order" else "operation"
                val current = if (kind == "order") {
                    income.orders.singleOrNull { it.incoming.id == storedId }?.incoming?.revision
                } else {
                    income.outside.singleOrNull { it.incoming.id == storedId }?.incoming?.revision
                }
                if (ownedKeys.contains(kind to storedId)) {
                    val revision = if (kind == "order") record.number("revision") else sequence
                    // An owned key whose entry is missing from the working income throws here.
                    requireNotNull(current)
                    if (revision >= current) changed += kind to storedId
                }
                if (kind == "order") {
                    // Each order also owns two commission operations, one per party, whose ids are
                    // derived from the salted order key plus the party name.
                    listOf("aggregator", "park").forEach { party ->
                        val amountId = FleetIdentity.sourceId(
                            key(bindingId, record.id("id")) + ":$party",
                            "commission:",
                        )
                        val amountCurrent = income.outside.singleOrNull { it.incoming.id == amountId }
                            ?.incoming?.revision
                        if (ownedKeys.contains("operation" to amountId)) {
                            requireNotNull(amountCurrent)
                            if (sequence >= amountCurrent) changed += "operation" to amountId
                        }
                    }
                }
            }
            // These are captured before truncation because their old deliveredAt values, and the
            // entries themselves for re-adding, are needed after FleetIncome runs.
            val changedOperations = income.outside.filter { ("operation" to it.incoming.id) in changed }
            val truncated = income.copy(
                orders = income.orders.filterNot { ("order" to it.incoming.id) in changed },
                outside = income.outside.filterNot { ("operation" to it.incoming.id) in changed },
            )
            // Replaced entries are rebuilt from the page. A rebuilt operation keeps its earlier
            // deliveredAt, raised to the new accruedAt when that is later; for example, 5000
            // against 7000 gives 7000. A replaced operation that the page did not rebuild is put
            // back with revision set to this sequence.
            income = FleetIncome.receive(truncated, page, owner, now, false).let { received ->
                received.copy(
                    outside = received.outside.map { entry ->
                        val replacement = changedOperations.singleOrNull { it.incoming.id == entry.incoming.id }
                            ?: return@map entry
                        entry.copy(incoming = entry.incoming.copy(
                            deliveredAt = requireNotNull(replacement.incoming.deliveredAt)
                                .coerceAtLeast(requireNotNull(entry.incoming.accruedAt)),
                        ))
                    },
                )
            }.let { received ->
                received.copy(outside = received.outside +
                    changedOperations.filterNot { change -> received.outside.any { it.incoming.id == change.incoming.id } }
                        .map { OutsideEntry(it.incoming.copy(revision = sequence)) })
            }
            // mapping links each stored id from this page to the unsalted original id that
            // ownership rows record. Ownership is built only for accepted entries found in
            // mapping.
            val mapping = linkedMapOf<Pair<String, String>, String>()
            raw.rows("records").forEach { record ->
                val originalId = record.id("id")
                if (record.string("kind") == "order") {
                    mapping["order" to orderId(bindingId, originalId)] = FleetIdentity.sourceId(originalId)
                    listOf("aggregator", "park").forEach { party ->
                        mapping["operation" to FleetIdentity.sourceId(key(bindingId, originalId) + ":$party", "commission:")] =
                            FleetIdentity.sourceId("$originalId:$party", "commission:")
                    }
                } else mapping["operation" to FleetIdentity.sourceId(key(bindingId, originalId), "transaction:")] =
                    FleetIdentity.sourceId(originalId, "transaction:")
            }
            val accepted = income.orders.map { "order" to it.incoming.id } +
                income.outside.map { "operation" to it.incoming.id }
            val existingOwnership = snapshot.toJson().optJSONObject("legacyArchive")?.rows("ownership").orEmpty()
            // An existing row for the same kind, original id and binding is kept and becomes
            // hydrated once its entry is replaced; it never reverts to false. A new entry gets a
            // fresh row from UnifiedLegacy.owner, marked current.
            val ownership = accepted.mapNotNull { (kind, storedId) ->
                val originalId = mapping[kind to storedId] ?: return@mapNotNull null
                existingOwnership.singleOrNull {
                    it.string("kind") == kind && it.id("id") == originalId && it.id("bindingId") == bindingId
                }?.let { existing ->
                    val hydration = existing.flag("hydrated") || (kind to storedId) in changed
                    JSONObject(existing.toString()).put("hydrated", hydration)
                } ?: UnifiedLegacy.owner(kind, originalId, bindingId, storedId, "current")
            }
            // snapshot is rebuilt after every page, while income carries over, so later pages are
            // compared against what earlier pages merged.
            snapshot = UnifiedFinancialUpdates.receive(
                snapshot,
                bindingId,
                income.orders.map { it.incoming },
                income.outside.map { it.incoming },
                now,
                ownership,
            )
            // Keys replaced on this page stop counting as owned, so later pages do not send them
            // through the replacement path again.
            ownedKeys.removeAll(changed)
            raw.rows("records").filter { it.string("kind") == "order" }.forEach { record ->
                val storedId = orderId(bindingId, record.id("id"))
                val revision = record.number("revision", 1L)
                val terminal = record.optJSONObject("terminal_evidence")
                terminal?.let {
                    it.fields("version status event_at")
                    /**
                     * Terminal evidence must be version 1 and match the record status, which must
                     * be complete or cancelled. Its event_at must equal ended_at. The two are
                     * compared as epoch milliseconds, so the same instant written with different
                     * offsets passes.
                     */
                    require(it.number("version") == 1L &&
                        it.string("status") == record.string("status") &&
                        it.string("status") in listOf("complete", "cancelled") &&
                        !record.isNull("ended_at") &&
                        time(it.string("event_at")) == time(record.string("ended_at")))
                }
                // Both terminal observations are queued for every order. eventAt is set only for
                // the kind that matches the status of an order with evidence, and only that kind
                // gets the verified_terminal basis.
                listOf("complete" to "order_completed", "cancelled" to "order_cancelled").forEach { status ->
                    val terminalId = "$storedId:${status.second}"
                    // current here is the snapshot JSON from before this call. When the latest
                    // stored observation has the same revision, its observedAt is reused, so
                    // reimporting an unchanged order keeps its observation time; a new revision
                    // takes now.
                    val previous = UnifiedShiftTime.latest(current, terminalId)
                        ?.takeIf { it.number("revision") == revision }
                    pending += JSONObject().put("version", 1).put("id", terminalId)
                        .put("revision", revision).put("kind", status.second)
                        .put("bindingId", bindingId).put("subjectId", storedId)
                        .put("eventAt", terminal?.takeIf { record.string("status") == status.first }
                            ?.string("event_at")?.let { time(it) } ?: JSONObject.NULL)
                        .put("observedAt", previous?.number("observedAt") ?: now)
                        .put("basis", if (terminal?.string("status") == status.first) "verified_terminal" else "observation_only")
                }
                // The acceptance observation never has an event time and is always
                // observation_only. It reuses observedAt in the same way.
                val acceptedId = "$storedId:order_accepted"
                val accepted = UnifiedShiftTime.latest(current, acceptedId)
                    ?.takeIf { it.number("revision") == revision }
                pending += JSONObject().put("version", 1).put("id", acceptedId)
                    .put("revision", revision).put("kind", "order_accepted")
                    .put("bindingId", bindingId).put("subjectId", storedId)
                    .put("eventAt", JSONObject.NULL)
                    .put("observedAt", accepted?.number("observedAt") ?: now)
                    .put("basis", "observation_only")
            }
        }
        // Shift work is assigned on the payload before it is decoded. The observations queued from
        // all pages are then applied in a single pass.
        val payload = snapshot.toJson()
        UnifiedShiftWork.assign(payload, now, true)
        val withConnections = UnifiedSnapshotCodec.decode(payload.toString())
        return UnifiedShiftActions.receive(withConnections, pending, now, executableWaiting).value
    }

    /**
     * A malformed string throws from parse, and a time before the epoch fails require.
     */
    private fun time(value: String): Long {
        val millis = OffsetDateTime.parse(value).toInstant().toEpochMilli()
        require(millis >= 0L)
        return millis
    }

    fun presence(
        value: UnifiedSnapshot,
        envelope: JSONObject,
        owner: String,
        now: Long,
        allowed: Set<String>,
    ): UnifiedSnapshot {
        return presenceEvent(
            expireOppositeHints(UnifiedMembership.receive(value, envelope, owner, now), envelope, now),
            envelope,
            owner,
            now,
            allowed,
        )
    }

    private fun expireOppositeHints(value: UnifiedSnapshot, envelope: JSONObject, now: Long): UnifiedSnapshot {
        val profile = envelope.optJSONObject("profile") ?: return value
        // observed_at is in seconds. A missing value gives 0, which passes the age check only when
        // now is within two minutes of the epoch.
        val observed = envelope.optLong("observed_at", 0L) * 1000
        // Only a profile observed in the last two minutes, and not in the future, is used.
        // Example: now 1_000_000 and observed_at 900 give 900_000, which is 100_000 ms old and
        // passes.
        if (now - observed !in 0L..2 * 60 * 1000L) return value
        val intent = when (profile.optString("status")) {
            "free", "in_order_free" -> true
            "busy", "offline", "in_order_busy" -> false
            else -> return value
        }
        // An unparsable status time, or one later than the observation, leaves the snapshot
        // unchanged.
        val statusAt = runCatching { time(profile.string("status_updated_at")) }
            .getOrNull()?.takeIf { it <= observed } ?: return value
        val payload = value.toJson()
        // A pending proposal expires when three things hold: the profile was observed no earlier
        // than the evidence, its status changed at or after the evidence event time, and it points
        // the other way (available against stop, stopped against any other kind). Evidence without
        // eventAt uses Long.MAX_VALUE, so such proposals never expire here.
        return payload.rows("shiftProposals")
            .filter { it.string("disposition") == "pending" }
            .forEach { proposal ->
                val evidence = proposal.getJSONObject("evidence")
                val shift = UnifiedShiftTime.latest(payload, evidence.id("id")) ?: return@forEach
                if (observed < shift.number("observedAt")) return@forEach
                val end = shift.optionalNumber("eventAt") ?: Long.MAX_VALUE
                if (statusAt >= end && intent != (proposal.string("kind") != "stop"))
                    proposal.put("disposition", "expired")
            }.let { UnifiedSnapshotCodec.decode(payload.toString()) }
    }

    private fun presenceEvent(
        value: UnifiedSnapshot,
        envelope: JSONObject,
        owner: String,
        now: Long,
        allowed: Set<String>,
    ): UnifiedSnapshot {
        // Seconds given as a JSON number, turned into positive epoch milliseconds.
        fun millis(source: JSONObject, key: String): Long {
            val raw = source.get(key)
            require(raw is Number)
            // BigDecimal keeps the fractional seconds exact before flooring, so 12.3456 becomes
            // 12345. longValueExact throws on overflow, and a result of zero or below fails
            // require.
            val number = BigDecimal(raw.toString()).multiply(BigDecimal.valueOf(1000))
                .setScale(0, RoundingMode.FLOOR).longValueExact()
            require(number > 0)
            return number
        }

        fun modeOf(status: String): String? = when (status) {
            "free", "in_order_free" -> "online"
            "busy", "offline", "in_order_busy" -> "stopped"
            else -> null
        }

        if (envelope.string("membership") != "connected") return value
        val binding = binding(envelope, owner)
        val event = envelope.optJSONObject("status_event") ?: return value
        val profile = envelope.optJSONObject("profile")
            ?.takeIf { it.optString("work_status") == "working" } ?: return value
        val samples = event.rows("samples").map {
            FleetPresence(
                it.string("status"),
                millis(it, "changed_at"),
                millis(it, "observed_at"),
            )
        }
        // There must be two or three samples. The first is in one mode and every later one is in
        // the other. The second sample changed after the first was observed and no later than its
        // own observation.
        require(samples.size in 2..3)
        val mode = requireNotNull(modeOf(samples[1].status))
        require(modeOf(samples[0].status) != null && modeOf(samples[0].status) != mode &&
            samples.drop(1).all { modeOf(it.status) == mode })
        require(samples[1].changedAt > samples[0].observedAt &&
            samples[1].changedAt <= samples[1].observedAt)
        val status = FleetPresence(
            profile.string("status"),
            time(profile.string("status_updated_at")),
            millis(envelope, "observed_at"),
        )
        val payload = value.toJson()
        // When there is no shift without endedAt, or more than one, openShift is null.
        val openShift = payload.rows("shifts").singleOrNull { it.isNull("endedAt") }
        // When anchorActionId is set, single throws unless that action exists.
        val anchor = payload.optJSONObject("legacyArchive")
            ?.let { archive -> archive.optionalId("anchorActionId")
                ?.let { id -> payload.rows("shiftActions").single { it.id("id") == id } } }
        val activeBinding = payload.getJSONObject("dayBook").rows("sourcePeriods")
            .singleOrNull { it.id("id") == "accounting-activation" }
            ?.optionalId("bindingId")
        // An online change may count outside the binding's day-book period when an undeleted
        // anchor belongs to the accounting-active binding and was confirmed no earlier than the
        // change.
        val anchorsCurrent = mode == "online" && anchor != null &&
            anchor.isNull("targetDeletedAt") && activeBinding == binding &&
            samples[1].changedAt <= anchor.number("confirmedAt")
        val inBinding = UnifiedPeriods(payload.getJSONObject("dayBook")).at(samples[1].changedAt)?.bindingId == binding
        val shift = openShift?.let { open ->
            FleetOpenShift(open.id("id"), open.rows("pauses").any { it.isNull("end") }, false)
        }
        val createdAt = millis(event, "created_at")
        // Only whether a proposal comes back matters. For the stopped mode the logic receives an
        // open shift with the fixed id transition-proof, not the snapshot's own open shift.
        val definitive = FleetShiftLogic.confirmed(
            FleetShiftState(),
            event.id("id"),
            createdAt,
            samples,
            status,
            FleetOpenShift("transition-proof", false, false).takeIf { mode == "stopped" },
            now,
        ).proposal != null
        if (!definitive) return value
        // A transition outside the period and without a current anchor is dropped, with one
        // exception. That exception is a version 10 snapshot whose only period, owned by this
        // binding, starts after an online change, together with an undeleted start action without
        // evidence, confirmed inside the sample window and no earlier than the change.
        if (!inBinding && !anchorsCurrent) {
            val sourcePeriods = payload.getJSONObject("dayBook").rows("sourcePeriods")
            val start = payload.rows("shiftActions").singleOrNull { it.string("kind") == "start" }
            val changedAt = samples[1].changedAt
            if (payload.number("version") == 10L && mode == "online" &&
                sourcePeriods.size == 1 &&
                sourcePeriods.single().optionalId("bindingId") == binding &&
                changedAt < sourcePeriods.single().number("from") &&
                start != null && start.isNull("targetDeletedAt") &&
                start.rows("evidence").isEmpty()
            ) {
                val confirmed = start.number("confirmedAt")
                if (samples[0].observedAt <= confirmed && confirmed <= status.observedAt) {
                    if (changedAt > start.number("confirmedAt")) return value
                    // Replays the event once the change time is covered by the day book.
                    UnifiedFleetHistory.includeTime(payload, changedAt)
                    // The replay result is kept only if the start action's shift then begins
                    // exactly at changedAt with a start boundary of origin api; otherwise the
                    // snapshot is returned unchanged.
                    val replayed = presenceEvent(
                        UnifiedSnapshotCodec.decode(payload.toString()),
                        envelope,
                        owner,
                        now,
                        allowed,
                    )
                    val matchedStart = replayed.toJson().rows("shifts").singleOrNull {
                        it.id("id") == start.id("shiftId")
                    }
                    if (matchedStart == null || matchedStart.number("startedAt") != changedAt ||
                        matchedStart.rows("boundaries").single { it.string("kind") == "start" }
                            .string("origin") != "api") return value
                    return replayed
                }
            }
            return value
        }
        // Deduplicates by binding and status event id: a repeated envelope returns the snapshot
        // unchanged.
        val eventId = "presence:$binding:${event.id("id")}"
        if (UnifiedShiftTime.latest(payload, eventId) != null) return value
        val observation = JSONObject().put("version", 1)
            .put("id", eventId).put("revision", 1)
            .put("kind", if (mode == "online") "presence_online" else "presence_offline")
            .put("bindingId", binding).put("subjectId", owner)
            .put("eventAt", samples[1].changedAt)
            .put("observedAt", createdAt)
            .put("basis", "verified_transition")
        val observed = UnifiedShiftActions.receive(value, listOf(observation), now, allowed).value
        // Candidates come from payload, the state before the observation, while link reads the
        // expected revision from observed. A candidate is an undeleted, uncancelled action without
        // evidence. It must be confirmed inside the sample window and within this binding's
        // period, and its kind must match the mode. A start must be confirmed no earlier than the
        // transition.
        val actionCandidates = payload.rows("shiftActions").filter {
            it.isNull("targetDeletedAt") && it.string("state") != "cancelled" &&
                it.rows("evidence").isEmpty() &&
                it.number("confirmedAt").let { at -> samples[0].observedAt <= at && at <= status.observedAt } &&
                it.string("kind") in when (mode) {
                    "online" -> listOf("start", "resume")
                    else -> listOf("pause", "finish")
                } &&
                (it.string("kind") != "start" || observation.number("eventAt") <= it.number("confirmedAt")) &&
                UnifiedPeriods(payload.getJSONObject("dayBook"))
                    .at(it.number("confirmedAt"))?.bindingId == binding
        }
        val linked = if (actionCandidates.size == 1) {
            val action = actionCandidates.single()
            val expected = observed.toJson().rows("shiftActions")
                .single { it.id("id") == action.id("id") }.number("revision")
            UnifiedShiftActions.link(observed, action.id("id"), expected, listOf(eventId), now, allowed).value
        } else {
            // Falls back to a proposal when there is not exactly one candidate: start when online
            // with no open shift, resume when online with a paused shift, stop when stopped with a
            // running shift. Any other case keeps only the observation.
            val kind = when {
                mode == "online" && openShift == null -> "start"
                mode == "online" && shift != null && shift.paused -> "resume"
                mode == "stopped" && shift != null && !shift.paused -> "stop"
                else -> return observed
            }
            val merged = observed.toJson()
            // While UnifiedInteraction.waiting reports something for this shift, only the
            // observation is kept.
            if (UnifiedInteraction.waiting(observed, shift?.id) != null) return observed
            // nameUUIDFromBytes is deterministic, so one event always yields the same proposal id.
            // For resume, shift is non-null only when openShift is, and the single unended pause
            // of the open shift supplies pauseId.
            merged.getJSONArray("shiftProposals").put(
                JSONObject().put("version", 1)
                    .put("id", UUID.nameUUIDFromBytes(eventId.toByteArray(Charsets.UTF_8)).toString())
                    .put("evidence", UnifiedShiftTime.ref(observation)).put("kind", kind)
                    .put("shiftId", shift?.id ?: JSONObject.NULL)
                    .put("pauseId", if (kind == "resume") openShift!!.rows("pauses").single {
                        it.isNull("end")
                    }.id("id") else JSONObject.NULL)
                    .put("createdAt", createdAt)
                    .put("disposition", "pending")
                    .put("actionId", JSONObject.NULL),
            )
            UnifiedSnapshotCodec.decode(merged.toString())
        }
        return linked
    }
}
