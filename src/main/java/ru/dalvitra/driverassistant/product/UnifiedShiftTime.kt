package ru.dalvitra.driverassistant.product

import org.json.JSONArray
import org.json.JSONObject

internal object UnifiedShiftTime {

    fun ref(e: JSONObject) = JSONObject().put("id", id(e, "id")).put("revision", number(e, "revision"))

    fun latest(root: JSONObject, id: String): JSONObject? =
        rows(root, "timeEvidence").filter { id(it, "id") == id }.maxByOrNull { number(it, "revision") }

    fun candidate(root: JSONObject, action: JSONObject, kind: String): UnifiedTimeCandidate {
        val chain = rows(action, "chain")
        if (chain.isNotEmpty() && kind in setOf("finish", "pause_start")) {
            // The chain is checked on copies, so the action's own chain is replaced only when
            // every check passes; on failure it keeps its earlier links.
            val chainCopies = chain.map { JSONObject(it.toString()) }
            var ok = true
            chainCopies.forEachIndexed { index, copy ->
                val order = rows(root, "orders").single { id(it.getJSONObject("incoming"), "id") == id(copy, "orderId") }
                val accepted = if (copy.isNull("acceptedEvidence")) orderEvent(root, order, "verified_acceptance") else
                    latest(root, id(copy.getJSONObject("acceptedEvidence"), "id"))
                    ?.takeIf { string(it, "basis") == "verified_acceptance" }
                val terminal = orderEvent(root, order, "verified_terminal")
                if (!copy.isNull("acceptedEvidence") && accepted == null) ok = false
                // After the first link, an order counts only with verified acceptance, and the
                // previous link must already have terminal evidence.
                if (index > 0 && (accepted?.let { string(it, "basis") } != "verified_acceptance" || chainCopies[index - 1].isNull("terminalEvidence"))) ok = false
                if (accepted != null && terminal != null && number(accepted, "eventAt") > number(terminal, "eventAt")) ok = false
                if (index > 0 && accepted != null) {
                    val previous = chainCopies[index - 1]
                    if (!previous.isNull("terminalEvidence")) {
                        val previousTerminal = requireNotNull(latest(root, id(previous.getJSONObject("terminalEvidence"), "id")))
                        // The next order must be accepted no later than the previous order's
                        // terminal event, and no earlier than the previous verified acceptance (or
                        // confirmedAt when there is none).
                        if (number(accepted, "eventAt") > number(previousTerminal, "eventAt")) ok = false
                        val previousAccepted = if (!previous.isNull("acceptedEvidence")) latest(root, id(previous.getJSONObject(
                            "acceptedEvidence"), "id"))?.takeIf { string(it, "basis") == "verified_acceptance" } else null
                        val lowerBound = previousAccepted?.let { number(it, "eventAt") } ?: number(action, "confirmedAt")
                        if (number(accepted, "eventAt") < lowerBound) ok = false
                    }
                }
                accepted?.let { copy.put("acceptedEvidence", ref(it)) }
                copy.put("terminalEvidence", terminal?.let { ref(it) } ?: JSONObject.NULL)
            }
            if (ok) action.put("chain", JSONArray(chainCopies))
            // If any link lacks terminal evidence, there are no terminal refs, so no terminal is
            // picked and no time is proposed.
            val terminalRefs = chainCopies.takeUnless { items -> items.any { it.isNull("terminalEvidence") } }?.map { it.getJSONObject(
                "terminalEvidence") }
            // The chain ends at its latest terminal event, not necessarily the last link's.
            val terminal = terminalRefs?.maxByOrNull {
                number(requireNotNull(latest(root, id(it, "id"))), "eventAt")
            }
            val chainOrderIds = chain.map { id(it, "orderId") }
            val chainOrder = rows(root, "orders").single {
                id(it.getJSONObject("incoming"), "id") == chainOrderIds.first()
            }
            val bindingId = id(chainOrder.getJSONObject("financialContext"), "bindingId")
            val terminalEvent = terminal?.let { latest(root, id(it, "id")) }
            val terminalAt = terminalEvent?.let { number(it, "eventAt") }
            val limit = optionalNumber(action, "fallbackAt") ?: optionalNumber(action, "appliedAt")
            // Omitted orders share the chain's binding, have only observation-based acceptance,
            // belong to no shift or this shift, and are still running or completed after the
            // terminal event. Any such order blocks the time and is reported with the chain ids.
            val omitted = rows(root, "orders").filter { candidateOrder ->
                val incoming = candidateOrder.getJSONObject("incoming")
                val candidateId = id(incoming, "id")
                candidateId !in chainOrderIds &&
                    candidateOrder.optJSONObject("financialContext")?.let { id(it, "bindingId") } == bindingId &&
                    latest(root, "$candidateId:order_accepted")?.let { string(it, "basis") } ==
                        "observation_only" &&
                    orderEvent(root, candidateOrder, "verified_acceptance") == null &&
                    (optionalId(candidateOrder, "shiftId") == null || optionalId(candidateOrder, "shiftId") == id(action,
                        "shiftId")) &&
                    (limit == null || (optionalNumber(incoming, "receivedAt") ?: number(action, "confirmedAt"))
                        <= maxOf(limit, terminalAt ?: limit)) &&
                    (string(incoming, "status") == "in_progress" || (terminalAt != null &&
                        (optionalNumber(incoming, "completedAt") ?: Long.MAX_VALUE) > terminalAt))
            }
            val unresolved = omitted.map { id(it.getJSONObject("incoming"), "id") }
            if (unresolved.isNotEmpty()) ok = false
            val evidence = chainCopies.flatMap { copy ->
                listOfNotNull(copy.takeUnless { it.isNull("acceptedEvidence") }?.getJSONObject("acceptedEvidence"),
                    copy.takeUnless { it.isNull("terminalEvidence") }?.getJSONObject("terminalEvidence"))
            }
            // Evidence and order ids are returned even when the time is withheld.
            val last = if (ok && terminal != null) latest(root, id(terminal, "id")) else null
            return UnifiedTimeCandidate(last?.let { number(it, "eventAt") }, evidence.distinctBy { it.toString() },
                chainOrderIds + unresolved)
        }
        val presence = if (kind in setOf("start", "pause_end")) "presence_online" else "presence_offline"
        // Exactly one matching verified transition is needed; two or more leave no candidate.
        val verifiedTransition = rows(action, "evidence").mapNotNull { latest(root, id(it, "id")) }
            .filter { string(it, "kind") == presence && string(it, "basis") == "verified_transition" }.singleOrNull()
            ?.takeIf {
                // A start may not use a transition later than its confirmation, and start or
                // resume also require the transition to still be current when confirmed.
                !(string(action, "kind") == "start" && number(it, "eventAt") > number(action, "confirmedAt")) &&
                    (string(action, "kind") !in setOf("start", "resume") ||
                        currentAtConfirmation(root, it, number(action, "confirmedAt")))
            }
        return UnifiedTimeCandidate(verifiedTransition?.let { number(it, "eventAt") }, verifiedTransition?.let {
            listOf(ref(it))
        } ?: emptyList())
    }

