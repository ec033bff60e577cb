/*
 * Stores work shifts in one SQLite table whose CHECK constraints repeat the WorkShift rules, with
 * a partial unique index allowing one open row. Public methods are synchronized on the helper, so
 * closeActive reads the active row and updates it with no other helper call in between. Rows come
 * back as WorkShift through the cursor helpers, which revalidate them.
 */
package ru.dalvitra.driverassistant.collector

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class WorkShiftDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, SCHEMA_VERSION) {
    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(
            """
            CREATE TABLE $TABLE (
                id TEXT PRIMARY KEY NOT NULL,
                started_at_ms INTEGER NOT NULL CHECK(started_at_ms > 0),
                start_odometer_km INTEGER NOT NULL CHECK(start_odometer_km BETWEEN 0 AND 9999999),
                ended_at_ms INTEGER,
                end_odometer_km INTEGER,
                CHECK((ended_at_ms IS NULL) = (end_odometer_km IS NULL)),
                CHECK(ended_at_ms IS NULL OR ended_at_ms >= started_at_ms),
                CHECK(end_odometer_km IS NULL OR end_odometer_km >= start_odometer_km)
            )
            """.trimIndent(),
        )
        // Every open row indexes the same constant key (1), so a second active shift breaks
        // uniqueness and insertOrThrow in open throws SQLException.
        database.execSQL("CREATE UNIQUE INDEX one_active_work_shift ON $TABLE((1)) WHERE ended_at_ms IS NULL")
    }

    /**
     * A stored version different from SCHEMA_VERSION makes opening fail with
     * IllegalStateException.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int): Unit =
        throw IllegalStateException("No collector database migration from $oldVersion to $newVersion")

    /**
     * Returns null when no row has ended_at_ms NULL; the unique index means at most one can match.
     */
    @Synchronized
    fun activeShift(): WorkShift? = readableDatabase.query(
        TABLE,
        COLUMNS,
        "ended_at_ms IS NULL",
        null,
        null,
        null,
        null,
        "1",
    ).use { cursor ->
        if (cursor.moveToFirst()) cursor.toWorkShift() else null
    }

    @Synchronized
    fun shiftCount(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM $TABLE", null).use { cursor ->
        check(cursor.moveToFirst()) { "cannot count work shifts" }
        cursor.getInt(0)
    }

    @Synchronized
    fun open(shift: WorkShift) {
        // Only id and start readings are inserted; the end columns stay NULL, which is what marks
        // the row active.
        check(shift.status == WorkShiftStatus.Active) { "only an active shift can be opened" }
        val values = ContentValues().apply {
            put("id", shift.id)
            put("started_at_ms", shift.startedAtMs)
            put("start_odometer_km", shift.startOdometerKm)
        }
        writableDatabase.insertOrThrow(TABLE, null, values)
    }

    @Synchronized
    fun closeActive(endedAtMs: Long, endOdometerKm: Int): WorkShift {
        // WorkShift.close validates the end readings before any write, so bad input throws without
        // touching the table.
        val active = checkNotNull(activeShift()) { "no active work shift" }
        val closed = active.close(endedAtMs, endOdometerKm)
        val values = ContentValues().apply {
            put("ended_at_ms", closed.endedAtMs)
            put("end_odometer_km", closed.endOdometerKm)
        }
        val updated = writableDatabase.update(
            TABLE,
            values,
            "id = ? AND ended_at_ms IS NULL",
            arrayOf(closed.id),
        )
        // The ended_at_ms IS NULL guard plus this count check fail loudly if the row was closed or
        // removed meanwhile.
        check(updated == 1) { "cannot close work shift" }
        return closed
    }

    @Synchronized
    fun discardActive(id: String) {
        // Only a still-open row with this id is deleted; a completed or unknown id removes nothing
        // and raises no error.
        writableDatabase.delete(
            TABLE,
            "id = ? AND ended_at_ms IS NULL",
            arrayOf(id),
        )
    }

    /**
     * Constructing WorkShift reruns its init checks, so a stored row that breaks them throws when
     * read.
     */
    private fun Cursor.toWorkShift(): WorkShift = WorkShift(
        id = getString(getColumnIndexOrThrow("id")),
        startedAtMs = getLong(getColumnIndexOrThrow("started_at_ms")),
        startOdometerKm = getInt(getColumnIndexOrThrow("start_odometer_km")),
        endedAtMs = getNullableLong("ended_at_ms"),
        endOdometerKm = getNullableInt("end_odometer_km"),
    )

    /**
     * isNull is checked first because getLong cannot return null for an absent end value.
     */
    private fun Cursor.getNullableLong(column: String): Long? {
        val index = getColumnIndexOrThrow(column)
        return if (isNull(index)) null else getLong(index)
    }

    private fun Cursor.getNullableInt(column: String): Int? {
        val index = getColumnIndexOrThrow(column)
        return if (isNull(index)) null else getInt(index)
    }

    companion object {
        private const val DATABASE_NAME = "collector.db"
        const val SCHEMA_VERSION = 1
        private const val TABLE = "work_shifts"
        private val COLUMNS = arrayOf("id", "started_at_ms", "start_odometer_km", "ended_at_ms", "end_odometer_km")
    }
}
