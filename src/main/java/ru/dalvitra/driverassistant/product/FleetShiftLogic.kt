/*
 * Decides from driver presence samples whether to propose starting, stopping or resuming a fleet
 * shift. observe folds each fresh sample that arrives in order into an immutable FleetShiftState.
 * It tracks the stable online or stopped line and creates a proposal only when that line changes.
 * available then checks the stored proposal against freshness, expiry, reminder time and the
 * current open shift. confirmed rebuilds a proposal by replaying samples that arrive with a
 * confirmation id, and all times are millisecond timestamps compared with now, allowing SKEW_MS of
 * clock drift.
 */
package ru.dalvitra.driverassistant.product

import java.util.UUID

internal object FleetShiftLogic {
    private const val DELAY_MS = 10_000L
    const val FRESH_MS = 2L * 60_000
    private const val SKEW_MS = 60_000L
    // Maps a driver status to whether the shift should be running
    private fun line(status: String) = when (status) {
        "free", "in_order_free" -> "online"
        "offline", "busy", "in_order_busy" -> "stopped"
        else -> null
    }
    /**
     * For example, with changedAt 0 and no stored times, the proposal is withheld before 10_000
     * unless includeEarly is set, and it is dropped after 120_000.
     */
    fun available(
        state: FleetShiftState,
        shift: FleetOpenShift?,
        now: Long,
        includeEarly: Boolean = false,
    ): FleetShiftProposal? {
        val p = state.presence ?: return null
        if (state.consumed || now + SKEW_MS < p.observedAt || now - p.observedAt > FRESH_MS) return null
        if (now > (state.expiresAt ?: (p.changedAt + FRESH_MS))) return null
        if (!includeEarly && now < (state.reminderAt ?: p.changedAt + DELAY_MS)) return null
        // A null proposal, or one of an unknown kind, counts as not valid.
        val valid = state.proposal?.let {
            when (it.kind) {
                "start" -> shift == null && line(p.status) == "online"
                "stop", "stop_order" -> shift != null && shift.id == it.shiftId && !shift.paused &&
                    !shift.standalone && line(p.status) == "stopped"
                "resume" -> shift != null && shift.id == it.shiftId && shift.paused &&
                    !shift.standalone && line(p.status) == "online"
                else -> false
            }
        } == true
        // Stop kinds are relabelled from the latest status, so a driver who is in_order_busy gets
        // stop_order.
        return state.proposal?.takeIf { valid }
            ?.let { if (it.kind == "stop" || it.kind == "stop_order") it.copy(kind = if (p.status == "in_order_busy") "stop_order" else "stop") else it }
    }
    /**
     * Each early return that clears proposal keeps the other fields, so an invalid sample
     * withdraws an offer without resetting the tracking.
     */
    fun observe(old: FleetShiftState, p: FleetPresence, shift: FleetOpenShift?, now: Long): FleetShiftState {
        if (now + SKEW_MS < p.observedAt || now - p.observedAt > FRESH_MS)
            return old.copy(proposal = null)
        if (p.changedAt <= 0 || p.observedAt <= 0 ||
            p.changedAt > p.observedAt + SKEW_MS)
            return old.copy(proposal = null)
        // A sample older than the stored one arrived out of order and is ignored entirely.
        if (old.presence != null && (p.observedAt < old.presence.observedAt ||
                p.changedAt < old.presence.changedAt)) return old
        // Two statuses with the same change time conflict, so the offer is withdrawn.
        if (old.presence != null && old.presence.changedAt == p.changedAt && p.status != old.presence.status)
            return old.copy(proposal = null)
        val stable = line(p.status)
        // A stored stable value of offline is treated as stopped.
        val stableMain = if (old.stable == "offline") "stopped" else old.stable
        // Starts over without a proposal on the first sample, after a gap of more than FRESH_MS,
        // on an unknown status, or when leaving in_order_busy while online with no pending drop.
        if (old.presence == null || p.observedAt - old.presence.observedAt > FRESH_MS ||
            stable == null || stableMain == null ||
            old.presence.status == "in_order_busy" && stableMain == "online" &&
            old.offlineSince == null
        ) return FleetShiftState(presence = p, stable = stable)
        if (stable == stableMain)
            return old.copy(
                presence = p,
                stable = stableMain,
                offlineSince = null,
                proposal = old.proposal?.takeIf {
                    // Keeps the offer if it still fits, ignoring the reminder time, or once it has
                    // been consumed.
                    available(old.copy(presence = p), shift, now, true) != null ||
                    old.consumed
                },
            )
        // A drop to stopped must last a while before it counts
        val offlineSince = if (stable == "stopped") old.offlineSince ?: p.observedAt else null
        // With offlineSince 5_000, a sample at 12_000 keeps waiting and one at 15_000 goes on;
        // offlineSince is carried from sample to sample.
        if (stable == "stopped" && p.observedAt - offlineSince!! < DELAY_MS)
            return old.copy(presence = p, offlineSince = offlineSince, proposal = null)
        val kind = when {
            // A standalone shift never gets a proposal.
            shift?.standalone == true -> null
            stable == "online" && shift == null -> "start"
            stable == "online" && shift?.paused == true -> "resume"
            stable == "stopped" && shift?.paused == false ->
                if (p.status == "in_order_busy") "stop_order" else "stop"
            else -> null
        }
        // A new state is built here, so fields that are not passed, such as consumed and
        // confirmedId, take their defaults.
        return FleetShiftState(
            p, stable,
            proposal = kind?.let { FleetShiftProposal(UUID.randomUUID().toString(), it, shift?.id) },
            reminderAt = if (stable == "online") p.changedAt + DELAY_MS else now,
            expiresAt = now + FRESH_MS,
        )
    }

