package ru.dalvitra.driverassistant.product

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ProductDatabaseTest {
    private val database = ProductDatabase(ApplicationProvider.getApplicationContext())
    private val config = DriverConfig(
        odometer = 1000, rent = 200_000, insurance = 0, fuelPer100 = 800, fuelPrice = 6_000,
        electricityPer100 = 0, electricityPrice = 0, maintenancePrice = 0, maintenanceIntervalKm = 10_000,
        zone = "Europe/Moscow",
    )
    // 2024-05-01 09:00 Moscow time.
    private val start = 1_714_543_200_000L
    private val hour = 3_600_000L

    @Test
    fun startsPausesAndFinishesAShift() {
        database.saveConfig(config)
        database.saveShift(Shift("s1", start, null, 1000, null, config))
        database.updateShift(requireNotNull(database.activeShift()).pause(start + hour))
        assertEquals(true, database.activeShift()?.paused)
        database.updateShift(requireNotNull(database.activeShift()).finish(start + 2 * hour, 1100, 200_000, 0))
        assertNull(database.activeShift())
        val finished = database.load().shifts.single()
        assertEquals(start + 2 * hour, finished.endedAt)
        assertEquals(1100L, finished.endOdometer)
    }

    @Test
    fun closesADayAndRejectsAStaleForm() {
        database.createDayProfile(config, DayTerms(LocalDate.of(2024, 4, 1), 200_000, 0, 0, "daily", 0, false, 0, 10_000, false))
        val shift = Shift("d1", start, null, 1000, null, config, standalone = true)
        database.saveDayShift(shift, null, start)
        database.saveDayShift(shift.pause(start + hour), shift, start + hour)
        val state = database.load()
        val open = state.shifts.single()
        val input = DayCompletion(open, requireNotNull(state.dayBook), start + 2 * hour, 1100, mapOf(LocalDate.of(2024, 5, 1) to 500_000L))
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
        database.saveShift(Shift("s1", start, start + hour, 1000, 1050, config, pauses = listOf(Pause(start + 10, start + 20))))
        val state = database.load()
        val text = AccountSnapshot.encode(state)
        assertEquals(text, AccountSnapshot.encode(AccountSnapshot.decode(text)))
        assertEquals(state.shifts, AccountSnapshot.decode(text).shifts)
        assertThrows(Exception::class.java) { AccountSnapshot.decode(text.replace("\"startedAt\"", "\"startedAtX\"")) }
    }
}
