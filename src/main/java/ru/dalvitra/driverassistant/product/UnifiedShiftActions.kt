/*
 * Applies driver shift operations (confirming actions, taking in time evidence, linking evidence
 * and orders, manual time and work edits, deletion, odometers) to a JSON snapshot. Each public
 * entry rebuilds a working JSON root from the snapshot and checks its inputs with require, which
 * throws IllegalArgumentException on violation. It then changes shifts, actions, proposals and
 * evidence in that root and hands the result to finish, which bumps revisions against the
 * untouched input and refreshes derived epoch and work data. The shared core, apply, turns one
 * action into a boundary time on a trial copy of its shift and writes it back only when
 * UnifiedShiftTime.conflicts reports nothing. reconcileInside reruns apply over all live actions,
 * and an entry that stops on a conflict returns the original value together with the conflicts.
 */
package ru.dalvitra.driverassistant.product

import org.json.JSONArray
import org.json.JSONObject

object UnifiedShiftActions {
    /**
     * Rebuilds a working root from value.json through the snapshot codec, so edits go to a
     * separate object tree. The check on now sits here so that every entry point shares it.
     */
    private fun root(value: UnifiedSnapshot, now: Long): JSONObject {
        require(now >= 0L)
        return UnifiedSnapshotCodec.decode(value.json).toJson()
    }

    /**
     * Compares the mutated root with the snapshot it came from, matching rows by id. Rows new
     * since then have no match and keep their initial revision. A changed action gets revision +
     * 1; for example, an action at revision 3 whose state went from waiting to applied leaves at
     * 4.
     */
    private fun finish(
        before: UnifiedSnapshot,
        root: JSONObject,
        now: Long,
        conflicts: List<UnifiedTimeConflict> = emptyList(),
    ): UnifiedShiftResult {
        // The baseline comes from before, which entry points never mutate, so every difference
        // seen here was made by the current call.
        val oldRoot = before.toJson()
        val oldActions = oldRoot.rows("shiftActions").associateBy { it.id("id") }
        val oldShifts = oldRoot.rows("shifts").associateBy { it.id("id") }
        // Bump revisions of rows that changed since the original snapshot.
        root.rows("shiftActions").forEach { action ->
            val old = oldActions[action.id("id")] ?: return@forEach
            if (!StorageJson.same(old, action)) {
                action.put("revision", old.number("revision") + 1L)
            }
        }
        root.rows("shifts").forEach { shift ->
            val old = oldShifts[shift.id("id")] ?: return@forEach
            // Only these four fields count as a time change; edits to odometers or prices leave
            // timeRevision alone here, which is why setOdometers bumps it itself.
            val timeChanged = listOf("startedAt", "endedAt", "pauses", "boundaries")
                .any { !StorageJson.same(old.get(it), shift.get(it)) }
            if (timeChanged) shift.put("timeRevision", old.number("timeRevision") + 1L)
        }
        // Both refreshes run after the revision bumps, so they see the bumped revisions together
        // with the old root.
        UnifiedEpochBoundary.refresh(oldRoot, root, now)
        UnifiedShiftWork.refresh(oldRoot, root, now)
        // The mutated root goes through the codec again before it becomes the result; distinct
        // drops a conflict that several actions reported alike.
        return UnifiedShiftResult(
            UnifiedSnapshotCodec.decode(root.toString()),
            conflicts.distinct(),
        )
    }

