/*
 * Immutable shift command: id, kind, target shift and confirmation time are required, while every
 * other field defaults to null or an empty list.
 */
package ru.dalvitra.driverassistant.product

data class UnifiedShiftCommand(
    val id: String,
    val kind: String,
    val shiftId: String,
    val confirmedAt: Long,
    val pauseId: String? = null,
    val evidenceIds: List<String> = emptyList(),
    val currentOrderId: String? = null,
    val proposalId: String? = null,
    val expectedTimeRevision: Long? = null,
    val odometer: Long? = null,
    val discardedProposalId: String? = null,
)
