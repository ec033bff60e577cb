/*
 * Reads the session's fleet shift state from the database; any failure, including a null context
 * or auth, yields a default FleetShiftState.
 */
package ru.dalvitra.driverassistant.product

import android.content.Context

suspend fun loadFleetShiftState(context: Context?, session: PilotSession): FleetShiftState =
    runCatching {
        ProductDatabase(context!!).use { FleetShiftStore(it).read(session.auth!!) }
    }.getOrDefault(FleetShiftState())