    /**
     * Records a confirmed shift command as a new action. A start creates the shift row; other
     * kinds must fit the shift's current pause state. On conflicts, a pause or finish is still
     * saved and waits, while a start, resume or pause_interval is dropped by returning the
     * original value.
     */
    fun confirm(value: UnifiedSnapshot, c: UnifiedShiftCommand, now: Long): UnifiedShiftResult {
        val root = root(value, now)
        // confirmedAt may not lie in the future; with now = 1000, any value from 0 to 1000 passes.
        require(c.confirmedAt in 0..now)
        // A command whose action id already exists must repeat the stored kind, shift, pause, time
        // and proposal exactly, otherwise require throws.
        root.rows("shiftActions").singleOrNull { it.id("id") == c.id }?.let { existing ->
            require(
                existing.string("kind") == c.kind &&
                    existing.id("shiftId") == c.shiftId &&
                    existing.optionalId("pauseId") == c.pauseId &&
                    existing.number("confirmedAt") == c.confirmedAt &&
                    existing.optionalId("proposalId") == c.proposalId,
            )
            // A repeated identical confirm leaves the snapshot as it was.
            return UnifiedShiftResult(value)
        }
        require(c.kind in setOf("start", "pause", "finish", "resume", "pause_interval"))
        // A pauseId is required exactly for pause, resume and pause_interval; start and finish
        // must carry none.
        require((c.pauseId != null) == (c.kind in setOf("pause", "resume", "pause_interval")))
        // An odometer reading is only accepted on start, within 0 to 9,999,999.
        c.odometer?.let { require(it in 0L..9_999_999L && c.kind == "start") }
        val shift = root.rows("shifts").singleOrNull { it.id("id") == c.shiftId }
        if (c.kind == "start") {
            val archive = root.optJSONObject("legacyArchive")
            // While a legacy archive has no anchor action, a start is accepted only at exactly
            // archivedAt; any other time becomes an outside_shift conflict and nothing is stored.
            if (archive != null && archive.isNull("anchorActionId") &&
                c.confirmedAt != archive.number("archivedAt")
            ) {
                return UnifiedShiftResult(
                    value,
                    listOf(UnifiedTimeConflict("outside_shift", c.shiftId)),
                )
            }
            // A start needs an unused shift id and no expected time revision, since there is no
            // earlier shift state to compare.
            require(shift == null && c.expectedTimeRevision == null)
            // The new shift gets the root's current config, then version 5, timeRevision 1 and an
            // empty boundaries list that apply fills in later.
            val encoded = ProductCodec.encodeShift(
                Shift(
                    id = c.shiftId,
                    startedAt = c.confirmedAt,
                    endedAt = null,
                    startOdometer = c.odometer,
                    endOdometer = null,
                    config = ProductCodec.decodeConfig(root.getJSONObject("config").toString()),
                ),
            )
            root.getJSONArray("shifts").put(
                JSONObject(encoded)
                    .put("version", 5)
                    .put("timeRevision", 1)
                    .put("boundaries", JSONArray()),
            )
        } else {
            val actual = shift
            require(actual != null)
            // Optimistic check: a client holding timeRevision 3 while the stored shift is at 4 is
            // rejected.
            require(actual.number("timeRevision") == c.expectedTimeRevision)
            // A shift may have only one waiting action (a pause or finish still awaiting its time)
            // at once.
            require(root.rows("shiftActions").none {
                it.id("shiftId") == c.shiftId && it.string("state") == "waiting"
            })
            // Closed shifts take no further actions.
            require(actual.isNull("endedAt"))
            val pauses = actual.rows("pauses")
            val open = pauses.any { it.isNull("end") }
            // A finish is allowed with or without an open pause, a resume needs an open pause, and
            // pause and pause_interval need none.
            when (c.kind) {
                "finish" -> Unit
                "resume" -> require(open)
                else -> require(!open)
            }
            if (c.kind == "resume") {
                // single throws if several pauses are open; the resume must name the pause that is
                // open.
                val active = actual.rows("pauses").single { it.isNull("end") }
                require(active.id("id") == c.pauseId)
            }
        }
        // Pause and finish start as waiting with appliedAt null until apply fixes their time;
        // other kinds are applied at now. Revision 1 is the value that finish raises on later
        // changes.
        val action = JSONObject()
            .put("version", 1)
            .put("id", c.id)
            .put("revision", 1)
            .put("kind", c.kind)
            .put("shiftId", c.shiftId)
            .put("pauseId", c.pauseId ?: JSONObject.NULL)
            .put("state", if (c.kind in setOf("pause", "finish")) "waiting" else "applied")
            .put("confirmedAt", c.confirmedAt)
            .put("proposalId", c.proposalId ?: JSONObject.NULL)
            .put("evidence", JSONArray())
            .put("chain", JSONArray())
            .put("fallbackAt", JSONObject.NULL)
            .put(
                "appliedAt",
                if (c.kind in setOf("pause", "finish")) JSONObject.NULL else now,
            )
            .put("cancelledAt", JSONObject.NULL)
            .put("targetDeletedAt", JSONObject.NULL)
        // Only a pause, finish or pause_interval may name a current order. That order must belong
        // to this shift and have a financial context. It opens the chain with its verified
        // acceptance reference if one exists, and a null terminal reference.
        c.currentOrderId?.let { incomingId ->
            require(c.kind in setOf("pause", "finish", "pause_interval"))
            // Exactly one order may carry this incoming id; none or several throw.
            val current = root.rows("orders").single {
                it.getJSONObject("incoming").id("id") == incomingId
            }
            require(
                current.optionalId("shiftId") == c.shiftId &&
                    !current.isNull("financialContext"),
            )
            val acceptance = UnifiedShiftTime.orderEvent(
                root,
                current,
                "verified_acceptance",
            )
            action.getJSONArray("chain").put(
                JSONObject()
                    .put("orderId", incomingId)
                    .put("acceptedEvidence", acceptance?.let(UnifiedShiftTime::ref) ?: JSONObject.NULL)
                    .put("terminalEvidence", JSONObject.NULL),
            )
        }
        // Throws if an id does not resolve or does not fit the action; the action's evidence list
        // is replaced with references.
        addLinks(root, action, c.evidenceIds)
        // A start or resume with evidence needs exactly one linked item whose latest revision is
        // current at confirmedAt; two items or a stale one yield outside_shift and no change.
        if (c.kind in setOf("start", "resume") && action.rows("evidence").isNotEmpty()) {
            val receivedEvent = action.rows("evidence").singleOrNull()
            val latest = receivedEvent?.let { UnifiedShiftTime.latest(root, it.id("id")) }
            if (latest == null || !UnifiedShiftTime.currentAtConfirmation(
                    root,
                    latest,
                    c.confirmedAt,
                )
            ) {
                return UnifiedShiftResult(
                    value,
                    listOf(UnifiedTimeConflict("outside_shift", c.shiftId)),
                )
            }
        }
        // The proposal is looked up before the discarded one expires, and both lookups throw
        // unless exactly one row matches.
        val proposal = c.proposalId?.let { proposalId ->
            root.rows("shiftProposals").single { it.id("id") == proposalId }
        }
        // Discarding an older proposal is only allowed when another is being acted on; the
        // discarded one must still be pending.
        c.discardedProposalId?.let { discardedId ->
            require(c.proposalId != null)
            val discarded = root.rows("shiftProposals").single { it.id("id") == discardedId }
            require(discarded.string("disposition") == "pending")
            discarded.put("disposition", "expired")
        }
        // The chosen proposal must be pending and its evidence must be among the command's
        // evidence. It is marked acted and pointed at the new action.
        if (proposal != null) {
            require(
                proposal.string("disposition") == "pending" &&
                    proposal.getJSONObject("evidence").id("id") in c.evidenceIds,
            )
            proposal.put("disposition", "acted").put("actionId", c.id)
        }
        // The action is added to the root first because apply and finish read it from there.
        root.getJSONArray("shiftActions").put(action)
        // calculate = true makes even a waiting pause or finish try to fix its time now.
        val applyConflicts = apply(root, action, now, calculate = true)
        if (applyConflicts.isEmpty() || c.kind in setOf("pause", "finish")) {
            return finish(value, root, now, applyConflicts)
        }
        return UnifiedShiftResult(value, applyConflicts)
    }

