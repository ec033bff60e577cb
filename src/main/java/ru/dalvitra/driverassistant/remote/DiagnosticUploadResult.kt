/*
 * Pairs a count of uploaded items with a flag telling whether uploading completed.
 */
package ru.dalvitra.driverassistant.remote

data class DiagnosticUploadResult(val uploadedCount: Int, val completed: Boolean)
