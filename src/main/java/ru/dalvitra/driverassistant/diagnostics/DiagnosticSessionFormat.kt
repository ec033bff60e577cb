/*
 * Names the three formats a diagnostic session can be classed as.
 */
package ru.dalvitra.driverassistant.diagnostics

enum class DiagnosticSessionFormat {
    New,
    Version2,
    LegacyOrUnsupported
}