    /**
     * Takes in time evidence, then reconciles every live action. A known id must keep the kind,
     * binding and subject of its latest revision. An identical revision is skipped, a different
     * body at the same revision throws, and an older revision is ignored.
     */
    fun receive(
        value: UnifiedSnapshot,
        evidence: List<JSONObject>,
        now: Long,
        executableWaiting: Set<String> = emptySet(),
    ): UnifiedShiftResult {
        val root = root(value, now)
        // Sorting by observedAt puts earlier observations into timeEvidence first.
        evidence.sortedBy { it.number("observedAt") }.forEach { raw ->
            val item = UnifiedRecordCodec.decode("evidence", raw.toString())
            // A missing eventAt is treated as 0 and passes the check against now.
            require(
                item.number("observedAt") <= now &&
                    (item.optionalNumber("eventAt") ?: 0L) <= now,
            )
            val latest = UnifiedShiftTime.latest(root, item.id("id"))
            if (latest != null) {
                listOf("kind", "bindingId", "subjectId").forEach {
                    require(latest.get(it) == item.get(it))
                }
                val old = root.rows("timeEvidence").singleOrNull {
                    it.id("id") == item.id("id") &&
                        it.number("revision") == item.number("revision")
                }
                if (old != null) {
                    require(StorageJson.same(old, item))
                    return@forEach
                }
                // With latest at revision 3, an item at revision 2 is skipped and one at revision
                // 4 is appended.
                if (item.number("revision") < latest.number("revision")) return@forEach
            }
            root.getJSONArray("timeEvidence").put(item)
        }
        // The decoded result is not used; the grown root is run through the codec before
        // reconciling.
        UnifiedSnapshotCodec.decode(root.toString())
        return finish(value, root, now, reconcileInside(root, now, executableWaiting))
    }

    /**
     * Reruns all live actions without new input; only waiting actions named in executableWaiting
     * may compute a time.
     */
    fun reconcile(
        value: UnifiedSnapshot,
        now: Long,
        executableWaiting: Set<String> = emptySet(),
    ): UnifiedShiftResult {
        val root = root(value, now)
        return finish(value, root, now, reconcileInside(root, now, executableWaiting))
    }

    /**
     * Orders actions by confirmedAt, then id, so reruns handle them in the same order each time.
     * Cancelled and target-deleted actions are skipped. Applied actions are always recomputed,
     * while waiting ones are recomputed only when listed in allowed, because apply returns early
     * for a waiting action without calculate.
     */
    private fun reconcileInside(
        root: JSONObject,
        now: Long,
        allowed: Set<String>,
    ): List<UnifiedTimeConflict> {
        return root.rows("shiftActions")
            .sortedWith(compareBy<JSONObject> { it.number("confirmedAt") }.thenBy { it.id("id") })
            .flatMap { action ->
                if (action.string("state") == "cancelled" || !action.isNull("targetDeletedAt")) {
                    emptyList()
                } else {
                    apply(root, action, now, action.id("id") in allowed)
                }
            }
    }

    /**
     * Only a waiting action can be cancelled; in any other state the snapshot is returned
     * unchanged. Conflicts are not produced, so only the snapshot is returned.
     */
    fun cancel(value: UnifiedSnapshot, actionId: String, now: Long): UnifiedSnapshot {
        val root = root(value, now)
        val action = root.rows("shiftActions").single { it.id("id") == actionId }
        if (action.string("state") != "waiting") return value
        require(now >= action.number("confirmedAt"))
        action.put("state", "cancelled").put("cancelledAt", now)
        return finish(value, root, now).value
    }

    /**
     * Gives a waiting action that has an order chain a fallback time. apply uses that time when no
     * evidence-based candidate and no boundary exist, and the boundary is then marked as a
     * fallback.
     */
    fun fallback(
        value: UnifiedSnapshot,
        actionId: String,
        at: Long,
        now: Long,
        executableWaiting: Set<String>,
    ): UnifiedShiftResult {
        val root = root(value, now)
        val action = root.rows("shiftActions").single { it.id("id") == actionId }
        require(action.string("state") == "waiting" && actionId in executableWaiting)
        require(action.rows("chain").isNotEmpty() && at in 0..now)
        action.put("fallbackAt", at)
        return finish(value, root, now, apply(root, action, now, calculate = true))
    }

    /**
     * Adds evidence to an action that is not cancelled or deleted, guarded by its revision, then
     * reruns apply on it; a waiting action only computes if it is listed in executableWaiting.
     */
    fun link(
        value: UnifiedSnapshot,
        actionId: String,
        expectedRevision: Long,
        evidenceIds: List<String>,
        now: Long,
        executableWaiting: Set<String> = emptySet(),
    ): UnifiedShiftResult {
        val root = root(value, now)
        val action = root.rows("shiftActions").single { it.id("id") == actionId }
        require(
            action.number("revision") == expectedRevision &&
                action.string("state") != "cancelled" &&
                action.isNull("targetDeletedAt"),
        )
        addLinks(root, action, evidenceIds)
        return finish(value, root, now, apply(root, action, now, actionId in executableWaiting))
    }