    /**
     * True only if the confirmation falls in a day-book period of the event's binding, the event
     * lies in that same period, and no other verified transition of that binding happened from the
     * event up to confirmation, both ends included.
     */
    fun currentAtConfirmation(root: JSONObject, event: JSONObject, confirmed: Long): Boolean {
        val dayBook = UnifiedPeriods(root.getJSONObject("dayBook"))
        val confirmationPeriod = dayBook.at(confirmed) ?: return false
        if (confirmationPeriod.bindingId != id(event, "bindingId")) return false
        val eventPeriod = dayBook.at(number(event, "eventAt"))
        val legacy = root.optJSONObject("legacyArchive")
        // Exception: an archive taken exactly at confirmation opened the activation period, so an
        // event at or before that period's start still counts.
        val presenceOpenedByArchive = legacy != null && confirmationPeriod.id == "accounting-activation" &&
            number(legacy, "archivedAt") == confirmed && number(event, "eventAt") <= confirmationPeriod.from
        if (eventPeriod?.id != confirmationPeriod.id && !presenceOpenedByArchive) return false
        val newerOppositeTransition = rows(root, "timeEvidence").groupBy { id(it, "id") }.values
            .map { revisions -> revisions.maxBy { number(it, "revision") } }
            .any {
                id(it, "id") != id(event, "id") && id(it, "bindingId") == id(event, "bindingId") &&
                    string(it, "basis") == "verified_transition" && number(it, "eventAt") >= number(event, "eventAt") &&
                    number(it, "eventAt") <= confirmed
            }
        return !newerOppositeTransition
    }

    fun orderEvent(root: JSONObject, order: JSONObject, basis: String): JSONObject? {
        val incoming = id(order.getJSONObject("incoming"), "id")
        val binding = id(order.getJSONObject("financialContext"), "bindingId")
        // Only the highest revision of each evidence id counts, and several matches give null
        // rather than a guess.
        return rows(root, "timeEvidence").groupBy { id(it, "id") }.values.map { versions ->
            versions.maxBy { number(it, "revision") }
        }.filter {
            id(it, "bindingId") == binding && id(it, "subjectId") == incoming &&
                string(it, "basis") == basis
        }.singleOrNull()
    }

    fun boundary(
        kind: String,
        pause: String?,
        action: String?,
        at: UnifiedTimeCandidate?,
        fallback: Boolean = false
    ) =
        JSONObject().put("kind", kind).put("pauseId", pause ?: JSONObject.NULL).put("actionId", action ?: JSONObject.NULL)
            .put(
                "origin", if (at?.at != null) "api" else if (fallback) "manual_edit" else "manual_action"
            )
            .put(
            "policy",
            if (fallback) "last_order_api"
            else if (at?.orderIds?.isEmpty() == false) "last_order_api"
            else "refine_if_unambiguous"
        ).put(
                "appliedEvidence",
                JSONArray(
                    if (at?.at != null) at.evidence
                    else emptyList()
                )
            ).put("provisional", fallback)
            .put("candidate", JSONObject.NULL)

