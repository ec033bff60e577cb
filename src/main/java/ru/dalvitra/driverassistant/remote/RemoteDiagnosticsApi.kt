/*
 * A fun interface, so a lambda can implement this per-block upload returning a Boolean.
 */
package ru.dalvitra.driverassistant.remote

fun interface RemoteDiagnosticsApi {
    fun upload(block: RemoteDiagnosticBlock): Boolean
}
