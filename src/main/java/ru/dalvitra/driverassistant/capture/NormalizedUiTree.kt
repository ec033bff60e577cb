package ru.dalvitra.driverassistant.capture

/**
 * One captured screen of the driver app as a flat list of nodes in tree order.
 */
data class NormalizedUiTree(
    val nodes: List<NormalizedUiNode>,
)