    fun confirmed(
        old: FleetShiftState,
        id: String,
        created: Long,
        samples: List<FleetPresence>,
        current: FleetPresence,
        shift: FleetOpenShift?,
        now: Long,
    ): FleetShiftState {
        // Throws IllegalArgumentException unless id is a canonical UUID and there are 2 or 3
        // samples in strict order ending at created, with created and current within FRESH_MS of
        // now.
        require(UUID.fromString(id).toString() == id && samples.size in 2..3 &&
            created <= now && now - created <= FRESH_MS &&
            samples.last().observedAt == created &&
            samples.first().observedAt <= created &&
            created - samples.first().observedAt <= FRESH_MS &&
            current.observedAt >= created &&
            current.observedAt <= now + SKEW_MS &&
            now - current.observedAt <= FRESH_MS &&
            current.changedAt >= samples.last().changedAt &&
            line(current.status) == line(samples.last().status) &&
            samples.zipWithNext().all { (a, b) -> a.observedAt < b.observedAt &&
                a.changedAt <= b.changedAt })
        if (old.presence != null && (current.observedAt < old.presence.observedAt ||
                current.changedAt < old.presence.changedAt)) return old
        // A repeat of the same confirmation is handled as a plain observation.
        if (old.confirmedId == id && (old.proposal != null || old.consumed)) {
            return observe(old, current, shift, now).copy(confirmedId = id)
        }
        // A consumed state that is already at or past the last change in the samples needs no
        // replay either.
        if (old.consumed && old.presence != null &&
            old.presence.changedAt >= samples.last().changedAt) {
            return observe(old, current, shift, now).copy(confirmedId = id)
        }
        // Replays from an empty state at time created: free at 0, then offline at 5_000 and
        // 15_000, with an unpaused shift open, yields a stop proposal, but the first two samples
        // alone would not.
        val synthetic = samples.fold(FleetShiftState()) { state, sample ->
            require(sample.observedAt <= created)
            observe(state, sample, shift, created)
        }
        // When the replay gives no proposal, the confirmation is spent and consumed is set.
        val proposed = synthetic.proposal
            ?: return observe(old, current, shift, now)
                .copy(consumed = true, confirmedId = id)
        return synthetic.copy(
            presence = current,
            proposal = proposed.copy(id = id),
            confirmedId = id,
            reminderAt = samples[1].changedAt + DELAY_MS,
            expiresAt = created + FRESH_MS,
        )
    }
}
