/*
 * Works out the shift-time interactions for a UnifiedSnapshot by reading its JSON form: which
 * pending proposal to offer, when its reminder is due or expires, whether a waiting shift action
 * may fall back, and how to build a UnifiedShiftCommand for a confirmation. Every method starts
 * from value.toJson(), and evidence is resolved through UnifiedShiftTime.latest. Only dismiss
 * produces a new snapshot, re-encoding the edited JSON through UnifiedSnapshotCodec. The 120_000
 * ms observation window and the 10_000 ms event delay used by fresh and pending match the values
 * that reminderExpires and reminderDue add.
 */
package ru.dalvitra.driverassistant.product

import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

internal object UnifiedInteraction {
    /**
     * Throws if no shift has this id or if several do, because single demands exactly one match.
     */
    fun revision(value: UnifiedSnapshot, shift: String): Long = value.toJson().rows("shifts").single { it.id("id") == shift }.number("timeRevision")
    /**
     * Returns null for a null snapshot, when nothing matches, and also when several waiting
     * actions match, because singleOrNull gives null for more than one.
     */
    fun waiting(value: UnifiedSnapshot?, shift: String?): JSONObject? = value?.toJson()?.let { root ->
        root.rows("shiftActions").singleOrNull { it.id("shiftId") == shift && it.string("state") == "waiting" && it.isNull("targetDeletedAt") }
    }

    /**
     * Returns false for an unknown or non-waiting action, an empty chain, or a candidate that
     * already has a time; otherwise it checks whether any candidate order is still in progress.
     */
    fun canFallback(value: UnifiedSnapshot, actionId: String, now: Long): Boolean {
        val root = value.toJson()
        val action = root.rows("shiftActions").singleOrNull { it.id("id") == actionId } ?: return false
        if (action.string("state") != "waiting" || action.rows("chain").isEmpty()) {
            return false
        }
        // Any kind other than "finish" is treated as "pause_start".
        val kind = if (action.string("kind") == "finish") "finish" else "pause_start"
        val candidate = UnifiedShiftTime.candidate(root, action, kind)
        if (candidate.at != null) {
            return false
        }
        // Only orders whose incoming id is among candidate.orderIds count, so an empty orderIds
        // list makes unresolved false and allows the fallback.
        val unresolved = root.rows("orders")
            .filter { candidate.orderIds.contains(it.getJSONObject("incoming").id("id")) }
            .any { it.getJSONObject("incoming").string("status") == "in_progress" }
        if (!unresolved) {
            return true
        }
        // An order still in progress only allows the fallback when the manual period's source was disconnected
        val period = UnifiedPeriods(root.getJSONObject("dayBook")).at(now) ?: return false
        if (period.source != "manual") {
            return false
        }
        val startEvidence = root.getJSONObject("dayBook").rows("sourcePeriods")
            .single { it.id("id") == period.id }
            .let { row -> row.takeUnless { it.isNull("startEvidence") }?.getJSONObject("startEvidence") }
            ?: return false
        val latest = UnifiedShiftTime.latest(root, startEvidence.id("id")) ?: return false
        // Reaching this point means some candidate order matched, so orderIds is not empty here;
        // the binding comes from its first entry.
        val binding = root.rows("orders")
            .single { it.getJSONObject("incoming").id("id") == candidate.orderIds.first() }
            .getJSONObject("financialContext")
            .id("bindingId")
        return latest.string("basis") == "confirmed_membership" &&
            latest.string("kind") == "source_disconnected" &&
            latest.id("bindingId") == binding
    }

    @Throws(JSONException::class)
    fun reminderExpires(value: UnifiedSnapshot, proposal: JSONObject): Long {
        val root = value.toJson()
        val evidence = proposal.getJSONObject("evidence")
        // requireNotNull throws IllegalArgumentException when the evidence has no latest event.
        val latest = requireNotNull(UnifiedShiftTime.latest(root, evidence.id("id")))
        // The expiry matches the freshness window: observedAt 1_000_000 gives 1_120_000.
        return latest.number("observedAt") + 120_000
    }

