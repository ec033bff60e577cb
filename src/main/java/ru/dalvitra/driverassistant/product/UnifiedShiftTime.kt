/*
 * Derives shift boundary times from the time evidence in one JSON root and checks proposed shifts
 * against it. candidate picks a time either from a chain of orders, whose acceptance and terminal
 * events must line up, or from one verified presence transition; boundary turns that result into
 * boundary metadata. latest, orderEvent and currentAtConfirmation read timeEvidence rows, treating
 * the highest revision of each id as current. conflicts validates a shift against the history
 * floor, the clock, other shifts and its own pauses, while setTime, metadata and time read and
 * write the times stored on a shift.
 */
package ru.dalvitra.driverassistant.product

import org.json.JSONArray
import org.json.JSONObject

internal object UnifiedShiftTime {

    /**
     * The reference keeps only id and revision, and readers resolve it again through latest, so
     * they see the newest revision at that moment.
     */
    fun ref(e: JSONObject) = JSONObject().put("id", e.id("id")).put("revision", e.number("revision"))

    /**
     * For example, rows with this id at revisions 1 and 3 yield revision 3; no matching row yields
     * null.
     */
    fun latest(root: JSONObject, id: String): JSONObject? =
        root.rows("timeEvidence").filter { it.id("id") == id }.maxByOrNull { it.number("revision") }

