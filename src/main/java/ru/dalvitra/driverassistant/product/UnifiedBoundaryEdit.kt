/*
 * Immutable value pairing a boundary kind and an optional pause id with a timestamp.
 */
package ru.dalvitra.driverassistant.product

data class UnifiedBoundaryEdit(val kind: String, val pauseId: String?, val at: Long)