    @Throws(JSONException::class)
    fun reminderDue(value: UnifiedSnapshot, proposal: JSONObject): Long {
        val root = value.toJson()
        val evidence = proposal.getJSONObject("evidence")
        val latest = requireNotNull(UnifiedShiftTime.latest(root, evidence.id("id")))
        // The due time matches the 10_000 ms delay that pending enforces unless includeEarly is
        // set.
        return latest.number("eventAt") + 10_000
    }

    private fun fresh(event: JSONObject, now: Long): Boolean {
        val age = now - event.number("observedAt")
        // An event observed after now gives a negative age and is not fresh; with now 1_000_000,
        // observedAt 880_000 is fresh and 879_999 is not.
        return age in 0..120_000
    }

    /**
     * Yields a proposal only when exactly one passes every check; two qualifying proposals give
     * null.
     */
    fun pending(value: UnifiedSnapshot?, now: Long, includeEarly: Boolean = false): JSONObject? = value?.toJson()?.let { root ->
        val active = root.rows("shifts").singleOrNull { it.isNull("endedAt") }
        root.rows("shiftProposals").filter { proposal ->
            if (proposal.string("disposition") != "pending") {
                return@filter false
            }
            val event = UnifiedShiftTime.latest(root, proposal.getJSONObject("evidence").id("id"))
                ?: return@filter false
            // A "stop" proposal needs presence_offline evidence and any other kind needs
            // presence_online; the event must also be fresh, current, and past its delay.
            event.string("basis") == "verified_transition" &&
                event.optionalNumber("eventAt") != null &&
                event.string("kind") == (if (proposal.string("kind") == "stop") "presence_offline" else "presence_online") &&
                fresh(event, now) &&
                (includeEarly || now - event.number("eventAt") >= 10_000) &&
                UnifiedShiftTime.currentAtConfirmation(root, event, now) &&
                waiting(value, active?.id("id")) == null &&
                when (proposal.string("kind")) {
                    "start" -> active == null
                    "resume" -> {
                        // A resume needs the proposal's shift to be the active one and to have an
                        // open pause.
                        active != null &&
                            active.id("id") == proposal.optionalId("shiftId") &&
                            active.rows("pauses").any { it.isNull("end") }
                    }
                    else -> {
                        // A stop needs the active shift to have no open pause.
                        active != null &&
                            active.id("id") == proposal.optionalId("shiftId") &&
                            active.rows("pauses").all { !it.isNull("end") }
                    }
                }
        }.singleOrNull()
    }

    /**
     * Only a pending proposal becomes dismissed, and any other disposition is kept. Throws if the
     * id is not exactly one proposal.
     */
    fun dismiss(value: UnifiedSnapshot, id: String): UnifiedSnapshot {
        val root = value.toJson()
        val proposal = root.rows("shiftProposals").single { it.id("id") == id }
        if (proposal.string("disposition") == "pending") {
            proposal.put("disposition", "dismissed")
        }
        return UnifiedSnapshotCodec.decode(root.toString())
    }