    /**
     * Merges existing evidence with new ids, each resolved to its latest revision and deduplicated
     * by id, with existing items first. New items must be verified transitions of a kind allowed
     * for the action: online for start and resume, offline for pause and finish, and both for
     * pause_interval.
     */
    private fun addLinks(root: JSONObject, action: JSONObject, ids: List<String>) {
        val old = action.rows("evidence")
        // requireNotNull makes an unknown evidence id throw; repeated ids count once.
        val incoming = ids.distinct().map { requireNotNull(UnifiedShiftTime.latest(root, it)) }
        val allowedKinds = when (action.string("kind")) {
            "pause_interval" -> listOf("presence_online", "presence_offline")
            "start" -> listOf("presence_online")
            "resume" -> listOf("presence_online")
            else -> listOf("presence_offline")
        }
        require(incoming.all { it.string("basis") == "verified_transition" && it.string("kind") in allowedKinds })
        // Stored references are re-resolved, so the action ends up pointing at the newest revision
        // of each item.
        val chosen = (old.map { requireNotNull(UnifiedShiftTime.latest(root, it.id("id"))) } + incoming)
            .distinctBy { it.id("id") }
        // All evidence on one action must share a single binding.
        require(chosen.map { it.id("bindingId") }.distinct().size <= 1)
        // With no evidence, the binding checks are skipped and the action's evidence becomes an
        // empty array.
        if (chosen.isNotEmpty()) {
            val period = UnifiedPeriods(root.getJSONObject("dayBook")).at(action.number("confirmedAt"))
            val currentIncoming = action.rows("chain").firstOrNull()?.let { it.id("orderId") }
            // The expected binding comes from the first chained order's financial context, or else
            // from the day-book period that holds confirmedAt.
            val sourceBinding = if (currentIncoming == null) {
                period?.bindingId
            } else {
                val current = root.rows("orders").single {
                    it.getJSONObject("incoming").id("id") == currentIncoming
                }
                current.getJSONObject("financialContext").id("bindingId")
            }
            require(sourceBinding == chosen.first().id("bindingId"))
            require(
                chosen.all {
                    // Only a start is held to evidence not later than its confirmation; other
                    // kinds pass regardless.
                    it.number("eventAt") <= action.number("confirmedAt") || action.string("kind") != "start"
                },
            )
        }
        action.put("evidence", JSONArray(chosen.map(UnifiedShiftTime::ref)))
    }

    /**
     * Appends the next order to an action's chain. The current last order must already have a
     * verified terminal event. The new acceptance must be a verified acceptance of the new order,
     * on the binding of both orders, and timed between the tail's acceptance (or the action's
     * confirmation) and the tail's terminal event. For example, tail accepted at 100 and terminal
     * at 500 allows 100 to 500.
     */
    fun extendChain(
        value: UnifiedSnapshot,
        actionId: String,
        expectedRevision: Long,
        orderId: String,
        acceptanceId: String,
        now: Long,
        executableWaiting: Set<String> = emptySet(),
    ): UnifiedShiftResult {
        val root = root(value, now)
        val action = root.rows("shiftActions").single { it.id("id") == actionId }
        require(
            action.number("revision") == expectedRevision &&
                action.string("state") != "cancelled" &&
                action.isNull("targetDeletedAt"),
        )
        val chain = action.rows("chain")
        require(chain.isNotEmpty() && chain.none { it.id("orderId") == orderId })
        val tail = root.rows("orders").single {
            it.getJSONObject("incoming").id("id") == chain.last().id("orderId")
        }
        val candidate = root.rows("orders").single {
            it.getJSONObject("incoming").id("id") == orderId
        }
        val acceptance = requireNotNull(UnifiedShiftTime.latest(root, acceptanceId))
        val terminal = requireNotNull(UnifiedShiftTime.orderEvent(root, tail, "verified_terminal"))
        require(
            acceptance.string("basis") == "verified_acceptance" &&
                acceptance.id("subjectId") == orderId &&
                acceptance.id("bindingId") == tail.getJSONObject("financialContext").id("bindingId") &&
                acceptance.id("bindingId") == candidate.getJSONObject("financialContext").id("bindingId") &&
                acceptance.number("eventAt") <= terminal.number("eventAt") &&
                acceptance.number("eventAt") >= (
                    UnifiedShiftTime.orderEvent(root, tail, "verified_acceptance")?.let {
                        it.number("eventAt")
                    } ?: action.number("confirmedAt")
                ) &&
                candidate.optionalId("shiftId") in setOf(null, action.id("shiftId")),
        )
        action.getJSONArray("chain").put(
            JSONObject()
                .put("orderId", orderId)
                .put("acceptedEvidence", UnifiedShiftTime.ref(acceptance))
                .put("terminalEvidence", JSONObject.NULL),
        )
        return finish(value, root, now, apply(root, action, now, actionId in executableWaiting))
    }

