/*
 * Renders the product screens in a ComponentActivity inside AzimuthTheme and drives them through
 * their semantics nodes. It clicks by text or test tag, types through SetText, and reads all texts
 * in screen order. Data is written with ProductDatabase before a screen opens. The simpler tests
 * pass a loaded snapshot and record callbacks in lists, while legacyApp wires ProductApp's
 * handlers to the database, so a click writes and the screen reloads. Every action ends in
 * settle(), so each assertion sees the frame after the action. A value is read as the text that
 * follows its label.
 */
package ru.dalvitra.driverassistant.product

import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import ru.dalvitra.driverassistant.ComposeProbe
import ru.dalvitra.driverassistant.auth.AuthSession
import java.time.Duration
import java.time.LocalDate

// Opens the product screens on their own with data made through ProductDatabase and reads them.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ProductScreensTest {
    /**
     * One store per test instance, closed in close().
     */
    private val database = ProductDatabase(ApplicationProvider.getApplicationContext())
    // Rent 2000 ₽ a day, fuel 8 l per 100 km at 60 ₽; from 2024-05-01 09:00 Moscow time.
    private val config = DriverConfig(1000, 200_000, 0, 800, 6_000, 0, 0, 0, 10_000, zone = "Europe/Moscow")
    private val start = 1_714_543_200_000L
    private val hour = 3_600_000L
    /**
     * Null until the first show(); show() and close() destroy it, so no two activities are alive
     * at once.
     */
    private var shown: ActivityController<ComponentActivity>? = null
    private lateinit var activity: ComponentActivity

    // Runs the frame still due, else Compose's frame clock (one per JVM) waits for it in the next test.
    @After fun close() { shown?.pause()?.stop()?.destroy(); settle(); database.close() }

    // Hosts [content] in a plain activity (the previous one is closed, so its texts don't mix in).
    private fun show(content: @Composable () -> Unit) {
        shown?.pause()?.stop()?.destroy()
        shown = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity = shown!!.get()
        activity.setContent { AzimuthTheme { content() } }
        settle()
    }

    // Sends the state written outside composition (Compose's own observer of it runs only in the
    // first test of the JVM), then runs the main looper's tasks of the next 300 ms. ComposeProbe.settle
    // idles until no frame is due, which never comes while a ShiftForm bottom sheet is open here.
    private fun settle() {
        Snapshot.sendApplyNotifications()
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + 300
        while (SystemClock.uptimeMillis() < end) {
            // The paused looper reports ZERO when nothing is queued, and runOneTask moves the
            // clock to the task's time, so the loop stops on an empty queue or on a task past the
            // 300 ms window.
            val next = looper.nextScheduledTaskTime
            if (next == Duration.ZERO || next.toMillis() > end) return
            looper.runOneTask()
        }
    }

    private fun texts() = ComposeProbe.texts(activity)

    private fun act(matches: (SemanticsNode) -> Boolean, what: String) {
        // Takes the first matching node that has a click action; if none matches, the test fails
        // and lists the screen's texts.
        val node = ComposeProbe.nodes(activity).firstOrNull { matches(it) && it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: error("nothing to click: $what; texts=${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }
    /**
     * The node's text list must hold the label exactly; a partial text does not match.
     */
    private fun click(label: String) = act({ n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }, label)
    private fun clickTag(tag: String) = act({ it.config.getOrNull(SemanticsProperties.TestTag) == tag }, tag)

    // Types into the text field whose label (content description or text) is [label].
    private fun type(label: String, value: String) {
        // The label may be the field's content description or one of its texts; first() throws if
        // no editable field matches.
        val field = ComposeProbe.nodes(activity).first { node ->
            node.config.getOrNull(SemanticsActions.SetText) != null &&
                (node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }).contains(label)
        }
        // SetText replaces the field's whole value with [value].
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    // Two closed days of the day book, 1 and 2 May, 09:00–11:00 and 100 km each: 5000 ₽ and
    // 3000 ₽ on hand; the second shift pauses 10:00–10:30.
    private fun twoDays(): ProductSnapshot {
        // The profile's terms begin before both days.
        database.createDayProfile(config, DayTerms(LocalDate.of(2024, 4, 1), 200_000, 0, 0, "daily", 0, false, 0, 10_000, false))
        listOf(500_000L, 300_000L).forEachIndexed { index, income ->
            val at = start + index * 24 * hour
            // Day index n starts n days after start at odometer 1000 + 100n, and is marked
            // standalone for the day book.
            val shift = Shift.start("d$index", at, 1000L + index * 100, config).copy(standalone = true)
            // Each day book write passes the version it replaces, and a new shift has none.
            database.saveDayShift(shift, null, at)
            if (index == 1) {
                // On the second day only, the shift pauses at +1 h and resumes at +1 h 30 min, a
                // 30-minute pause; each save passes the copy it replaces.
                val paused = shift.pause(at + hour)
                database.saveDayShift(paused, shift, at + hour)
                database.saveDayShift(paused.resume(at + 90 * 60_000), paused, at + 2 * hour)
            }
            // The completion form must match the stored shift and day book, so both are reloaded
            // after the writes.
            val state = database.load()
            val open = state.shifts.single { it.id == shift.id }
            // Ends at +2 h after 100 km and books that day's income; the day is completed an hour
            // later.
            database.completeDay(DayCompletion(open, state.dayBook!!, at + 2 * hour, 1100L + index * 100, mapOf(LocalDate.of(2024, 5, 1 + index) to income)), at + 3 * hour)
        }
        return database.load()
    }

    @Test
    fun historyListsTheMonthsDaysWithTheirNetAndOpensADay() {
        val state = twoDays()
        val days = mutableListOf<String?>()
        // dayChanged records each day the screen opens, as an ISO date string.
        show { HistoryScreen(state, start + 48 * hour, false, Modifier, {}, {}, {}, {}, dayChanged = { days += it }) }
        // Net = on hand − rent 2000 ₽ − fuel 100 km × 8 l × 60 ₽ (480 ₽); the month sums both days
        // over 4 h and 200 km.
        val list = texts()
        // Day 1: 5000 − 2000 − 480 = 2520 ₽; day 2: 3000 − 2000 − 480 = 520 ₽.
        assertTrue(list.toString(), list.containsAll(listOf("Май 2024", "1 мая, среда", money(252_000L), "2 мая, четверг", "520 ₽")))
        // The expected values fit the month's 3040 ₽ over the 3 h 30 min worked, without the
        // pause: about 868.57, shown as 869 ₽; over 200 km it is 15.20, shown as 15 ₽.
        assertEquals(listOf(money(304_000L), money(86_900L), money(1_500L)), listOf("Доход", "В час", "В км").map { list[list.indexOf(it) + 1] })
        click("1 мая, среда")
        assertEquals(listOf<String?>("2024-05-01"), days)
        assertTrue(texts().containsAll(listOf("Детали дня", "09:00–11:00", "Работа 2 ч 0 мин · 100 км")))
    }

    @Test
    fun dayDetailsCardSplitsTheDaysMoneyAndTime() {
        val state = twoDays()
        // initialDay opens the second day's details directly.
        show { HistoryScreen(state, start + 48 * hour, false, Modifier, {}, {}, {}, {}, initialDay = "2024-05-02") }
        val card = texts()
        fun value(label: String) = card[card.indexOf(label) + 1]
        assertEquals("520 ₽", value("Чистыми за день"))
        assertEquals(money(300_000L), value("Доход на руки"))
        // 2000 ₽ of rent plus 480 ₽ of fuel, shown with a minus sign.
        assertEquals("-" + money(248_000L), value("Все расходы и удержания"))
        // The 30-minute pause is left out of the two hours of work.
        assertEquals(listOf("0 ч 30 мин", "1 ч 30 мин", "100 км"), listOf("Паузы", "Работа", "Пробег").map(::value))
        assertEquals(listOf("-" + money(200_000L), "-480 ₽"), listOf("Аренда", "Топливо").map(::value))
        assertTrue(card.toString(), card.containsAll(listOf("09:00–11:00", "Пауза 10:00–10:30")))
    }

    @Test
    fun profileShowsTheAccountAndKeepsAnActiveShiftOnLogout() {
        database.saveConfig(config)
        database.saveShift(Shift.start("s1", start, 1000, config))
        val state = database.load()
        val calls = mutableListOf<String>()
        show {
            // The session comes through LocalPilotSession, and its logout only records that it was
            // called.
            CompositionLocalProvider(LocalPilotSession provides PilotSession(phone = "79991234567", connected = false, logout = { calls += "logout" })) {
                ProfileScreen(state, Modifier, {}, {}, {}, {}, openActive = { calls += "active" })
            }
        }
        // The phone number shows only its last two digits.
        assertTrue(texts().containsAll(listOf("+7 ••• ••• •• 67", "Без подключения к парку", "Москва · UTC+3", "Вводишь в конце смены")))
        // With a shift still active, logout asks first instead of calling logout.
        click("Выйти из аккаунта")
        assertTrue(texts().contains("Смена ещё не завершена"))
        click("Вернуться к смене")
        // Going back to the shift calls openActive only, and logout never ran.
        assertEquals(listOf("active"), calls)
    }

    @Test
    fun categorySettingsCountActiveAndHiddenCategoriesAndShowARule() {
        database.saveConfig(config)
        // A custom category with a recurring rule of 1500 ₽ every 7 days.
        database.saveCategory(ExpenseCategory("own", "Стоянка", rules = listOf(RecurringRule("Стоянка", 150_000, 7, "2024-05-01"))), null)
        // A default category is saved as hidden, with the default itself as its previous version.
        database.saveCategory(ExpenseCategories.initial[1].copy(hidden = true), ExpenseCategories.initial[1])
        val state = database.load()
        show { CategorySettings(state, false, {}, { _, _ -> }, { _, _, _, _ -> }) }
        val active = texts()
        // The counts split the active categories from the hidden ones, and the rule's line shows
        // its amount and period.
        assertTrue(active.toString(), active.containsAll(listOf("Активные · 5", "Скрытые · 1", "Обед", "Стоянка", "${money(150_000L)} · каждые 7 дн.")))
        assertTrue(!active.contains("Мойка"))
    }

    @Test
    fun aCategoryRenameRefusesATakenNameAndSavesANewOne() {
        database.saveConfig(config)
        show {
            // The state lives in remember, so save can replace it with a reload, which redraws the
            // list.
            var state by remember { mutableStateOf(database.load()) }
            // save stores the category, reloads, then calls done so the form can show its result.
            CategorySettings(state, false, {}, database::saveDraft, save = { category, previous, key, done ->
                database.saveCategory(category, previous, key); state = database.load(); done()
            })
        }
        click("Обед")
        // The name field opens through its test tag.
        clickTag("category-edit-name")
        // The taken-name check ignores case: "мойка" collides with an existing category.
        type("Название", "мойка")
        click("Сохранить")
        assertTrue(texts().contains("Такая категория уже есть"))
        // The double space is collapsed, as the stored name shows.
        type("Название", "Обед  в кафе")
        click("Сохранить")
        // The default category keeps its id under the new name.
        assertEquals("Обед в кафе", database.load().categories.single { it.id == "default:lunch" }.name)
        assertTrue(texts().containsAll(listOf("Сохранено", "Обед в кафе")))
    }

    @Test
    fun anOperationFormRefusesAnEmptyAmount() {
        database.saveConfig(config)
        val saved = mutableListOf<Expense>()
        show {
            // The form gets a new open shift and records each saved expense; its last argument is
            // the time, an hour into the shift.
            OperationForm(Shift.start("s1", start, 1000, config), null, null, null, emptyList(), false, {}, {}, { saved += it }, {}, {}, {}, { _, _ -> }, start + hour)
        }
        // Saving with no amount must show the whole-rouble error and save nothing.
        click("Сохранить")
        assertTrue(texts().contains("Введите сумму целыми рублями"))
        assertEquals(emptyList<Expense>(), saved)
        click("Обед")
        type("Сумма", "350")
        click("Сохранить")
        // 350 ₽ is stored as 35 000 kopecks under the chosen category.
        assertEquals(listOf("Обед" to 35_000L), saved.map { it.category to it.amount })
    }

    @Test
    fun accountGateBlocksAnEmptyOrForeignDeviceAndAsksASignedOutOneToSignIn() {
        val calls = mutableListOf<String>()
        // Each call reloads the store and opens the gate anew; reauthenticate records the user id,
        // or "signed out" when there is no session.
        fun gate(auth: AuthSession?) {
            val state = database.load()
            show {
                CompositionLocalProvider(LocalPilotSession provides PilotSession(auth = auth, reauthenticate = { calls += auth?.userId ?: "signed out" })) {
                    AccountGate(state, true, {}) { AccountSyncCard() }
                }
            }
        }
        // An expiry of Long.MAX_VALUE keeps the session valid.
        val user = AuthSession("+79990000001", "u2", "token", Long.MAX_VALUE)
        // A signed-in user on an empty device waits for the account's history.
        gate(user)
        assertTrue(texts().toString(), texts().contains("Загружаем твою историю"))
        // A signed-out device with local data shows the content, with the card asking to sign in.
        database.saveConfig(config)
        gate(null)
        assertTrue(texts().contains("Нужно подтвердить вход"))
        click("Подтвердить вход")
        // The store claimed by another user blocks a new one.
        AccountSyncStore(database).claim("u1", JSONObject().put("revision", 0).put("generation", 0), false)
        gate(user)
        assertTrue(texts().contains("На этом устройстве сохранена история другого номера. Войди с прежним номером."))
        click("Подтвердить вход")
        // One sign-in request from each state, in order: the signed-out device, then the foreign
        // one.
        assertEquals(listOf("signed out", "u2"), calls)
    }

    private val now = System.currentTimeMillis()
    // The last hours; in a month's first hours they began in the month before, which openShift steps back to.
    private val at = now - 3 * hour

    // Saves [cfg] and a closed shift "s1" of 100 km in the store of an install without a day book.
    private fun closedShift(cfg: DriverConfig = config, change: (Shift) -> Shift = { it }) {
        database.saveConfig(cfg)
        // Ends two hours after at, which is an hour before now; 1000 to 1100 km is 100 km.
        database.saveShift(change(Shift("s1", at, minOf(at + 2 * hour, now), 1000, 1100, cfg)))
    }

    // ProductApp over the database, each handler writing as AzimuthActivity's does without a unified
    // document; the screen reloads after a write.
    private fun legacyApp() = show {
        var state by remember { mutableStateOf(database.load()) }
        // The reload runs before done, so the screen already holds the stored data when the
        // handler's caller goes on.
        fun write(done: () -> Unit, change: () -> Unit) { change(); state = database.load(); done() }
        // Handlers the tests don't use do nothing, and the one that calls error fails the test if
        // it is ever called.
        ProductApp(
            state, false, true, { _, _ -> }, { _, _ -> }, { shift, done -> write(done) { database.updateShift(shift) } }, { error(it) }, {}, { _, _ -> },
            { p, done -> write(done) { database.applyShiftUpdates(p) } }, database::saveDraft, { id, e, key, done -> write(done) { database.saveExpense(id, e, key) } },
            { p, key, done -> write(done) { database.correctEnergy(p, key) } }, { odometer, done -> write(done) { database.recordMaintenance(odometer) } },
            { p, key, done -> write(done) { database.payMaintenance(p, key) } }, { p, done -> write(done) { database.correctInsurance(p) } },
            { c, old, key, done -> write(done) { database.saveCategory(c, old, key) } }, { _, _ -> }, { p, key, done -> write(done) { database.applyAssignment(p, key) } },
            { _, _, _, _ -> }, { _, _ -> }, { _, _ -> }, { _, _ -> }, {}, { id, income, iid, key, done -> write(done) { database.saveIncome(id, income, iid, key) } },
            null, {}, { _, _, _, _ -> }, { _, _, _ -> }, { _, _, _ -> }, { _, _, _, _ -> }, { _, _ -> }, { _, _ -> }, { _, _ -> },
        )
    }

    private fun openShift() {
        legacyApp()
        // Opens History, moves to the month of the single stored shift, and opens that shift by
        // its date range.
        click("История")
        val shift = database.load().shifts.single()
        historyMonthOf(activity, shift, ::click, ::settle)
        click(shiftDateRange(shift, false))
    }

    // The confirm button of the dialog on top (the last clickable node; AlertDialog puts it after dismiss).
    private fun confirm() = ComposeProbe.nodes(activity).last { it.config.getOrNull(SemanticsActions.OnClick) != null }
        .config[SemanticsActions.OnClick].action!!.invoke().also { settle() }

    /**
     * A trip from 10 to 20 minutes after at, inside closedShift's shift; the updates test reads 50
     * 000 as its accrued amount.
     */
    private fun order(id: String) = IncomingOrder(id, 1, "test", at + 600_000, at + 1_200_000, 50_000, 5_000, 2_000, 0, 10_000)

    @Test
    fun theInsuranceShareOfAShiftShowsItsPreviewThenSaves() {
        // Monthly insurance of 3100 ₽; InsuranceLedger.begin gives the shift its share before it
        // is saved.
        closedShift(config.copy(insurance = 310_000, insurancePeriod = "monthly")) { InsuranceLedger.begin(database.load(), it, now) }
        // The share is read back so the preview can be checked against it.
        val share = database.load().shifts.single().insuranceAmount()
        openShift()
        click("Доля страховки")
        type("Страховка", "250")
        click("Проверить")
        // The preview shows the old share changing to 250 ₽ before anything is written.
        assertTrue(texts().toString(), texts().contains("Страховка: ${money(share)} → ${money(25_000L)}"))
        click("Применить изменения")
        assertEquals(25_000L, database.load().shifts.single().insurance)
    }

    @Test
    fun theUpdatesOfAShiftShowTheirPreviewAndApply() {
        // A trip received before the car was set up waits for its shift's updates to be applied.
        database.receiveOrders(listOf(order("o1")), now)
        closedShift()
        openShift()
        click("Обновления смены")
        // The 430 ₽ on hand fits the 500 ₽ accrued less the order's 50 ₽ and 20 ₽.
        assertTrue(texts().toString(), texts().containsAll(listOf("Заказ o1", "Начислено: Нет данных → ${money(50_000L)}", "На руки: ${money(0L)} → ${money(43_000L)}")))
        click("Применить")
        assertEquals(listOf("o1"), database.load().shifts.single().trips.map { it.id })
    }

    @Test
    fun anIncompleteOrderBlocksTheUpdatesOfItsShift() {
        // Without a gross amount, the order lacks the data its calculation needs.
        database.receiveOrders(listOf(order("o1").copy(gross = null)), now)
        closedShift()
        openShift()
        click("Обновления смены")
        assertTrue(texts().toString(), texts().containsAll(listOf("Заказ o1", "Недостаточные или некорректные данные для расчёта")))
    }

    @Test
    fun historyListsOnlyThePickedMonthsShifts() {
        closedShift()
        // A second shift at the fixed start, in an earlier month than the recent shift.
        database.saveShift(Shift("s0", start, start + 2 * hour, 900, 1000, config))
        legacyApp()
        click("История")
        val (early, recent) = database.load().shifts.sortedBy { it.startedAt }
        // Picks the recent shift's month, where only that shift should show.
        historyMonthOf(activity, recent, ::click, ::settle)
        assertTrue(texts().toString(), shiftDateRange(recent, false) in texts() && shiftDateRange(early, false) !in texts())
    }

    @Test
    fun analyticsStepsBackADayAndBackReturnsToTheLeaders() {
        closedShift()
        legacyApp()
        click("Лидеры")
        click("Посмотреть аналитику")
        // The shown day is the one text in ISO date form.
        fun day() = LocalDate.parse(texts().single { Regex("\\d{4}-\\d{2}-\\d{2}").matches(it) })
        val shown = day()
        // "‹" steps back one day.
        click("‹")
        assertEquals(shown.minusDays(1), day())
        // The system back action from analytics returns to the Leaders screen.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertTrue(texts().toString(), texts().contains("Посмотреть аналитику"))
    }

    @Test
    fun tripsWithoutAShiftAreAssignedToANewPastShift() {
        database.saveConfig(config)
        // A config is saved but no shift, so the order is listed among the trips without a shift.
        database.receiveOrders(listOf(order("o1")), now)
        legacyApp()
        click("История")
        click("Поездки без смены (1)")
        // Selects the order by its test tag, then asks for a new past shift to take it.
        clickTag("incoming-select-o1")
        click("Выбрать смену")
        click("Создать прошлую смену")
        click("Создать и назначить")
        assertEquals(listOf("o1"), database.load().shifts.single().trips.map { it.id })
    }

    @Test
    fun aFuelAndAServicePaymentShowTheirPreviewsAndSave() {
        closedShift(config.copy(maintenancePrice = 100_000))
        // A fuel purchase of 3000 ₽, entered at 60 ₽ a litre.
        database.saveExpense("s1", Expense("e1", "Топливо", 300_000, "", at, EnergyPurchase("fuel", "3000", "60", null)), "k")
        // MaintenanceFund.preview builds a 5000 ₽ service payment at odometer 1050 before
        // payMaintenance saves it.
        database.payMaintenance(MaintenanceFund.preview(database.load(), "s1", "t1", Expense("t1", "ТО", 500_000, "", at, serviceOdometer = 1050)), "k")
        openShift()
        click("Заправка")
        // Changing the price reprices the shift's fuel use.
        type("Цена за литр", "50")
        click("Сохранить заправку")
        // 100 km at 8 l per 100 km: 480 ₽ at 60 ₽ a litre, 400 ₽ at 50 ₽.
        assertTrue(texts().toString(), texts().any { it.endsWith("${money(48_000L)} → ${money(40_000L)}") })
        // The save waits for confirmation in a dialog before it writes.
        confirm()
        assertEquals("50", database.load().shifts.single().expenses.single { it.id == "e1" }.energy!!.priceInput)
        click("ТО")
        type("Стоимость ТО", "6000")
        click("Сохранить ТО")
        // Raising the service cost to 6000 ₽ shows the old and new payment before saving.
        assertTrue(texts().toString(), texts().containsAll(listOf("Оплата ТО", "Оплата: ${money(500_000L)} → ${money(600_000L)}")))
        click("Изменить")
        assertEquals(600_000L, database.load().shifts.single().expenses.single { it.id == "t1" }.amount)
    }

    @Test
    fun theCarProfileMarksTheServiceDone() {
        closedShift(config.copy(maintenancePrice = 100_000))
        legacyApp()
        click("Профиль")
        click("Автомобиль и расходы")
        click("Записать обслуживание")
        // The prompt names 1100 km, the closed shift's end odometer, as the last known mileage.
        assertTrue(texts().contains("Укажите одометр на момент ТО. Последний известный пробег: 1100 км."))
        type("Пробег при ТО, км", "1050")
        click("Выполнил")
        // The entered 1050 is stored as the last maintenance odometer.
        assertEquals(1050L, database.load().config!!.lastMaintenanceOdometer)
    }

    @Test
    fun anIncomeOfAShiftIsEditedInTheOperationForm() {
        closedShift()
        // A manual tip income of 500 ₽ on the closed shift.
        database.saveIncome("s1", ManualIncome("i1", "Чаевые", 50_000, "", at), "i1", "k")
        openShift()
        // The income opens through its category label, then the edit action.
        click("Чаевые")
        click("Редактировать")
        type("Сумма", "700")
        click("Сохранить")
        // 700 ₽ replaces the old amount and is stored as 70 000 kopecks.
        assertEquals(70_000L, database.load().shifts.single().incomes.single().amount)
    }
}
