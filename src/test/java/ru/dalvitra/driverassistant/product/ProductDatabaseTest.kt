/*
 * Exercises ProductDatabase directly: the shift lifecycle in the plain store, closing a day in the
 * day book, the two snapshot codecs, and merging park feed pages into a shift. Day book writes
 * pass the previous version of the shift they replace. completeDay checks its form against what is
 * stored, so a stale form is rejected. All times derive from start and hour, in milliseconds.
 */
package ru.dalvitra.driverassistant.product

import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ProductDatabaseTest {
    /**
     * JUnit builds the class anew for each test method, so each test gets its own instance.
     */
    private val database = ProductDatabase(ApplicationProvider.getApplicationContext())
    private val config = testConfig
    // 2024-05-01 09:00 Moscow time.
    private val start = 1_714_543_200_000L
    private val hour = 3_600_000L

    @Test
    fun startsPausesAndFinishesAShift() {
        database.saveConfig(config)
        // The shift opens at odometer 1000 with no end time.
        database.saveShift(Shift("s1", start, null, 1000, null, config))
        // pause() returns a changed copy, and updateShift stores it over the active shift.
        database.updateShift(requireNotNull(database.activeShift()).pause(start + hour))
        assertEquals(true, database.activeShift()?.paused)
        // finish() ends the shift two hours in at odometer 1100; once ended, it is no longer the
        // active shift.
        database.updateShift(requireNotNull(database.activeShift()).finish(start + 2 * hour, 1100, 200_000, 0))
        assertNull(database.activeShift())
        val finished = database.load().shifts.single()
        assertEquals(start + 2 * hour, finished.endedAt)
        assertEquals(1100L, finished.endOdometer)
    }

    /** A day book from April with one shift, paused an hour after it started. */
    private fun pausedDayShift(): ProductSnapshot {
        // The profile's terms begin before the day of the shift.
        database.createDayProfile(config, DayTerms(LocalDate.of(2024, 4, 1), 200_000, 0, 0, "daily", 0, false, 0, 10_000, false))
        val shift = Shift("d1", start, null, 1000, null, config, standalone = true)
        // A new shift has no previous version, hence the null.
        database.saveDayShift(shift, null, start)
        // The paused copy is saved with the stored shift as its previous version, an hour later.
        database.saveDayShift(shift.pause(start + hour), shift, start + hour)
        return database.load()
    }

    @Test
    fun closesADayAndRejectsAStaleForm() {
        val state = pausedDayShift()
        val open = state.shifts.single()
        // The form ends the shift at two hours with odometer 1100 and books 500 000 kopecks of
        // income for the shift's day.
        val input = DayCompletion(open, requireNotNull(state.dayBook), start + 2 * hour, 1100, mapOf(LocalDate.of(2024, 5, 1) to 500_000L))
        // Completing at three hours writes both the end of the shift and the day's income record.
        database.completeDay(input, start + 3 * hour)
        val closed = database.load()
        assertEquals(start + 2 * hour, closed.shifts.single().endedAt)
        assertEquals(500_000L, closed.dayBook!!.records.single().income)
        // The same form again no longer matches the stored day book and shift.
        assertThrows(IllegalArgumentException::class.java) { database.completeDay(input, start + 3 * hour) }
    }

    @Test
    fun encodesAndDecodesASnapshot() {
        database.saveConfig(config)
        // A closed shift with one 10 ms pause, so pauses take part in the round trip.
        database.saveShift(Shift("s1", start, start + hour, 1000, 1050, config, pauses = listOf(Pause(start + 10, start + 20))))
        val state = database.load()
        val text = AccountSnapshot.encode(state)
        // Encoding what decode returns gives the same text, so the format holds in both
        // directions.
        assertEquals(text, AccountSnapshot.encode(AccountSnapshot.decode(text)))
        assertEquals(state.shifts, AccountSnapshot.decode(text).shifts)
        // The key is required: renaming it makes decode throw.
        assertThrows(Exception::class.java) { AccountSnapshot.decode(text.replace("\"startedAt\"", "\"startedAtX\"")) }
    }

    @Test
    fun encodesAndDecodesAUnifiedSnapshot() {
        val state = pausedDayShift()
        // dayV1 builds a unified document from the day book state, two hours after start.
        val text = UnifiedSnapshotCodec.encode(UnifiedActivation.dayV1(state, start + 2 * hour))
        val decoded = UnifiedSnapshotCodec.decode(text)
        assertEquals(text, UnifiedSnapshotCodec.encode(decoded))
        // The presentation view of the decoded document gives back the same shifts as the store.
        assertEquals(state.shifts, UnifiedPresentation.snapshot(decoded).shifts)
        // A shift whose boundaries no longer match its pauses is no valid record.
        val broken = JSONObject(text).apply { getJSONArray("shifts").getJSONObject(0).put("boundaries", JSONArray()) }
        assertThrows(IllegalArgumentException::class.java) { UnifiedSnapshotCodec.decode(broken.toString()) }
    }

    // The legacy feed as the account sync receives it, in a store without a day book: the park's
    // next feed adds a 90 ₽ tip for an order already in a shift, and the shift takes it in.
    @Test
    fun aParkTipAfterItsOrderJoinsTheOrdersShift() {
        // A plain config and a closed one-hour shift, with no day book.
        database.saveConfig(config)
        database.saveShift(Shift("s1", start, start + hour, 1000, 1050, config))
        // Each record is wrapped in the common envelope: schema 1, revision index + 1 and RUB as
        // the currency.
        val records = listOf(
            """"kind":"order","id":"pk-1","status":"complete","price":"500.00","aggregator_commission":"50.00","park_commission":"10.00","distance_m":5000,"booked_at":"2024-05-01T09:10:00+03:00","ended_at":"2024-05-01T09:30:00+03:00","calculation":{"version":1,"startedAt":null,"pickupMeters":null,"taxRegime":"patent"}""",
            """"kind":"transaction","id":"tx-1","order_id":"pk-1","category_group":"platform_card","affects_balance":true,"amount":"500.00","event_at":"2024-05-01T09:30:00+03:00"""",
            """"kind":"transaction","id":"tx-2","order_id":"pk-1","category_group":"platform_tip","affects_balance":true,"amount":"90.00","event_at":"2024-05-01T09:40:00+03:00"""",
        ).mapIndexed { index, record -> """{"schema_version":1,"source":"yandex_fleet","revision":${index + 1},"currency_code":"RUB",$record}""" }
        // feed(n) is one page with sequence n that holds the first n records, so feed(3) resends
        // the first two along with the tip.
        fun feed(sequence: Int) = sequenceOf(JSONObject("""{"schema_version":1,"user_id":"u1","sequence":$sequence,"records":[${records.take(sequence).joinToString(",")}]}"""))
        // The order and its card payment fall inside the shift's hour and join it as one trip.
        database.receiveFleetPages(feed(2), "u1", start + 2 * hour)
        val before = database.load().shifts.single()
        database.receiveFleetPages(feed(3), "u1", start + 2 * hour)
        val after = database.load().shifts.single()
        assertEquals(1, before.trips.size)
        // The 90.00 tip adds 9 000 kopecks on hand to the same shift.
        assertEquals(before.onHand() + 9_000, after.onHand())
    }
}