    /**
     * Turns one action into a boundary: pause and pause_interval map to pause_start, resume to
     * pause_end, and start and finish keep their names. The time is the locked boundary's time, or
     * else the evidence candidate, or else fallbackAt, or else confirmedAt when nothing is linked.
     * Changes are tried on a copy and written back only without conflicts.
     */
    private fun apply(
        root: JSONObject,
        action: JSONObject,
        now: Long,
        calculate: Boolean,
    ): List<UnifiedTimeConflict> {
        val shift = root.rows("shifts").single { it.id("id") == action.id("shiftId") }
        val provisional = action.string("state") == "waiting"
        val kind = when (action.string("kind")) {
            "pause", "pause_interval" -> "pause_start"
            "resume" -> "pause_end"
            else -> action.string("kind")
        }
        val pauseId = action.optionalId("pauseId")
        val locked = shift.rows("boundaries").singleOrNull {
            it.string("kind") == kind && it.optionalId("pauseId") == pauseId
        }
        val edited = locked?.let { it.string("policy") } == "locked"
        // A manually locked boundary is never overwritten by an action; a pause_interval goes on
        // because its end still needs handling.
        if (edited && action.string("kind") != "pause_interval") return emptyList()
        val candidate = UnifiedShiftTime.candidate(root, action, kind)
        if (provisional && !calculate) return emptyList()
        val newLocation = locked == null
        // fallbackAt is used only when there is no evidence time and no boundary exists yet.
        val fallback = candidate.at == null && locked == null && !action.isNull("fallbackAt")
        // Example: a start with no evidence, no chain and no boundary gets confirmedAt; the same
        // start with unresolved evidence gets null.
        val actual = if (edited) UnifiedShiftTime.time(shift, kind, pauseId)
        else candidate.at ?: if (fallback) {
            action.number("fallbackAt")
        } else if (
            action.rows("chain").isEmpty() && newLocation && action.rows("evidence").isEmpty()
        ) {
            action.number("confirmedAt")
        } else {
            null
        }
        // With no time, an existing boundary that has order candidates is marked provisional with
        // its candidate. A new start, resume or pause_interval reports outside_shift, while a
        // pause or finish just keeps waiting.
        if (actual == null) {
            if (locked != null && candidate.orderIds.isNotEmpty()) {
                locked.put("provisional", true)
                    .put("candidate", candidateJson(candidate, emptyList()))
            }
            return if (newLocation && action.string("kind") !in setOf("pause", "finish")) {
                listOf(UnifiedTimeConflict("outside_shift", shift.id("id")))
            } else {
                emptyList()
            }
        }
        // Try the new time on a copy before touching the stored shift.
        val candidateShift = JSONObject(shift.toString())
        // A new pause start also opens a pause entry with a null end.
        if (newLocation && kind == "pause_start") {
            candidateShift.getJSONArray("pauses").put(
                JSONObject().put("id", pauseId).put("start", actual).put("end", JSONObject.NULL),
            )
        }
        UnifiedShiftTime.setTime(candidateShift, kind, pauseId, actual)

        // A pause_interval also sets its end: a locked end keeps its time, otherwise the end is
        // computed from evidence. With no end time, the existing end is marked provisional and
        // outside_shift is returned before the shift changes.
        val existingEnd = if (action.string("kind") == "pause_interval") {
            shift.rows("boundaries").singleOrNull {
                it.string("kind") == "pause_end" && it.optionalId("pauseId") == pauseId
            }
        } else {
            null
        }
        val endLocked = existingEnd?.let { it.string("policy") } == "locked"
        val endCandidate = if (action.string("kind") == "pause_interval") {
            if (endLocked) {
                UnifiedTimeCandidate(UnifiedShiftTime.time(shift, "pause_end", pauseId))
            } else {
                UnifiedShiftTime.candidate(root, action, "pause_end")
            }
        } else {
            null
        }
        if (endCandidate != null) {
            val endAt = endCandidate.at ?: run {
                existingEnd?.put("provisional", true)
                return listOf(UnifiedTimeConflict("outside_shift", shift.id("id")))
            }
            UnifiedShiftTime.setTime(candidateShift, "pause_end", pauseId, endAt)
        }

        // A finish also closes one pause: the open pause when the finish boundary is new, or the
        // pause whose end this same action set on an earlier run. If several qualify, singleOrNull
        // closes none.
        val repeatedFinish = if (kind == "finish") {
            candidateShift.rows("pauses").singleOrNull { pause ->
                (newLocation && pause.isNull("end")) ||
                    candidateShift.rows("boundaries").any {
                        it.string("kind") == "pause_end" &&
                            it.optionalId("pauseId") == pause.id("id") &&
                            it.optionalId("actionId") == action.id("id")
                    }
            }
        } else {
            null
        }
        repeatedFinish?.put("end", actual)

        // Checks the trial shift; a pause_interval that crosses an order adds a pause_overlap
        // conflict.
        val conflicts = UnifiedShiftTime.conflicts(root, candidateShift, now).toMutableList()
        if (action.string("kind") == "pause_interval") {
            requireNotNull(pauseId)
            if (UnifiedShiftWork.pauseCrossesOrder(root, candidateShift, pauseId, now)) {
                conflicts += UnifiedTimeConflict("pause_overlap", shift.id("id"), pauseId)
            }
        }
        // Nothing is written to the shift; a non-locked existing boundary keeps the rejected
        // candidate and its conflicts, marked provisional.
        if (conflicts.isNotEmpty()) {
            if (locked != null && !edited && candidate.at != null) {
                locked.put("provisional", true).put("candidate", candidateJson(candidate, conflicts))
            }
            if (existingEnd != null && !endLocked && endCandidate != null) {
                existingEnd.put("provisional", true)
                    .put("candidate", candidateJson(endCandidate, conflicts))
            }
            return conflicts
        }

        // A locked boundary is kept as it is; otherwise a new one records this action, the
        // candidate when it has a time, and the fallback flag.
        val boundary = if (edited) {
            requireNotNull(locked)
        } else {
            UnifiedShiftTime.boundary(
                kind,
                pauseId,
                action.id("id"),
                candidate.takeIf { it.at != null },
                fallback,
            )
        }
        // A time without evidence stays provisional when the day-book period at confirmation came
        // from the API.
        if (!edited && candidate.at == null) {
            val period = UnifiedPeriods(root.getJSONObject("dayBook"))
                .at(action.number("confirmedAt"))
            if (period?.source == "api") boundary.put("provisional", true)
        }
        // Replacing by kind and pauseId keeps at most one boundary per pair.
        val replacements = candidateShift.rows("boundaries").filterNot {
            it.string("kind") == kind && it.optionalId("pauseId") == pauseId
        }.toMutableList().apply { add(boundary) }
        if (endCandidate != null) {
            replacements.removeAll {
                it.string("kind") == "pause_end" && it.optionalId("pauseId") == pauseId
            }
            val endBoundary = if (endLocked) {
                requireNotNull(existingEnd)
            } else {
                UnifiedShiftTime.boundary("pause_end", pauseId, action.id("id"), endCandidate)
            }
            replacements += endBoundary
        }
        // The pause closed by the finish gets an end boundary owned by this action, with the same
        // provisional flag as the finish.
        if (repeatedFinish != null) {
            replacements.removeAll {
                it.string("kind") == "pause_end" && it.optionalId("pauseId") == repeatedFinish.id("id")
            }
            val pauseBoundary = UnifiedShiftTime.boundary(
                "pause_end",
                repeatedFinish.id("id"),
                action.id("id"),
                candidate.takeIf { it.at != null },
                fallback,
            ).put("provisional", boundary.flag("provisional"))
            replacements += pauseBoundary
        }
        candidateShift.put("boundaries", JSONArray(replacements))
        // Only the four time fields are copied back; finish then bumps timeRevision because they
        // differ.
        listOf("startedAt", "endedAt", "pauses", "boundaries").forEach {
            shift.put(it, candidateShift.get(it))
        }
        // A waiting action becomes applied only once its time is written.
        if (provisional) action.put("state", "applied").put("appliedAt", now)
        return emptyList()
    }

