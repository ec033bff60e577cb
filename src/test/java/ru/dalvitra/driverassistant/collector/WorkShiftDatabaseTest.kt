package ru.dalvitra.driverassistant.collector

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkShiftDatabaseTest {
    private val database = WorkShiftDatabase(ApplicationProvider.getApplicationContext())

    @Test
    fun opensAndClosesOneActiveShift() {
        database.open(WorkShift("a", 1_000L, 1200))
        assertThrows(Exception::class.java) { database.open(WorkShift("b", 2_000L, 1200)) }
        val closed = database.closeActive(5_000L, 1350)
        assertEquals(150, closed.distanceKm)
        assertNull(database.activeShift())
        assertEquals(1, database.shiftCount())
    }

    @Test
    fun refusesAnEndOdometerBelowTheStart() {
        database.open(WorkShift("a", 1_000L, 1200))
        assertThrows(IllegalArgumentException::class.java) { database.closeActive(5_000L, 1100) }
        assertEquals("a", database.activeShift()?.id)
    }
}
