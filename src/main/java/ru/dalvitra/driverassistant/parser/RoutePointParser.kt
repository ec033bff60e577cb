/*
 * Turns a normalized UI tree into a pickup and a destination field. Each node's text and content
 * description become path-text pairs, and the first pair that matches a label's pattern supplies
 * that address together with the node path it came from.
 */
package ru.dalvitra.driverassistant.parser

import ru.dalvitra.driverassistant.capture.NormalizedUiTree

/**
 * Reads the pickup and destination addresses of an offer card from its "Откуда …" and "Куда …"
 * texts; null unless both are found.
 */
class RoutePointParser {
    fun parse(tree: NormalizedUiTree): ParsedRoutePoints? {
        // Non-breaking spaces become plain spaces, because Java's \s does not match U+00A0;
        // without this, a label followed by one would never match.
        val texts = tree.nodes.flatMap { node ->
            listOfNotNull(node.text, node.contentDescription).map { node.path to it.replace('\u00A0', ' ').trim() }
        }
        // If either address is missing, the whole result is null. Pickup is searched first, so a
        // missing pickup returns before destination is searched.
        val pickup = texts.firstAddress(PICKUP_ADDRESS) ?: return null
        val destination = texts.firstAddress(DESTINATION_ADDRESS) ?: return null
        return ParsedRoutePoints(pickup, destination)
    }

    /**
     * The 3..200 length is checked again after trimming. For "Откуда  ab", \s+ backtracks to leave
     * " ab" as the group, which trims to "ab" and is rejected.
     */
    private fun List<Pair<String, String>>.firstAddress(pattern: Regex): SourcedField<String>? =
        firstNotNullOfOrNull { (path, text) ->
            pattern.matchEntire(text)?.groupValues?.get(1)?.trim()
                ?.takeIf { it.length in 3..200 }
                ?.let { SourcedField(it, path, FieldConfidence.Confirmed) }
        }

    private companion object {
        val PICKUP_ADDRESS = Regex("^Откуда\\s+(.{3,200})$", RegexOption.IGNORE_CASE)
        val DESTINATION_ADDRESS = Regex("^Куда\\s+(.{3,200})$", RegexOption.IGNORE_CASE)
    }
}