    /**
     * Records a candidate's time, evidence, orders and the conflicts that blocked it, for storing
     * on a provisional boundary.
     */
    private fun candidateJson(candidate: UnifiedTimeCandidate, conflicts: List<UnifiedTimeConflict>): JSONObject =
        JSONObject()
            .put("at", candidate.at ?: JSONObject.NULL)
            .put("evidence", JSONArray(candidate.evidence))
            .put("orderIds", JSONArray(candidate.orderIds))
            .put("conflicts", JSONArray(conflicts.map { it.json() }))

    /**
     * Single-edit form of editBoundaries that lets no waiting action compute.
     */
    fun editBoundary(
        value: UnifiedSnapshot,
        shiftId: String,
        expectedRevision: Long,
        kind: String,
        pauseId: String?,
        at: Long,
        now: Long,
    ): UnifiedShiftResult = editBoundaries(
        value,
        shiftId,
        expectedRevision,
        listOf(UnifiedBoundaryEdit(kind, pauseId, at)),
        now,
        emptySet(),
    )

    /**
     * Sets boundary times by hand under a timeRevision check; times must be within 0..now and each
     * kind and pause may appear once. Edited boundaries become manual_edit: locked, or provisional
     * with last_order_api when their action had a fallback time. On conflict the original value is
     * returned; otherwise all actions are reconciled.
     */
    fun editBoundaries(
        value: UnifiedSnapshot,
        shiftId: String,
        expectedRevision: Long,
        edits: List<UnifiedBoundaryEdit>,
        now: Long,
        executableWaiting: Set<String> = emptySet(),
    ): UnifiedShiftResult {
        val root = root(value, now)
        val shift = root.rows("shifts").single { it.id("id") == shiftId }
        require(shift.number("timeRevision") == expectedRevision && edits.isNotEmpty())
        edits.forEach { require(it.at in 0..now) }
        require(
            edits.map { it.kind to it.pauseId }.distinct().size == edits.size,
        )
        edits.forEach { edit ->
            val metadata = UnifiedShiftTime.metadata(shift, edit.kind, edit.pauseId)
            // A hand-set pause end is detached from its finish action, so later finish edits stop
            // copying onto it and apply no longer treats it as closed by that finish.
            if (edit.kind == "pause_end") {
                root.rows("shiftActions").forEach { audit ->
                    if (
                        audit.id("id") == metadata.optionalId("actionId") &&
                        audit.string("kind") == "finish"
                    ) {
                        metadata.put("actionId", JSONObject.NULL)
                    }
                }
            }
            UnifiedShiftTime.setTime(shift, edit.kind, edit.pauseId, edit.at)
            // Checked after detaching, so a pause end taken from a finish counts as locked.
            val fallback = root.rows("shiftActions").any {
                it.id("id") == metadata.optionalId("actionId") && !it.isNull("fallbackAt")
            }
            metadata.put("origin", "manual_edit")
                .put("policy", if (fallback) "last_order_api" else "locked")
                .put("appliedEvidence", JSONArray()).put("provisional", fallback)
                .put("candidate", JSONObject.NULL)
            // A finish edit copies its new metadata onto the pause ends that the same finish
            // action closed; their times are not moved here.
            if (edit.kind == "finish") {
                shift.rows("boundaries").filter {
                    it.string("kind") == "pause_end" &&
                        it.optionalId("actionId") == metadata.optionalId("actionId") &&
                        !metadata.isNull("actionId")
                }.forEach { pause ->
                    listOf("origin", "policy", "appliedEvidence", "provisional", "candidate")
                        .forEach { pause.put(it, metadata.get(it)) }
                }
            }
        }
        // The edits were made in place; returning value on conflict drops them.
        val conflicts = UnifiedShiftTime.conflicts(root, shift, now)
        if (conflicts.isNotEmpty()) return UnifiedShiftResult(value, conflicts)
        return finish(
            value,
            root,
            now,
            reconcileInside(root, now, executableWaiting),
        )
    }

