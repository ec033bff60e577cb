package ru.dalvitra.driverassistant.capture

/**
 * A node's visible text and content description; path names the node in its tree and is the source
 * path that parsed fields carry.
 */
data class NormalizedUiNode(
    val path: String,
    val text: String?,
    val contentDescription: String?,
)