    fun conflicts(root: JSONObject, proposed: JSONObject, now: Long): List<UnifiedTimeConflict> {
        val id = id(proposed, "id")
        val start = number(proposed, "startedAt")
        // An open shift is treated as ending at Long.MAX_VALUE, so the length cap and the
        // end-versus-now checks apply only to closed shifts.
        val end = optionalNumber(proposed, "endedAt") ?: Long.MAX_VALUE
        val result = mutableListOf<UnifiedTimeConflict>()
        val legacy = UnifiedLegacy.read(root)
        val floor = legacy?.let { UnifiedLegacy.workFloor(it.state) } ?: number(
            root.getJSONObject(
            "dayBook"
        ).getJSONObject("origin"), "historyFrom"
        )
        if (start < floor || start > now || end < start || end != Long.MAX_VALUE &&
            (end > now || end - start > 1728000000000L)
        ) {
            result += UnifiedTimeConflict("outside_shift", id)
        }
        rows(root, "shifts").filter { id(it, "id") != id }.forEach { other ->
            val otherStart = number(other, "startedAt")
            val otherEnd = optionalNumber(other, "endedAt") ?: Long.MAX_VALUE
            // Ranges touching at an edge do not overlap, but a zero-length shift strictly inside
            // another does. For example, 10..20 and 20..30 pass, while 20..20 inside 10..30
            // conflicts.
            val overlaps = start < otherEnd && otherStart < end ||
                (start == end && start > otherStart && start < otherEnd) ||
                (otherStart == otherEnd && otherStart > start && otherStart < end)
            if (overlaps) result += UnifiedTimeConflict("shift_overlap", id(other, "id"))
        }
        // Pauses are sorted so index - 1 is the preceding pause; an open preceding pause overlaps
        // every later one.
        val pauses = rows(proposed, "pauses").sortedBy { number(it, "start") }
        pauses.forEachIndexed { index, pause ->
            val pauseStart = number(pause, "start")
            val pauseEnd = optionalNumber(pause, "end") ?: Long.MAX_VALUE
            val pauseId = id(pause, "id")
            if (pauseStart < start || pauseStart > now || pauseStart > end ||
                pauseEnd != Long.MAX_VALUE && (pauseEnd > end || pauseEnd > now) ||
                end != Long.MAX_VALUE && pauseEnd == Long.MAX_VALUE
            ) result += UnifiedTimeConflict("outside_shift", id, pauseId)
            if (pauseEnd < pauseStart) result += UnifiedTimeConflict("resume_before_pause", id, pauseId)
            if (index > 0 && (optionalNumber(pauses[index - 1], "end") ?: Long.MAX_VALUE) > pauseStart) {
                result += UnifiedTimeConflict("pause_overlap", id, pauseId)
            }
        }
        return result.distinct()
    }

    fun setTime(s: JSONObject, kind: String, pause: String?, at: Long) {
        when (kind) {
            "start" -> s.put("startedAt", at)
            "finish" -> {
                s.put("endedAt", at)
                // Finishing also closes pauses whose end was recorded by the same action as the
                // single finish boundary.
                val finishAction = rows(s, "boundaries").filter { string(it, "kind") == "finish" }
                    .singleOrNull()?.let { optionalId(it, "actionId") }
                if (finishAction != null) rows(s, "boundaries").filter {
                    string(it, "kind") == "pause_end" && optionalId(it, "actionId") == finishAction
                }.forEach { metadata ->
                    rows(s, "pauses").single { id(it, "id") == id(metadata, "pauseId") }.put("end", at)
                }
            }
            "pause_start", "pause_end" -> rows(s, "pauses").single { id(it, "id") == pause }
                .put(if (kind == "pause_start") "start" else "end", at)
            else -> throw IllegalStateException("Unknown boundary")
        }
        // Pauses are re-sorted because editing a start can change their order.
        s.put("pauses", JSONArray(rows(s, "pauses").sortedBy { number(it, "start") }))
    }

    /**
     * single throws unless exactly one boundary matches the kind and pause.
     */
    fun metadata(s: JSONObject, kind: String, pause: String?): JSONObject =
        rows(s, "boundaries").single { string(it, "kind") == kind && optionalId(it, "pauseId") == pause }

    fun time(s: JSONObject, kind: String, pause: String?): Long {
        if (kind == "start") return number(s, "startedAt")
        if (kind == "finish") return number(s, "endedAt")
        val current = rows(s, "pauses").single { id(it, "id") == pause }
        return number(current, if (kind == "pause_start") "start" else "end")
    }
}