    /**
     * Edits a closed shift from a full Shift model, where pauseIds[i] names updated.pauses[i].
     * Only times, odometers, pauses, closing prices and maintenance cost may differ from the
     * stored shift. Missing pauses are deleted, changed times are marked as manual edits, and a
     * pause closed by the finish follows a moved finish. The result is then reconciled and
     * odometers are set.
     */
    fun editWork(
        value: UnifiedSnapshot,
        updated: Shift,
        pauseIds: List<String>,
        now: Long,
        executableWaiting: Set<String>,
    ): UnifiedShiftResult {
        val root = root(value, now)
        val shift = root.rows("shifts").single { it.id("id") == updated.id }
        val old = UnifiedRecordCodec.shift(shift)
        if (old.endedAt == null) {
            return editActiveStart(value, root, shift, old, updated, pauseIds, now)
        }

        val finishEnd = updated.endedAt
        require(finishEnd != null)
        require(
            pauseIds.size == updated.pauses.size &&
                pauseIds.distinct().size == pauseIds.size,
        )
        // Resetting the editable fields to their old values must reproduce old exactly, so any
        // other changed field throws.
        val editable = listOf(
            updated.copy(
                startedAt = old.startedAt,
                endedAt = old.endedAt,
                startOdometer = old.startOdometer,
                endOdometer = old.endOdometer,
                pauses = old.pauses,
                closingEnergyPrices = old.closingEnergyPrices,
                maintenanceCostSnapshot = old.maintenanceCostSnapshot,
            ),
        )
        require(editable == listOf(old))

        val oldShift = JSONObject(shift.toString())
        val oldPauseIds = shift.rows("pauses").map { it.id("id") }.toSet()
        // Pauses whose ids are not passed are deleted along with their boundaries.
        val deletedPauseIds = oldPauseIds - pauseIds.toSet()
        val boundaries = shift.rows("boundaries").filterNot {
            it.optionalId("pauseId")?.let(deletedPauseIds::contains) == true
        }.toMutableList()

        // Does nothing when the time is unchanged; otherwise it finds or creates the boundary in
        // the local list and marks it as a manual edit in the same way as editBoundaries.
        fun editBoundary(kind: String, pauseId: String?, newAt: Long, oldAt: Long?) {
            if (oldAt == newAt) return
            val boundary = boundaries.singleOrNull {
                it.string("kind") == kind && it.optionalId("pauseId") == pauseId
            } ?: UnifiedShiftTime.boundary(kind, pauseId, null, null).also(boundaries::add)
            if (kind == "pause_end") {
                root.rows("shiftActions").forEach { action ->
                    if (
                        action.id("id") == boundary.optionalId("actionId") &&
                        action.string("kind") == "finish"
                    ) {
                        boundary.put("actionId", JSONObject.NULL)
                    }
                }
            }
            val fallback = root.rows("shiftActions").any {
                it.id("id") == boundary.optionalId("actionId") && !it.isNull("fallbackAt")
            }
            boundary.put("origin", "manual_edit")
                .put("policy", if (fallback) "last_order_api" else "locked")
                .put("appliedEvidence", JSONArray())
                .put("provisional", fallback)
                .put("candidate", JSONObject.NULL)
        }

        editBoundary("start", null, updated.startedAt, old.startedAt)
        editBoundary("finish", null, finishEnd, old.endedAt)
        shift.put("startedAt", updated.startedAt).put("endedAt", finishEnd)
        // Pauses whose end was set by the same action as the finish; single throws unless the
        // shift has exactly one finish boundary.
        val appliedFinishEnds = oldShift.rows("boundaries").filter {
            it.string("kind") == "pause_end" && !it.isNull("actionId") &&
                it.optionalId("actionId") == (oldShift.rows("boundaries").single { finish -> finish.string("kind") == "finish" }).optionalId("actionId",
                )
        }.map { it.id("pauseId") }.toSet()
        val currentPauses = updated.pauses.zip(pauseIds).map { (pause, pauseId) ->
            val oldEnd = oldShift.rows("pauses").singleOrNull {
                it.id("id") == pauseId
            }?.let { it.optionalNumber("end") }
            // Example: the finish moves from 900 to 950 and the pause end is left at 900, so the
            // pause now ends at 950 and keeps the finish's metadata.
            val finishEdited = appliedFinishEnds.contains(pauseId) &&
                old.endedAt != finishEnd && pause.end == oldEnd
            val effectiveEnd = if (finishEdited) finishEnd else pause.end
            editBoundary(
                "pause_start",
                pauseId,
                pause.start,
                oldShift.rows("pauses").singleOrNull { it.id("id") == pauseId }
                    ?.let { it.number("start") },
            )
            if (finishEdited) {
                val pauseEnd = boundaries.single {
                    it.string("kind") == "pause_end" && it.optionalId("pauseId") == pauseId
                }
                val finish = boundaries.single { it.string("kind") == "finish" }
                listOf("origin", "policy", "appliedEvidence", "provisional", "candidate")
                    .forEach { pauseEnd.put(it, finish.get(it)) }
            } else {
                editBoundary(
                    "pause_end",
                    pauseId,
                    requireNotNull(effectiveEnd),
                    oldShift.rows("pauses").singleOrNull { it.id("id") == pauseId }
                        ?.let { it.optionalNumber("end") },
                )
            }
            JSONObject().put("id", pauseId).put("start", pause.start).put("end", effectiveEnd)
        }
        shift.put("pauses", JSONArray(currentPauses))
        shift.put("boundaries", JSONArray(boundaries))

        // Actions on deleted pauses are marked target-deleted, their pending proposals expire, and
        // stored conflicts naming them are dropped on every shift.
        root.rows("shiftActions").filter {
            it.optionalId("pauseId") in deletedPauseIds
        }.forEach { it.put("targetDeletedAt", now) }
        root.rows("shiftProposals").filter {
            it.optionalId("pauseId") in deletedPauseIds &&
                it.string("disposition") == "pending"
        }.forEach { it.put("disposition", "expired") }
        root.rows("shifts").flatMap { it.rows("boundaries") }.filterNot { it.isNull("candidate") }
            .forEach { boundary ->
                val candidate = boundary.getJSONObject("candidate")
                val retained = candidate.rows("conflicts").filter {
                    it.optionalId("pauseId") !in deletedPauseIds
                }
                candidate.put("conflicts", JSONArray(retained))
            }

        val conflicts = UnifiedShiftTime.conflicts(root, shift, now)
        if (conflicts.isNotEmpty()) return UnifiedShiftResult(value, conflicts)
        // Closing prices are taken from the encoded update only after the time checks pass.
        shift.put(
            "closingEnergyPrices",
            JSONObject(ProductCodec.encodeShift(updated)).get("closingEnergyPrices"),
        )
        val timed = finish(
            value,
            root,
            now,
            reconcileInside(root, now, executableWaiting),
        )
        // setOdometers checks timeRevision, so it gets the revision finish just produced;
        // unchanged odometers return the snapshot as is.
        val timedShift = timed.value.toJson().rows("shifts")
            .single { it.id("id") == updated.id }
        return timed.copy(
            value = setOdometers(
                timed.value,
                updated.id,
                timedShift.number("timeRevision"),
                updated.startOdometer,
                updated.endOdometer,
                now,
            ),
        )
    }