    fun command(
        value: UnifiedSnapshot,
        kind: String,
        shiftId: String,
        now: Long,
        odometer: Long? = null,
        observedOrderIds: List<String>? = null,
    ): UnifiedShiftCommand {
        val root = value.toJson()
        val shift = root.rows("shifts").singleOrNull { it.id("id") == shiftId }
        // A pause gets a new id and a resume reuses the id of the open pause; a resume for an
        // unknown shift throws through shift!!.
        val pauseId = if (kind == "pause") UUID.randomUUID().toString() else
            if (kind == "resume") shift!!.rows("pauses").single { it.isNull("end") }.id("id") else null
        // Pause and finish match "stop" proposals, and a start proposal matches whatever its
        // shiftId is.
        var proposal = root.rows("shiftProposals").filter {
            it.string("disposition") == "pending" &&
                it.string("kind") == (if (kind in listOf("finish", "pause")) "stop" else kind) &&
                (it.optionalId("shiftId") == shiftId || kind == "start")
        }.singleOrNull()
        if (proposal != null) {
            val evidence = UnifiedShiftTime.latest(root, proposal.getJSONObject("evidence").id("id"))
            // Missing, unverified, stale or outdated evidence drops the proposal, but the command
            // is still built without evidence.
            if (
                evidence == null ||
                evidence.string("basis") != "verified_transition" ||
                !fresh(evidence, now) ||
                !UnifiedShiftTime.currentAtConfirmation(root, evidence, now)
            ) {
                proposal = null
            }
        }
        val period = UnifiedPeriods(root.getJSONObject("dayBook")).at(now)
        val binding = period?.bindingId
        val explicitStart = UnifiedExplicitStart.at(root)
        // Only pause and finish look for a current order.
        var orders = if (kind in listOf("pause", "finish")) {
            root.rows("orders").filter { order ->
                val incoming = order.getJSONObject("incoming")
                if (explicitStart != null && !UnifiedExplicitStart.visibleOrder(OrderCodec.decode(incoming.toString()), explicitStart)) {
                    return@filter false
                }
                // Ids the caller observed take precedence over the stored in_progress status.
                val active = if (observedOrderIds != null) {
                    observedOrderIds.contains(incoming.id("id"))
                } else {
                    incoming.string("status") == "in_progress"
                }
                when {
                    !active -> false
                    order.optionalId("shiftId") == shiftId -> true
                    // An order without a shift counts when its binding equals the current period's
                    // binding and it was received no later than now; a missing receivedAt counts
                    // as now.
                    order.isNull("shiftId") && binding != null -> {
                        order.optJSONObject("financialContext")?.optionalId("bindingId") == binding &&
                            (incoming.optionalNumber("receivedAt") ?: now) <= now
                    }
                    else -> false
                }
            }
        } else {
            emptyList()
        }
        // The computed order set must equal the caller's observed set exactly, otherwise the data
        // is treated as out of date.
        if (
            observedOrderIds != null &&
            orders.map { it.getJSONObject("incoming").id("id") }.toSet() !=
            observedOrderIds.toSet()
        ) {
            throw IllegalArgumentException(
                "Не удалось определить текущий заказ. Обновите данные парка",
            )
        }
        var pendingProposalId: String? = null
        if (kind in listOf("pause", "finish") && proposal != null) {
            val point = UnifiedShiftTime.latest(root, proposal.getJSONObject("evidence").id("id"))!!.number("eventAt")
            // Orders that reached a verified terminal event before the evidence event are dropped;
            // orders with no such event are kept through Long.MAX_VALUE.
            orders = orders.filter { order ->
                (UnifiedShiftTime.orderEvent(root, order, "verified_terminal")?.optionalNumber("eventAt")
                    ?: Long.MAX_VALUE) >= point
            }
        }
        if (orders.isEmpty() && kind in listOf("pause", "finish") && proposal != null) {
            // Fall back to the shift's orders that were verifiably finished between the evidence and now
            val point = UnifiedShiftTime.latest(root, proposal.getJSONObject("evidence").id("id"))!!.number("eventAt")
            val candidates = root.rows("orders")
                .filter { it.optionalId("shiftId") == shiftId }
                .mapNotNull { order -> UnifiedShiftTime.orderEvent(root, order, "verified_terminal")?.optionalNumber("eventAt")?.let { order to it } }
            // With evidence at 100 and now at 200, terminals at 150 and 180 keep the order at 180;
            // two orders both at 180 are kept and then fail the size check below.
            val window = candidates.filter { point <= it.second && it.second <= now }
            val latest = window.maxOfOrNull { it.second }
            if (latest != null) {
                orders = candidates.filter { it.second == latest }.map { it.first }
            } else if (observedOrderIds != null && candidates.any { it.second > now }) {
                pendingProposalId = proposal.id("id")
                proposal = null
            }
        }
        // More than one order, or an order from another shift, throws.
        if (orders.size > 1 || orders.any { it.optionalId("shiftId") != shiftId }) {
            throw IllegalArgumentException(
                "Не удалось определить текущий заказ. Обновите данные парка",
            )
        }
        // expectedTimeRevision is null when no shift has shiftId, for example on a start.
        return UnifiedShiftCommand(
            id = UUID.randomUUID().toString(),
            kind = kind,
            shiftId = shiftId,
            confirmedAt = now,
            pauseId = pauseId,
            evidenceIds = proposal?.let { listOf(it.getJSONObject("evidence").id("id")) }.orEmpty(),
            currentOrderId = orders.singleOrNull()?.getJSONObject("incoming")?.id("id"),
            proposalId = proposal?.id("id"),
            expectedTimeRevision = shift?.number("timeRevision"),
            odometer = odometer,
            discardedProposalId = pendingProposalId,
        )
    }
}
