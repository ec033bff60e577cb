/*
 * Holds a device ID and its token together as one value-compared data class.
 */
package ru.dalvitra.driverassistant.remote

data class RemoteEnrollment(
    val deviceId: String,
    val token: String,
)