    /**
     * For an open shift only the start time and start odometer may change, and only when an
     * explicit start exists. Pause ids must match the stored ones in order, and no live waiting
     * action may exist. A pause boundary still holding a candidate yields one conflict per pause
     * instead.
     */
    private fun editActiveStart(
        value: UnifiedSnapshot,
        root: JSONObject,
        shift: JSONObject,
        old: Shift,
        updated: Shift,
        pauseIds: List<String>,
        now: Long,
    ): UnifiedShiftResult {
        require(UnifiedExplicitStart.at(root) != null)
        require(
            updated.copy(
                startedAt = old.startedAt,
                startOdometer = old.startOdometer,
            ) == old,
        )
        require(pauseIds == shift.rows("pauses").map { it.id("id") })
        require(
            root.rows("shiftActions").none {
                it.id("shiftId") == old.id &&
                    it.string("state") == "waiting" &&
                    it.isNull("targetDeletedAt")
            },
        ) { "Сначала завершите или отмените ожидающее действие смены" }
        shift.rows("boundaries").filter {
            it.string("kind").startsWith("pause_") && !it.isNull("candidate")
        }.takeIf { it.isNotEmpty() }?.let { waitingPauses ->
            return UnifiedShiftResult(
                value,
                waitingPauses.map {
                    UnifiedTimeConflict("outside_shift", old.id, it.optionalId("pauseId"))
                },
            )
        }
        if (updated.startedAt != old.startedAt) {
            shift.put("startedAt", updated.startedAt)
            // A changed start becomes a locked manual edit, so later applies keep it.
            UnifiedShiftTime.metadata(shift, "start", null)
                .put("origin", "manual_edit")
                .put("policy", "locked")
                .put("appliedEvidence", JSONArray())
                .put("provisional", false)
                .put("candidate", JSONObject.NULL)
        }
        val conflicts = UnifiedShiftTime.conflicts(root, shift, now)
        if (conflicts.isNotEmpty()) return UnifiedShiftResult(value, conflicts)
        // No reconcile here, unlike the closed-shift path; the end odometer is passed as null.
        val timed = finish(value, root, now)
        val timedShift = timed.value.toJson().rows("shifts",
        ).single { it.id("id") == old.id }
        return timed.copy(
            value = setOdometers(
                timed.value,
                old.id,
                timedShift.number("timeRevision"),
                updated.startOdometer,
                null,
                now,
            ),
        )
    }

    /**
     * Removes a closed shift under its timeRevision check. Its actions are marked target-deleted,
     * its pending proposals expire, and outside entries accepted into it are dropped unless their
     * source is yandex_fleet. Remaining shifts are reconciled and their stored conflicts pruned to
     * surviving shifts.
     */
    fun deleteClosed(
        value: UnifiedSnapshot,
        shiftId: String,
        expectedRevision: Long,
        now: Long,
    ): UnifiedSnapshot {
        val root = root(value, now)
        val shift = root.rows("shifts").single { it.id("id") == shiftId }
        require(shift.number("timeRevision") == expectedRevision && !shift.isNull("endedAt"))
        root.put("shifts", JSONArray(root.rows("shifts").filter { it.id("id") != shiftId }))
        root.rows("shiftActions").filter { it.id("shiftId") == shiftId }.forEach {
            it.put("targetDeletedAt", now)
        }
        root.rows("shiftProposals")
            .filter { it.optionalId("shiftId") == shiftId && it.string("disposition") == "pending" }
            .forEach { it.put("disposition", "expired") }
        root.put("outside", JSONArray(root.rows("outside").filter {
            it.optionalId("acceptedShiftId") != shiftId || it.getJSONObject("incoming").string("source") == "yandex_fleet"
        }))
        // The conflicts are discarded; only the root changes are kept.
        reconcileInside(root, now, emptySet())
        val retained = root.rows("shifts").map { it.id("id") }.toSet()
        root.rows("shifts").flatMap { it.rows("boundaries") }.filterNot { it.isNull("candidate") }
            .forEach { boundary ->
                val candidate = boundary.getJSONObject("candidate")
                candidate.put(
                    "conflicts",
                    JSONArray(candidate.rows("conflicts").filter { it.id("shiftId") in retained }),
                )
            }
        return finish(value, root, now).value
    }

    /**
     * Sets both odometers on a shift under its timeRevision check. Readings must be within
     * 0..9,999,999, the end may not be below the start (start 1000 and end 900 throws), and an end
     * is only allowed once the shift is closed.
     */
    fun setOdometers(
        value: UnifiedSnapshot,
        shiftId: String,
        expectedRevision: Long,
        start: Long?,
        end: Long?,
        now: Long,
    ): UnifiedSnapshot {
        val root = root(value, now)
        val shift = root.rows("shifts").single { it.id("id") == shiftId }
        require(shift.number("timeRevision") == expectedRevision)
        listOfNotNull(start, end).forEach { require(it in 0L..9_999_999L) }
        require(start == null || end == null || end >= start)
        require(end == null || !shift.isNull("endedAt"))
        // Equal readings return the snapshot untouched, with no revision bump.
        if (shift.optionalNumber("startOdometer") == start && shift.optionalNumber("endOdometer") == end) return value
        // The revision is bumped here because finish only bumps timeRevision for time fields.
        shift.put("startOdometer", start ?: JSONObject.NULL)
            .put("endOdometer", end ?: JSONObject.NULL)
            .put("timeRevision", expectedRevision + 1L)
        val dayBook = root.getJSONObject("dayBook")
        // Mileage rows for this shift are dropped and the day book's revision is bumped.
        if (dayBook.rows("mileage").any { it.id("shiftId") == shiftId }) {
            dayBook.put(
                "mileage",
                JSONArray(dayBook.rows("mileage").filter { it.id("shiftId") != shiftId }),
            ).put("revision", dayBook.number("revision") + 1L)
        }
        return finish(value, root, now).value
    }
}
