/*
 * Turns each screen-signal snapshot into a list of driver feedback events, one observe call per
 * frame. Each call first resets all tracking if the session id changed, then runs
 * DriverStateReducer on the stored state. It adds an online/offline change only after the change
 * repeats across frames. It also adds an offer notice, limited by a cooldown. The stored state is
 * replaced only at the end of observe, so comparisons inside the call see the previous frame.
 */
package ru.dalvitra.driverassistant.parser

class RealtimeFeedbackEngine(
    private val offerCooldownMs: Long = DEFAULT_OFFER_COOLDOWN_MS,
) {
    private val reducer = DriverStateReducer()
    private var state: DriverStateSnapshot = DriverStateSnapshot.initial()
    private var sessionId: String? = null
    private var lastOfferNoticeAtMs: Long? = null
    private var confirmedAvailability: DriverAvailability? = null
    private var availabilityCandidate: DriverAvailability? = null
    /**
     * Counts consecutive frames showing availabilityCandidate, and is cleared whenever a frame is
     * ambiguous or matches the confirmed value.
     */
    private var availabilityCandidateCount: Int = 0

    init {
        require(offerCooldownMs >= 0) { "offer cooldown must not be negative" }
    }

    fun observe(
        sessionId: String,
        monotonicTimestampMs: Long,
        signals: ScreenSignalSnapshot,
        offer: OfferFeedbackDetails?,
    ): List<RealtimeFeedback> {
        require(sessionId.isNotBlank()) { "session id must not be blank" }
        require(monotonicTimestampMs >= 0) { "timestamp must not be negative" }
        // A first or different session id discards reducer state, offer cooldown and availability
        // tracking before this frame is processed.
        if (this.sessionId != sessionId) {
            reset(sessionId)
        }

        val result = reducer.reduce(
            state,
            TimedScreenSignalSnapshot(monotonicTimestampMs, signals),
        )
        val feedback = mutableListOf<RealtimeFeedback>()

        observeAvailability(signals)?.let(feedback::add)

        // Compares against the previous frame's state, not yet overwritten, so only the rising
        // edge of offer visibility counts: an offer that stays visible yields one notice.
        if (result.state.offerSignalVisible && !state.offerSignalVisible && mayShowOffer(monotonicTimestampMs)) {
            feedback += RealtimeFeedback.OfferDetected(
                offer?.tariff,
                offer?.displayedPriceRubles,
            )
            // The cooldown runs from shown notices only, so suppressed offers never extend it.
            lastOfferNoticeAtMs = monotonicTimestampMs
        }
        for (transition in result.transitions) {
            when (transition) {
                DriverStateTransition.CompletionCandidateObserved ->
                    feedback += RealtimeFeedback.CompletionCandidate
                DriverStateTransition.RideObserved ->
                    feedback += RealtimeFeedback.RideStarted
                DriverStateTransition.WaitingObserved -> Unit
            }
        }

        state = result.state
        return feedback
    }

    private fun mayShowOffer(nowMs: Long): Boolean {
        val lastNoticeAtMs = lastOfferNoticeAtMs
        // With the default 20000 ms, after a notice at 5000 an offer at 24999 is suppressed and
        // one at 25000 is shown.
        return lastNoticeAtMs == null || nowMs - lastNoticeAtMs >= offerCooldownMs
    }

    private fun observeAvailability(signals: ScreenSignalSnapshot): RealtimeFeedback? {
        val signalTypes = signals.signals.asSequence().map { it.type }.toSet()
        // The visible action is the opposite of the current state: a "go online" button means the driver is offline.
        val current = when {
            ScreenSignalType.GoOnlineAction in signalTypes && ScreenSignalType.GoOfflineAction !in signalTypes ->
                DriverAvailability.Offline
            ScreenSignalType.GoOfflineAction in signalTypes && ScreenSignalType.GoOnlineAction !in signalTypes ->
                DriverAvailability.Online
            else -> null
        }
        if (current == null) {
            clearAvailabilityCandidate()
            return null
        }

        val confirmed = confirmedAvailability
        // The first unambiguous reading in a session is adopted silently, so no WentOnline or
        // WentOffline is emitted at startup.
        if (confirmed == null) {
            confirmedAvailability = current
            clearAvailabilityCandidate()
            return null
        }
        if (current == confirmed) {
            clearAvailabilityCandidate()
            return null
        }

        if (availabilityCandidate == current) {
            availabilityCandidateCount += 1
        } else {
            availabilityCandidate = current
            availabilityCandidateCount = 1
        }
        // With two confirmations, a change is reported on its second consecutive frame, and an
        // ambiguous frame in between restarts the count.
        if (availabilityCandidateCount < AVAILABILITY_CONFIRMATIONS) {
            return null
        }

        confirmedAvailability = current
        clearAvailabilityCandidate()
        return when (current) {
            DriverAvailability.Online -> RealtimeFeedback.WentOnline
            DriverAvailability.Offline -> RealtimeFeedback.WentOffline
        }
    }

    private fun clearAvailabilityCandidate() {
        availabilityCandidate = null
        availabilityCandidateCount = 0
    }

    private fun reset(newSessionId: String) {
        sessionId = newSessionId
        state = DriverStateSnapshot.initial()
        lastOfferNoticeAtMs = null
        confirmedAvailability = null
        clearAvailabilityCandidate()
    }

    companion object {
        const val DEFAULT_OFFER_COOLDOWN_MS = 20_000L
        private const val AVAILABILITY_CONFIRMATIONS = 2
    }
}
