/*
 * Drives one shift end to end through the unified store, the way AzimuthActivity drives
 * UnifiedRuntime. It signs in, saves testConfig and syncs so this device becomes the writer. It
 * then starts a legacy shift at 9:00 yesterday, pauses it at 10:00 and completes the day at 12:00
 * with odometer 1100 and income 500_000. After each runtime call, refresh runs before the database
 * is read back through loadForUi.
 */
package ru.dalvitra.driverassistant.product

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.dalvitra.driverassistant.StandInServers
import ru.dalvitra.driverassistant.auth.AuthStore
import java.time.LocalDate
import java.time.ZoneId

/** A shift through the unified store, driven as AzimuthActivity drives UnifiedRuntime. */
@RunWith(RobolectricTestRunner::class)
class UnifiedRuntimeTest {
    @get:Rule val servers = StandInServers()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun startsPausesFinishesAndClosesTheDay() {
        signIn(context, "79990000061")
        val database = ProductDatabase(context)
        database.saveConfig(testConfig)
        // The sync of the account screen makes this device the writer (the owner of the store).
        assertEquals("saved", attemptAccountSync(context, consent = true, hasData = true).screen)
        val installation = AuthStore.installation(context)
        val runtime = UnifiedRuntime(database, installation)
        // The day is yesterday in the config's zone, so every timestamp used lies before the
        // currentTimeMillis passed as now.
        val day = LocalDate.now(ZoneId.of(testConfig.zone)).minusDays(1)
        val start = day.atTime(9, 0).atZone(ZoneId.of(testConfig.zone)).toInstant().toEpochMilli()
        val hour = 3_600_000L

        // The first shift of a legacy account turns the unified store on (AzimuthActivity.startLegacy).
        val shift = Shift("u1", start, null, 1000, null, testConfig, standalone = true)
        UnifiedClient.startLegacy(context, database, database.loadForUi(installation), shift, start)
        // fresh() re-reads the unified storage, so each command or completion is built on the
        // state left by the previous step. It fails if startLegacy did not turn the store on.
        fun fresh() = requireNotNull(UnifiedAccountStorage(database).read())
        // Pauses u1 one hour after start (10:00) with no observed orders.
        runtime.command(fresh(), UnifiedInteraction.command(fresh(), "pause", "u1", start + hour, observedOrderIds = emptyList()), System.currentTimeMillis())
        runtime.refresh(System.currentTimeMillis())
        assertEquals(true, database.loadForUi(installation).shifts.single().paused)

        val open = UnifiedPresentation.snapshot(fresh())
        // The completion ends the day at start + 3 h with end odometer 1100 and records 500_000
        // (5000 ₽) of income for that day.
        val completion = DayCompletion(open.shifts.single(), requireNotNull(open.dayBook), start + 3 * hour, 1100, mapOf(day to 500_000L))
        runtime.completeForm(fresh(), completion, System.currentTimeMillis(), start + 3 * hour, emptyList())
        runtime.refresh(System.currentTimeMillis())

        val closed = database.loadForUi(installation)
        val finished = closed.shifts.single()
        assertEquals(start + 3 * hour, finished.endedAt)
        assertEquals(1100L, finished.endOdometer)
        assertEquals(500_000L, closed.dayBook!!.records.single { it.day == day }.income)
        val total = DayAccounting.calculate(closed, System.currentTimeMillis()).single { it.day == day }
        // One hour worked (9:00 to the pause at 10:00), 100 km: rent 2000 ₽ and 8 l of fuel at 60 ₽.
        assertEquals(3_600_000L, total.workMillis)
        // Costs are rent 200_000 plus fuel 100 km × 800/100 × 6_000 / 100 = 48_000, giving
        // 248_000. Net is 500_000 − 248_000 = 252_000, all in kopecks.
        assertEquals(listOf(500_000L, 248_000L, 252_000L), listOf(total.knownIncome, total.costs, total.net).map { it!!.toLong() })
    }
}