    /**
     * Finish and pause_start with a non-empty chain take their time from the chain's last terminal
     * event; every other case looks for one verified presence transition.
     */
    fun candidate(root: JSONObject, action: JSONObject, kind: String): UnifiedTimeCandidate {
        val chain = action.rows("chain")
        if (chain.isNotEmpty() && kind in setOf("finish", "pause_start")) {
            // Copies are made by reparsing the JSON text, so the action is changed only at the
            // single write after the loop.
            val chainCopies = chain.map { JSONObject(it.toString()) }
            var ok = true
            chainCopies.forEachIndexed { index, copy ->
                val order = root.rows("orders").single { it.getJSONObject("incoming").id("id") == copy.id("orderId") }
                // Without an explicit acceptedEvidence, the order's own verified acceptance is
                // looked up; an explicit reference counts only while its newest revision still has
                // basis verified_acceptance.
                val accepted = if (copy.isNull("acceptedEvidence")) orderEvent(root, order, "verified_acceptance") else
                    latest(root, copy.getJSONObject("acceptedEvidence").id("id"))
                    ?.takeIf { it.string("basis") == "verified_acceptance" }
                val terminal = orderEvent(root, order, "verified_terminal")
                if (!copy.isNull("acceptedEvidence") && accepted == null) ok = false
                // Every order after the first needs a verified acceptance, and its predecessor
                // needs a terminal event.
                if (index > 0 && (accepted?.let { it.string("basis") } != "verified_acceptance" || chainCopies[index - 1].isNull("terminalEvidence"))) ok = false
                if (accepted != null && terminal != null && accepted.number("eventAt") > terminal.number("eventAt")) ok = false
                if (index > 0 && accepted != null) {
                    val previous = chainCopies[index - 1]
                    if (!previous.isNull("terminalEvidence")) {
                        val previousTerminal = requireNotNull(latest(root, previous.getJSONObject("terminalEvidence").id("id")))
                        // A later order must be accepted no later than the previous terminal: a
                        // previous terminal at 100 allows acceptance at 100 but not at 101.
                        if (accepted.number("eventAt") > previousTerminal.number("eventAt")) ok = false
                        val previousAccepted = if (!previous.isNull("acceptedEvidence")) latest(root, (previous.getJSONObject(
                            "acceptedEvidence")).id("id"))?.takeIf { it.string("basis") == "verified_acceptance" } else null
                        // With no verified previous acceptance, the action's confirmedAt is the
                        // earliest allowed acceptance.
                        val lowerBound = previousAccepted?.let { it.number("eventAt") } ?: action.number("confirmedAt")
                        if (accepted.number("eventAt") < lowerBound) ok = false
                    }
                }
                accepted?.let { copy.put("acceptedEvidence", ref(it)) }
                copy.put("terminalEvidence", terminal?.let { ref(it) } ?: JSONObject.NULL)
            }
            // The chain is rewritten only if every check so far passed; a failure found later by
            // the omitted-order scan leaves the rewritten chain in place.
            if (ok) action.put("chain", JSONArray(chainCopies))
            // If any entry lacks a terminal event this is null and no time results; otherwise the
            // ref whose event is latest is chosen.
            val terminalRefs = chainCopies.takeUnless { items -> items.any { it.isNull("terminalEvidence") } }?.map { it.getJSONObject(
                "terminalEvidence") }
            val terminal = terminalRefs?.maxByOrNull {
                (requireNotNull(latest(root, it.id("id")))).number("eventAt")
            }
            // Ids come from the original chain entries, which the loop never changes.
            val chainOrderIds = chain.map { it.id("orderId") }
            val chainOrder = root.rows("orders").single {
                it.getJSONObject("incoming").id("id") == chainOrderIds.first()
            }
            val bindingId = chainOrder.getJSONObject("financialContext").id("bindingId")
            val terminalEvent = terminal?.let { latest(root, it.id("id")) }
            val terminalAt = terminalEvent?.let { it.number("eventAt") }
            val limit = action.optionalNumber("fallbackAt") ?: action.optionalNumber("appliedAt")
            // Finds orders on the same binding that are known only by observation and never
            // verifiably accepted. It keeps those received by the limit that are still in progress
            // or completed after the terminal time: with terminalAt 200, completion at 250 counts,
            // and a missing completedAt counts too.
            val omitted = root.rows("orders").filter { candidateOrder ->
                val incoming = candidateOrder.getJSONObject("incoming")
                val candidateId = incoming.id("id")
                candidateId !in chainOrderIds &&
                    candidateOrder.optJSONObject("financialContext")?.let { it.id("bindingId") } == bindingId &&
                    latest(root, "$candidateId:order_accepted")?.let { it.string("basis") } ==
                        "observation_only" &&
                    orderEvent(root, candidateOrder, "verified_acceptance") == null &&
                    (candidateOrder.optionalId("shiftId") == null || candidateOrder.optionalId("shiftId") == action.id("shiftId")) &&
                    (limit == null || (incoming.optionalNumber("receivedAt") ?: action.number("confirmedAt"))
                        <= maxOf(limit, terminalAt ?: limit)) &&
                    (incoming.string("status") == "in_progress" || (terminalAt != null &&
                        (incoming.optionalNumber("completedAt") ?: Long.MAX_VALUE) > terminalAt))
            }
            val unresolved = omitted.map { it.getJSONObject("incoming").id("id") }
            // Any such order withholds the time, and its id is still reported.
            if (unresolved.isNotEmpty()) ok = false
            val evidence = chainCopies.flatMap { copy ->
                listOfNotNull(copy.takeUnless { it.isNull("acceptedEvidence") }?.getJSONObject("acceptedEvidence"),
                    copy.takeUnless { it.isNull("terminalEvidence") }?.getJSONObject("terminalEvidence"))
            }
            val last = if (ok && terminal != null) latest(root, terminal.id("id")) else null
            // Unresolved order ids are appended, so a non-empty list makes boundary choose the
            // last_order_api policy.
            return UnifiedTimeCandidate(last?.let { it.number("eventAt") }, evidence.distinctBy { it.toString() },
                chainOrderIds + unresolved)
        }
        // Start and pause_end look for an online transition; finish and pause_start with no chain,
        // and any other kind, look for an offline one.
        val presence = if (kind in setOf("start", "pause_end")) "presence_online" else "presence_offline"
        // singleOrNull gives null when none or several matching transitions are referenced, so
        // ambiguous evidence yields no time.
        val verifiedTransition = action.rows("evidence").mapNotNull { latest(root, it.id("id")) }
            .filter { it.string("kind") == presence && it.string("basis") == "verified_transition" }.singleOrNull()
            ?.takeIf {
                // These tests read the action's own kind, not the kind argument.
                !(action.string("kind") == "start" && it.number("eventAt") > action.number("confirmedAt")) &&
                    (action.string("kind") !in setOf("start", "resume") ||
                        currentAtConfirmation(root, it, action.number("confirmedAt")))
            }
        return UnifiedTimeCandidate(verifiedTransition?.let { it.number("eventAt") }, verifiedTransition?.let {
            listOf(ref(it))
        } ?: emptyList())
    }

