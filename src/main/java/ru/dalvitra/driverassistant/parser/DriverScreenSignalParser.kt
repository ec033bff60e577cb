/*
 * Turns a normalized UI tree into a versioned snapshot of recognized screen signals. Each node
 * yields up to two candidates, one from its text and one from its content description, and each
 * phrase constant filters those candidates. Every phrase with at least one match adds one signal
 * carrying the set of matching node paths, in a fixed order. Matching is a case-insensitive
 * comparison against the trimmed value. Descriptions, and the two composite text phrases, may also
 * match as one delimited item of a list.
 */
package ru.dalvitra.driverassistant.parser

import ru.dalvitra.driverassistant.capture.NormalizedUiNode
import ru.dalvitra.driverassistant.capture.NormalizedUiTree

public class DriverScreenSignalParser {
    public fun parse(tree: NormalizedUiTree): ScreenSignalSnapshot = ScreenSignalSnapshot(
        parserVersion = VERSION,
        signals = buildList {
            // A node with neither text nor description contributes nothing. A node with both
            // contributes two candidates, so it can match through either value.
            val candidates = tree.nodes.flatMap { node ->
                listOfNotNull(
                    node.text?.let { Candidate(node, it, isDescription = false) },
                    node.contentDescription?.let { Candidate(node, it, isDescription = true) },
                )
            }
            val accept = candidates.matching(ACCEPT)
            val skip = candidates.matching(SKIP)
            // An offer is only recognized when both its accept and skip actions are visible.
            if (accept.isNotEmpty() && skip.isNotEmpty()) {
                // The offer signal's paths combine the accept and skip nodes, so one signal points
                // at both buttons.
                add(signal(ScreenSignalType.OfferActions, accept + skip))
            }
            // Each remaining type is added at most once, in this order, and only when at least one
            // candidate matched its phrase.
            addIfFound(ScreenSignalType.ProceedAction, candidates.matching(PROCEED))
            addIfFound(ScreenSignalType.ArrivedAction, candidates.matching(ARRIVED))
            addIfFound(ScreenSignalType.StartTripAction, candidates.matching(START_TRIP))
            addIfFound(ScreenSignalType.PaidWaitingIndicator, candidates.matching(PAID_WAITING))
            addIfFound(ScreenSignalType.FinishTripAction, candidates.matching(FINISH_TRIP))
            addIfFound(ScreenSignalType.DoneAction, candidates.matching(DONE))
            addIfFound(ScreenSignalType.GoOnlineAction, candidates.matching(GO_ONLINE))
            addIfFound(ScreenSignalType.GoOfflineAction, candidates.matching(GO_OFFLINE))
        },
    )

    private fun MutableList<ObservedScreenSignal>.addIfFound(
        type: ScreenSignalType,
        candidates: List<Candidate>,
    ) {
        if (candidates.isNotEmpty()) {
            add(signal(type, candidates))
        }
    }

    private fun signal(
        type: ScreenSignalType,
        candidates: List<Candidate>,
    ): ObservedScreenSignal = ObservedScreenSignal(
        type = type,
        sourcePaths = candidates.map(Candidate::node).map(NormalizedUiNode::path).toSet(),
    )

    private fun List<Candidate>.matching(phrase: String): List<Candidate> = filter { candidate ->
        candidate.matches(phrase)
    }

    private data class Candidate(
        val node: NormalizedUiNode,
        val value: String,
        val isDescription: Boolean,
    ) {
        // Exact match, or for descriptions and composite phrases a match as one delimited item of a list.
        fun matches(phrase: String): Boolean {
            // Only the candidate value is trimmed; the phrase is compared as written.
            val value = value.trim()
            if (value.equals(phrase, ignoreCase = true)) {
                return true
            }
            // Plain text falls through to list matching only for START_TRIP and PAID_WAITING; any
            // other text phrase must equal the whole value.
            if (!isDescription && phrase !in COMPOSITE_TEXT_PHRASES) {
                return false
            }
            // For example, a description made of some other item, a comma, and then the ACCEPT
            // phrase matches. The phrase followed directly by more letters does not, because it
            // must end at a delimiter or the end of the value.
            return delimited(phrase).containsMatchIn(value)
        }
    }

    public companion object {
        /**
         * Copied into every snapshot's parserVersion.
         */
        public const val VERSION: String = "0.2.0"

        private const val ACCEPT = "\u041F\u0440\u0438\u043D\u044F\u0442\u044C"
        private const val SKIP = "\u041F\u0440\u043E\u043F\u0443\u0441\u0442\u0438\u0442\u044C"
        private const val PROCEED = "\u041F\u043E\u0435\u0445\u0430\u043B\u0438"
        private const val ARRIVED = "\u041D\u0430 \u043C\u0435\u0441\u0442\u0435"
        private const val START_TRIP = "\u041D\u0430\u0447\u0430\u0442\u044C \u043F\u043E\u0435\u0437\u0434\u043A\u0443"
        private const val PAID_WAITING = "\u041F\u043B\u0430\u0442\u043D\u043E\u0435 \u043E\u0436\u0438\u0434\u0430\u043D\u0438\u0435"
        private const val FINISH_TRIP = "\u0417\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u044C"
        private const val DONE = "\u0413\u043E\u0442\u043E\u0432\u043E"
        private const val GO_ONLINE = "\u0412\u044B\u0439\u0442\u0438 \u043D\u0430 \u043B\u0438\u043D\u0438\u044E"
        private const val GO_OFFLINE = "\u0423\u0439\u0442\u0438 \u0441 \u043B\u0438\u043D\u0438\u0438"

        /**
         * Phrases whose plain text, not only a description, may match as one item inside a
         * delimited list.
         */
        private val COMPOSITE_TEXT_PHRASES = setOf(START_TRIP, PAID_WAITING)

        /**
         * Builds a new regex on each call. The phrase must start the value or follow one of ; , ·
         * • or a newline, and must be followed by the end or one of those same characters, with
         * whitespace allowed around it. Escaping keeps any characters in the phrase literal.
         */
        private fun delimited(phrase: String): Regex = Regex(
            pattern = """(?:^|[;,·•\n])\s*${Regex.escape(phrase)}\s*(?=$|[;,·•\n])""",
            option = RegexOption.IGNORE_CASE,
        )
    }
}
