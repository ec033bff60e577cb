/*
 * Holds positive caps on capture depth, node count and text length, and applies them: depth is
 * allowed from zero, node numbers from one, and text is measured and cut by code points.
 */
package ru.dalvitra.driverassistant.capture

data class CaptureLimits(
    val maxDepth: Int,
    val maxNodes: Int,
    val maxTextLength: Int,
) {
    init {
        require(maxDepth > 0) { "maxDepth must be positive" }
        require(maxNodes > 0) { "maxNodes must be positive" }
        require(maxTextLength > 0) { "maxTextLength must be positive" }
    }

    fun allowsDepth(depth: Int): Boolean = depth in 0..maxDepth

    fun allowsNode(nodeNumber: Int): Boolean = nodeNumber in 1..maxNodes

    fun sanitizeText(value: CharSequence?): String? {
        val text = value?.toString() ?: return null
        if (text.codePointCount(0, text.length) <= maxTextLength) return text
        // Cutting at a code-point offset keeps surrogate pairs whole; for example, maxTextLength 2
        // on "a😀b" keeps "a😀", which is three chars.
        val endIndex = text.offsetByCodePoints(0, maxTextLength)
        return text.substring(0, endIndex)
    }
}