    /**
     * Holds when the event lies in the same day-book period and binding as the confirmation time,
     * and no other verified transition on that binding was recorded between them.
     */
    fun currentAtConfirmation(root: JSONObject, event: JSONObject, confirmed: Long): Boolean {
        val dayBook = UnifiedPeriods(root.getJSONObject("dayBook"))
        val confirmationPeriod = dayBook.at(confirmed) ?: return false
        if (confirmationPeriod.bindingId != event.id("bindingId")) return false
        val eventPeriod = dayBook.at(event.number("eventAt"))
        val legacy = root.optJSONObject("legacyArchive")
        // Exception: an event at or before the start of an accounting-activation period, whose
        // confirmation equals the legacy archive time, still counts.
        val presenceOpenedByArchive = legacy != null && confirmationPeriod.id == "accounting-activation" &&
            legacy.number("archivedAt") == confirmed && event.number("eventAt") <= confirmationPeriod.from
        if (eventPeriod?.id != confirmationPeriod.id && !presenceOpenedByArchive) return false
        // Both ends are inclusive: with an event at 50 and confirmation at 80, another transition
        // at 50 or 80 blocks it.
        val newerOppositeTransition = root.rows("timeEvidence").groupBy { it.id("id") }.values
            .map { revisions -> revisions.maxBy { it.number("revision") } }
            .any {
                it.id("id") != event.id("id") && it.id("bindingId") == event.id("bindingId") &&
                    it.string("basis") == "verified_transition" && it.number("eventAt") >= event.number("eventAt") &&
                    it.number("eventAt") <= confirmed
            }
        return !newerOppositeTransition
    }

    /**
     * Returns null when no current event, or more than one, matches the order's binding, subject
     * and basis.
     */
    fun orderEvent(root: JSONObject, order: JSONObject, basis: String): JSONObject? {
        val incoming = order.getJSONObject("incoming").id("id")
        val binding = order.getJSONObject("financialContext").id("bindingId")
        return root.rows("timeEvidence").groupBy { it.id("id") }.values.map { versions ->
            versions.maxBy { it.number("revision") }
        }.filter {
            it.id("bindingId") == binding && it.id("subjectId") == incoming &&
                it.string("basis") == basis
        }.singleOrNull()
    }

    /**
     * origin is api whenever the candidate carries a time; applied evidence is copied only then,
     * and provisional mirrors fallback.
     */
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

