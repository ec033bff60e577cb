/*
 * Pairs a sync status, by default on screen "login", with a callback that does nothing unless one
 * is given.
 */
package ru.dalvitra.driverassistant.product

data class SyncProfile(
    val status: SyncStatus = SyncStatus("login"),
    val action: () -> Unit = {},
)
