/*
 * Stores GPS track points per shift in SQLite, together with a per-shift mark recording when that
 * shift's summary was first viewed. Version 2 of the schema adds the summary_views table. onCreate
 * builds both tables, and onUpgrade adds summary_views to a version 1 database. prune removes
 * points older than 30 days. removeMissing and delete clear both tables for a shift, so points and
 * the viewed mark go away together.
 */
package ru.dalvitra.driverassistant.track

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class RouteStore(context: Context, name: String = DB_NAME) : SQLiteOpenHelper(context, name, null, 2) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE points (id INTEGER PRIMARY KEY, shift TEXT NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, time INTEGER NOT NULL, accuracy REAL NOT NULL, segment TEXT NOT NULL)")
        // Serves read, which filters by shift and orders by time; route_age serves prune's time
        // comparison.
        db.execSQL("CREATE INDEX route_shift ON points(shift, time)")
        db.execSQL("CREATE INDEX route_age ON points(time)")
        createViews(db)
    }

    private fun createViews(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE summary_views (shift TEXT PRIMARY KEY, viewed_at INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A version 1 database already has points, so only summary_views is created; upgrading
        // from 2 onwards does nothing.
        if (oldVersion < 2) createViews(db)
    }

    /**
     * Returns true when any row exists for the shift, since moveToFirst is false on an empty
     * cursor.
     */
    fun summaryViewed(shift: String) = readableDatabase.rawQuery(
        "SELECT 1 FROM summary_views WHERE shift=?", arrayOf(shift),
    ).use { it.moveToFirst() }

    /**
     * With CONFLICT_IGNORE a repeated mark keeps the first viewed_at and returns -1, so the result
     * is true only the first time.
     */
    fun markSummaryViewed(shift: String, now: Long): Boolean = writableDatabase.insertWithOnConflict(
        "summary_views", null, ContentValues().apply {
            put("shift", shift)
            put("viewed_at", now)
        }, SQLiteDatabase.CONFLICT_IGNORE,
    ) != -1L

    fun prune(now: Long) {
        // 30 days is 2,592,000,000 ms; points with time strictly earlier are deleted, and
        // summary_views rows are left as they are.
        writableDatabase.delete("points", "time < ?", arrayOf((now - 30L * 24L * 60L * 60L * 1000L).toString()))
    }

    /**
     * Пустая смена или некорректная точка отклоняются исключением,
     * а не записываются в базу.
     */
    fun append(shift: String, p: TrackPoint) {
        require(shift.isNotBlank() && p.valid())
        // insertOrThrow raises SQLException if the insert fails, instead of returning -1.
        writableDatabase.insertOrThrow("points", null, ContentValues().apply {
            put("shift", shift); put("lat", p.latitude); put("lon", p.longitude)
            put("time", p.time); put("accuracy", p.accuracy); put("segment", p.segment)
        })
    }

    /**
     * Points sharing a time come back in insertion order through the id tiebreak.
     */
    fun read(shift: String): List<TrackPoint> = readableDatabase.rawQuery(
        "SELECT lat, lon, time, accuracy, segment FROM points WHERE shift=? ORDER BY time,id",
        arrayOf(shift),
    ).use { c -> buildList { while (c.moveToNext()) add(TrackPoint(c.getDouble(0), c.getDouble(1), c.getLong(2), c.getFloat(3), c.getString(4))) } }

    fun removeMissing(shifts: Set<String>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // UNION merges shift names from both tables without duplicates, and each name not in
            // shifts is deleted. An empty set therefore clears everything, and the transaction
            // commits all deletes together.
            db.rawQuery(
                "SELECT shift FROM points UNION SELECT shift FROM summary_views", null
            ).use { c ->
                buildList { while (c.moveToNext()) add(c.getString(0)) }
            }.filter { it !in shifts }.forEach(::delete)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun delete(shift: String) {
        // Deletes the shift's points and its viewed mark.
        writableDatabase.delete("points", "shift=?", arrayOf(shift))
        writableDatabase.delete("summary_views", "shift=?", arrayOf(shift))
    }

    private companion object { const val DB_NAME = "azimuth_routes_v1.db" }
}
