/*
 * Creates the synced shift tables and detects whether any metadata exists. create alters orders,
 * so orders must exist, and create can run only once.
 */
package ru.dalvitra.driverassistant.product

import android.database.sqlite.SQLiteDatabase

object UnifiedStorageSchema {
    val syncedTables = listOf("shift_actions", "time_evidence", "shift_proposals", "legacy_archive")

    /**
     * CHECK(id=1) allows at most one archive row.
     */
    fun createArchive(db: SQLiteDatabase) = db.execSQL(
        "CREATE TABLE legacy_archive (id INTEGER PRIMARY KEY CHECK(id=1), payload TEXT NOT NULL)",
    )

    fun create(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE orders ADD COLUMN financial_context TEXT")
        // The final CHECK permits state 'waiting' only for 'pause' or 'finish' kinds.
        db.execSQL(
            "CREATE TABLE shift_actions (id TEXT PRIMARY KEY NOT NULL, shift_id TEXT NOT NULL, kind TEXT NOT NULL " +
                "CHECK(kind IN ('start','pause','finish','resume','pause_interval')), state TEXT NOT NULL " +
                "CHECK(state IN ('waiting','applied','cancelled')), payload TEXT NOT NULL, " +
                "CHECK(state <> 'waiting' OR kind IN ('pause','finish')))",
        )
        // This partial unique index allows each shift_id at most one waiting action.
        db.execSQL("CREATE UNIQUE INDEX one_waiting_shift_action ON shift_actions(shift_id) WHERE state='waiting'")
        db.execSQL(
            "CREATE TABLE time_evidence (id TEXT NOT NULL, revision INTEGER NOT NULL CHECK(revision>0), " +
                "payload TEXT NOT NULL, PRIMARY KEY(id,revision))",
        )
        db.execSQL("CREATE TABLE shift_proposals (id TEXT PRIMARY KEY NOT NULL, payload TEXT NOT NULL)")
        db.execSQL(
            "CREATE TABLE shift_restore_checks (action_id TEXT NOT NULL, installation_id TEXT NOT NULL, " +
                "decision TEXT NOT NULL CHECK(decision IN ('pending','keep','cancel')), PRIMARY KEY(action_id,installation_id))",
        )
    }

    fun hasMetadata(db: SQLiteDatabase): Boolean {
        // Returns true at the first table with any row; for example, one cancelled action is
        // enough.
        for (table in syncedTables + "shift_restore_checks") {
            val found = db.rawQuery("SELECT 1 FROM $table LIMIT 1", null).use { it.moveToFirst() }
            if (found) return true
        }
        // Otherwise metadata exists only if some order has a financial_context.
        return db.rawQuery("SELECT 1 FROM orders WHERE financial_context IS NOT NULL LIMIT 1", null).use { it.moveToFirst() }
    }
}