    /**
     * Open ends are treated as Long.MAX_VALUE throughout, so open shifts and pauses reach to the
     * end of time.
     */
    fun conflicts(root: JSONObject, proposed: JSONObject, now: Long): List<UnifiedTimeConflict> {
        val id = proposed.id("id")
        val start = proposed.number("startedAt")
        val end = proposed.optionalNumber("endedAt") ?: Long.MAX_VALUE
        val result = mutableListOf<UnifiedTimeConflict>()
        val legacy = UnifiedLegacy.read(root)
        // The earliest allowed start is the legacy work floor when a legacy record exists,
        // otherwise the day book's historyFrom.
        val floor = legacy?.let { UnifiedLegacy.workFloor(it.state) } ?: (root.getJSONObject(
            "dayBook"
        ).getJSONObject("origin")).number("historyFrom"
        )
        // A closed shift also conflicts when it ends in the future or spans more than
        // 1728000000000 in timestamp units.
        if (start < floor || start > now || end < start || end != Long.MAX_VALUE &&
            (end > now || end - start > 1728000000000L)
        ) {
            result += UnifiedTimeConflict("outside_shift", id)
        }
        root.rows("shifts").filter { it.id("id") != id }.forEach { other ->
            val otherStart = other.number("startedAt")
            val otherEnd = other.optionalNumber("endedAt") ?: Long.MAX_VALUE
            // Touching endpoints do not overlap: 10..20 against 20..30 gives no conflict, while
            // 10..20 against 15..30 does.
            val overlaps = start < otherEnd && otherStart < end ||
                (start == end && start > otherStart && start < otherEnd) ||
                (otherStart == otherEnd && otherStart > start && otherStart < end)
            if (overlaps) result += UnifiedTimeConflict("shift_overlap", other.id("id"))
        }
        // Pauses are sorted so every lower index is a preceding pause; an open preceding pause overlaps
        // every later one.
        val pauses = proposed.rows("pauses").sortedBy { it.number("start") }
        pauses.forEachIndexed { index, pause ->
            val pauseStart = pause.number("start")
            val pauseEnd = pause.optionalNumber("end") ?: Long.MAX_VALUE
            val pauseId = pause.id("id")
            // An open pause inside a closed shift counts as outside it, as does any pause
            // beginning before the shift or after now.
            if (pauseStart < start || pauseStart > now || pauseStart > end ||
                pauseEnd != Long.MAX_VALUE && (pauseEnd > end || pauseEnd > now) ||
                end != Long.MAX_VALUE && pauseEnd == Long.MAX_VALUE
            ) result += UnifiedTimeConflict("outside_shift", id, pauseId)
            if (pauseEnd < pauseStart) result += UnifiedTimeConflict("resume_before_pause", id, pauseId)
            // With pauses 1..5 and 4..8, the second gets pause_overlap because an earlier pause
            // ends at 5, after its start at 4.
            if (index > 0 && pauses.take(index).maxOf { it.optionalNumber("end") ?: Long.MAX_VALUE } > pauseStart) {
                result += UnifiedTimeConflict("pause_overlap", id, pauseId)
            }
        }
        // distinct drops entries that are equal, such as repeated outside_shift reports for the
        // same ids.
        return result.distinct()
    }

    fun setTime(s: JSONObject, kind: String, pause: String?, at: Long) {
        when (kind) {
            "start" -> s.put("startedAt", at)
            "finish" -> {
                s.put("endedAt", at)
                // Only when exactly one finish boundary exists does its action id cascade.
                val finishAction = s.rows("boundaries").filter { it.string("kind") == "finish" }
                    .singleOrNull()?.let { it.optionalId("actionId") }
                // Pauses whose end boundary was set by the same action as the finish have their
                // end moved together with it.
                if (finishAction != null) s.rows("boundaries").filter {
                    it.string("kind") == "pause_end" && it.optionalId("actionId") == finishAction
                }.forEach { metadata ->
                    s.rows("pauses").single { it.id("id") == metadata.id("pauseId") }.put("end", at)
                }
            }
            "pause_start", "pause_end" -> s.rows("pauses").single { it.id("id") == pause }
                .put(if (kind == "pause_start") "start" else "end", at)
            else -> throw IllegalStateException("Unknown boundary")
        }
        // Re-sorting keeps pauses ordered by start, which conflicts also assumes.
        s.put("pauses", JSONArray(s.rows("pauses").sortedBy { it.number("start") }))
    }

    /**
     * Start and finish boundaries are matched with a null pause id; single throws unless exactly
     * one boundary matches.
     */
    fun metadata(s: JSONObject, kind: String, pause: String?): JSONObject =
        s.rows("boundaries").single { it.string("kind") == kind && it.optionalId("pauseId") == pause }

    /**
     * Pause kinds read the named pause's start or end; single throws if that pause id is absent.
     */
    fun time(s: JSONObject, kind: String, pause: String?): Long {
        if (kind == "start") return s.number("startedAt")
        if (kind == "finish") return s.number("endedAt")
        val current = s.rows("pauses").single { it.id("id") == pause }
        return current.number(if (kind == "pause_start") "start" else "end")
    }
}
