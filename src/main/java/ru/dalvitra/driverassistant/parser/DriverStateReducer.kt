/*
 * Folds one timed signal snapshot into the driver state. It picks the next trip phase from the
 * signal types present and reports one transition when the phase changes, or none otherwise. Offer
 * visibility is recomputed from every observation, but the change time moves only on a phase
 * change.
 */
package ru.dalvitra.driverassistant.parser

public class DriverStateReducer {
    public fun reduce(
        current: DriverStateSnapshot,
        observation: TimedScreenSignalSnapshot,
    ): DriverStateReduction {
        val signalTypes = observation.snapshot.signals.map { it.type }.toSet()
        // Cases are checked in order. DoneAction counts only while InRide, and StartTripAction
        // wins over FinishTripAction. For example, from InRide with both DoneAction and
        // StartTripAction visible, the result is CompletionCandidate.
        val nextPhase = when {
            ScreenSignalType.DoneAction in signalTypes && current.tripPhase == TripPhase.InRide -> {
                TripPhase.CompletionCandidate
            }
            ScreenSignalType.StartTripAction in signalTypes -> TripPhase.Waiting
            ScreenSignalType.FinishTripAction in signalTypes -> TripPhase.InRide
            else -> current.tripPhase
        }

        val transitions = if (nextPhase == current.tripPhase) {
            emptyList()
        } else {
            listOf(
                when (nextPhase) {
                    TripPhase.Waiting -> DriverStateTransition.WaitingObserved
                    TripPhase.InRide -> DriverStateTransition.RideObserved
                    TripPhase.CompletionCandidate -> DriverStateTransition.CompletionCandidateObserved
                    // Unknown can only arise from the else branch, which equals the current phase
                    // and so takes the empty branch above; this case is not reached.
                    TripPhase.Unknown -> error("Reducer does not infer Unknown")
                },
            )
        }

        return DriverStateReduction(
            state = DriverStateSnapshot(
                tripPhase = nextPhase,
                offerSignalVisible = ScreenSignalType.OfferActions in signalTypes,
                changedAtMonotonicMs = if (transitions.isEmpty()) {
                    current.changedAtMonotonicMs
                } else {
                    observation.monotonicTimestampMs
                },
            ),
            transitions = transitions,
        )
    }
}
