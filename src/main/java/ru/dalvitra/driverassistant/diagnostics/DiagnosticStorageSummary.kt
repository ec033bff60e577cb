package ru.dalvitra.driverassistant.diagnostics

/**
 * Snapshot хранилища сеансов и их общего размера в байтах.
 */
data class DiagnosticStorageSummary(
    val sessionCount: Int,
    val totalBytes: Long
)
