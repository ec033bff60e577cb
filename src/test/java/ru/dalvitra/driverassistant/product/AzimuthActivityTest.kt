package ru.dalvitra.driverassistant.product

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import ru.dalvitra.driverassistant.ComposeProbe
import ru.dalvitra.driverassistant.MainActivity
import ru.dalvitra.driverassistant.StandInServers
import ru.dalvitra.driverassistant.auth.AuthFailure
import ru.dalvitra.driverassistant.auth.AuthStore
import ru.dalvitra.driverassistant.auth.HttpAuthApi
import ru.dalvitra.driverassistant.stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class AzimuthActivityTest {
    @get:Rule val servers = StandInServers()
    private val screens = mutableListOf<ActivityController<AzimuthActivity>>()

    // Closed after each test: a Compose frame left pending stalls every later Compose test in the JVM.
    @After fun close() {
        screens.forEach { it.pause().stop().destroy() }
        ComposeProbe.settle()
    }

    // By default Robolectric answers each vsync request at once (it advances the clock and posts the
    // frame as due), so a composable that asks for a frame on every frame - the Popup of a contextual
    // hint over the day-book home polls its position so - kept the main looper's idle() from ever
    // ending. Paused, a frame comes only as ComposeProbe.settle() advances the clock.
    @Before fun pauseFrames() = ShadowChoreographer.setPaused(true)

    @After fun resumeFrames() = ShadowChoreographer.setPaused(false)

    // Waits until [text] shows, or with [shown] false until it is gone.
    private fun waitFor(activity: Activity, text: String, shown: Boolean = true) {
        repeat(400) {
            ComposeProbe.settle()
            if (ComposeProbe.texts(activity).any { it.contains(text) } == shown) return
            Thread.sleep(50)
        }
        error("'$text' ${if (shown) "never showed" else "stayed"}; texts=${ComposeProbe.texts(activity)}")
    }

    // Clicks the last node labelled [label]: the one on a sheet above the screen.
    private fun clickLast(activity: Activity, label: String) {
        ComposeProbe.nodes(activity).last { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } && n.config.getOrNull(SemanticsActions.OnClick) != null
        }.config[SemanticsActions.OnClick].action!!.invoke()
        ComposeProbe.settle()
    }

    // Stops the stand-ins and holds their port with a socket that drops every connection, or with
    // [hold] keeps each one open and unanswered until the socket closes.
    private fun offline(hold: Boolean = false): ServerSocket {
        StandIns.stop()
        val socket = ServerSocket()
        val held = mutableListOf<Socket>()
        while (!socket.isBound) try { socket.bind(InetSocketAddress("127.0.0.1", 443)) } catch (_: BindException) { Thread.sleep(200) }
        thread(isDaemon = true) {
            while (!socket.isClosed) runCatching { socket.accept().let { if (hold) held += it else it.close() } }
            held.forEach(Socket::close)
        }
        return socket
    }

    // [label] is followed on screen by [value].
    private fun assertShows(activity: Activity, label: String, value: String) =
        assertTrue("$label $value: ${ComposeProbe.texts(activity)}", (label to value) in ComposeProbe.texts(activity).zipWithNext())

    // Adds an operation of [kind] ("Доход" or "Расход") in [category] to the open shift.
    private fun addOperation(activity: Activity, kind: String, category: String, amount: String) {
        ComposeProbe.click(activity, "+ Расход")
        waitFor(activity, "Новая операция")
        ComposeProbe.click(activity, kind)
        ComposeProbe.click(activity, category)
        type(activity, "Сумма", amount)
        ComposeProbe.click(activity, "Сохранить")
        waitFor(activity, "Новая операция", false)
    }

    // Types into the text field labelled [label].
    private fun type(activity: Activity, label: String, value: String) {
        val field = ComposeProbe.nodes(activity).first { node ->
            node.config.getOrNull(SemanticsActions.SetText) != null &&
                (node.config.getOrNull(SemanticsProperties.Text).orEmpty() + node.children.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }).any { it.text == label }
        }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        ComposeProbe.settle()
    }

    private fun signIn(phone: String, code: (String) -> String): Activity {
        val activity = Robolectric.buildActivity(AzimuthActivity::class.java).setup().also { screens += it }.get()
        waitFor(activity, "Войти по номеру телефона")
        ComposeProbe.click(activity, "Войти по номеру телефона")
        return enterPhone(activity, phone, code)
    }

    // Signs in, passes the permissions step, fills the car and its costs and picks [tax]: the day-book home.
    private fun setUp(phone: String, tax: String = "Не указан"): Activity {
        val activity = signIn(phone) { it }
        waitFor(activity, "Разрешения приложения")
        ComposeProbe.click(activity, "Продолжить")
        waitFor(activity, "Автомобиль")
        type(activity, "Пробег по одометру", "120000")
        type(activity, "Расход топлива", "8")
        type(activity, "Цена топлива", "60")
        type(activity, "Стоимость ТО", "10000")
        type(activity, "Интервал ТО", "10000")
        ComposeProbe.click(activity, "Сохранить")
        waitFor(activity, "Расходы автомобиля")
        ComposeProbe.click(activity, "Продолжить")
        waitFor(activity, "Налоговый статус")
        ComposeProbe.click(activity, tax)
        ComposeProbe.click(activity, "Сохранить")
        waitFor(activity, "Смена не начата")
        return activity
    }

    @Test
    fun signsInAndSetsUpTheDayBook() {
        val activity = setUp("79990000021")
        assertTrue(ComposeProbe.texts(activity).containsAll(listOf("Начать смену", "История", "Аналитика", "Профиль")))
    }

    // A tall screen keeps the day rows of history and the totals of analytics in their lazy lists.
    @Test
    @Config(qualifiers = "w411dp-h1600dp")
    fun runsAShiftAndShowsItsDayInHistoryAndAnalytics() {
        val activity = setUp("79990000023")
        startShift(activity)
        addOperation(activity, "Доход", "Чаевые", "500")
        addOperation(activity, "Расход", "Мойка", "300")
        assertShows(activity, "Дополнительные доходы", "500 ₽")
        assertShows(activity, "Расходы дня", "300 ₽")
        ComposeProbe.click(activity, "Завершить")
        waitFor(activity, "Завершить и сохранить")
        type(activity, "Пробег в конце смены", "120150")
        type(activity, ComposeProbe.texts(activity).first { it.startsWith("Доход за ") }, "800")
        ComposeProbe.click(activity, "Завершить и сохранить")
        waitFor(activity, "Итоги дня")
        assertShows(activity, "Ручной доход на руки", "800 ₽")
        assertShows(activity, "Чистыми за день", "130 ₽")
        ComposeProbe.click(activity, "На главную")
        ComposeProbe.click(activity, "История")
        waitFor(activity, "Дни")
        val day = LocalDate.now().format(DateTimeFormatter.ofPattern("d MMMM, EEEE", Locale.forLanguageTag("ru-RU")))
        assertShows(activity, day, "130 ₽")
        ComposeProbe.click(activity, "Аналитика")
        waitFor(activity, "Смен")
        assertShows(activity, "Смен", "1")
        // The day's net heads the totals of the period.
        assertTrue(ComposeProbe.texts(activity).contains("130 ₽"))
    }

    @Test
    fun changesTheRentInTheProfile() {
        val activity = setUp("79990000024")
        ComposeProbe.click(activity, "Профиль")
        waitFor(activity, "Собственный автомобиль")
        changeRent(activity)
        // A fresh start reads the rent back from the database.
        val again = Robolectric.buildActivity(AzimuthActivity::class.java).setup().also { screens += it }.get()
        waitFor(again, "Смена не начата")
        ComposeProbe.click(again, "Профиль")
        waitFor(again, "· Аренда")
    }

    @Test
    fun theSignInRefusesAShortPhoneAndReportsANetworkFailure() {
        val activity = Robolectric.buildActivity(AzimuthActivity::class.java).setup().also { screens += it }.get()
        waitFor(activity, "Войти по номеру телефона")
        ComposeProbe.click(activity, "Войти по номеру телефона")
        type(activity, "Телефон", "+7999")
        val request = ComposeProbe.nodes(activity).first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Получить код" } }
        assertTrue(SemanticsProperties.Disabled in request.config)
        request.config.getOrNull(SemanticsActions.OnClick)?.action?.invoke()
        ComposeProbe.settle()
        assertTrue(ComposeProbe.texts(activity).contains("Номер телефона"))
        type(activity, "Телефон", "+79990000025")
        offline().use {
            ComposeProbe.click(activity, "Получить код")
            waitFor(activity, "Не удалось запросить код. Проверь интернет и попробуй позже.")
        }
        assertNull(StandIns.signIn.code("79990000025"))
    }

    @Test
    fun aWrongCodeIsRefused() {
        val activity = signIn("79990000022") { "%06d".format((it.toInt() + 1) % 1_000_000) }
        waitFor(activity, "Неверный код")
        assertTrue(ComposeProbe.texts(activity).contains("Код из SMS"))
    }

    // The sign-in's phone step, then the code [code] makes of the one sent.
    private fun enterPhone(activity: Activity, phone: String, code: (String) -> String): Activity {
        type(activity, "Телефон", "+$phone")
        ComposeProbe.click(activity, "Получить код")
        waitFor(activity, "Код из SMS")
        type(activity, "Код", code(StandIns.signIn.code(phone)!!))
        ComposeProbe.click(activity, "Войти")
        return activity
    }

    // From the profile: the car form, then its costs with a rent of 2500 ₽ a day.
    private fun changeRent(activity: Activity) {
        ComposeProbe.click(activity, "Автомобиль и расходы")
        waitFor(activity, "Пробег по одометру")
        ComposeProbe.click(activity, "Сохранить")
        waitFor(activity, "Расходы автомобиля")
        type(activity, "Стоимость суток, ₽", "2500")
        ComposeProbe.click(activity, "Сохранить")
        waitFor(activity, "· Аренда")
    }

    // From the day book's home tab: "Начать смену" at the known odometer.
    private fun startShift(activity: Activity) {
        ComposeProbe.click(activity, "Смена")
        ComposeProbe.click(activity, "Начать смену")
        waitFor(activity, "Пробег, км")
        clickLast(activity, "Начать смену")
        waitFor(activity, "Смена идёт")
    }

    // Профиль → "Сохранить в аккаунте" → "Привязать и сохранить": the consent round binds the day book.
    private fun bind(activity: Activity) {
        ComposeProbe.click(activity, "Профиль")
        waitFor(activity, "Сохранить в аккаунте")
        ComposeProbe.click(activity, "Сохранить в аккаунте")
        waitFor(activity, "Привязать и сохранить")
        ComposeProbe.click(activity, "Привязать и сохранить")
        waitFor(activity, "Сохранено в аккаунте")
    }

    // Binding turns the store to the account's format; the screen reloads it, so the rent and a start save at once.
    @Test
    fun changesTheRentAndStartsAShiftRightAfterBinding() {
        val activity = setUp("79990000026")
        bind(activity)
        changeRent(activity)
        startShift(activity)
    }

    // A park driver (stubs/data/park.json): once the first sync round stored the park's mode (the
    // profile's card shows), the day book starts the shift in that mode.
    @Test
    fun aParkDriverStartsAShiftInTheDayBook() {
        val activity = setUp("79990000035")
        ComposeProbe.click(activity, "Профиль")
        waitFor(activity, "Ещё не привязана к аккаунту")
        startShift(activity)
    }

    // The park saw [phone]'s driver offline, then back on the line 15 s ago.
    private fun backOnTheLine(phone: String) {
        val t = System.currentTimeMillis() / 1000
        StandIns.park.statusEvent(phone, listOf(Triple("offline", t - 900, t - 40), Triple("free", t - 15, t - 1)))
    }

    // Taps the notification's action [title]: it opens the stopped [screen] again.
    private fun tapNotification(screen: ActivityController<AzimuthActivity>, title: String) {
        val action = screen.get().getSystemService(NotificationManager::class.java).activeNotifications.single().notification.actions.single { it.title == title }
        screen.newIntent(shadowOf(action.actionIntent).savedIntent).restart().start().resume()
    }

    // A bound park driver whose day book has no unified document goes back on the line; the
    // notification's "Начать смену" opens the app, whose prompt starts the park shift.
    @Test
    fun aParkNotificationStartsTheShiftInTheDayBook() {
        val activity = setUp("79990000036")
        backOnTheLine("79990000036")
        bind(activity)
        ComposeProbe.click(activity, "Смена")
        val screen = screens.last().pause().stop()
        val notifications = activity.getSystemService(NotificationManager::class.java)
        // Leaving the app posts the notification from the io thread.
        val until = System.currentTimeMillis() + 10_000
        while (notifications.activeNotifications.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(50)
        tapNotification(screen, "Начать смену")
        waitFor(activity, "Начать смену в Азимуте?")
        clickLast(activity, "Начать смену")
        waitFor(activity, "Смена идёт")
        // The park shift is the day book's own: it pauses.
        ComposeProbe.click(activity, "Пауза")
        waitFor(activity, "Продолжить")
    }

    // A bound park driver's shift was paused in the background (saved as FleetPauseAction does); back
    // on the line, the notification's "Продолжить" opens the app, whose prompt, judged against the
    // reloaded store, resumes it.
    @Test
    fun aParkNotificationResumesAShiftPausedInTheBackground() {
        val activity = setUp("79990000038")
        bind(activity)
        startShift(activity)
        val screen = screens.last().pause().stop()
        ProductDatabase(activity).use { val open = it.activeShift()!!; it.saveDayShift(open.pause(System.currentTimeMillis()), open, System.currentTimeMillis()) }
        backOnTheLine("79990000038")
        // A background sync round observes the park's status and posts the notification.
        attemptAccountSync(activity, false, true)
        tapNotification(screen, "Продолжить")
        waitFor(activity, "Продолжить текущую смену?")
        clickLast(activity, "Продолжить")
        waitFor(activity, "Продолжить", false)
    }

    // Signing out and in again on the same phone keeps it the account's writer: the day book opens
    // and its next round saves, where a locked store would show "История на этом телефоне".
    @Test
    fun signsOutAndInAgainOnTheSamePhone() {
        val activity = setUp("79990000027")
        val codeSent = System.currentTimeMillis()
        bind(activity)
        ComposeProbe.click(activity, "Выйти из аккаунта")
        clickLast(activity, "Выйти")
        waitFor(activity, "Получить код")
        // The sign-in service sends the next code to the number a minute after the last.
        Thread.sleep(codeSent + 61_000 - System.currentTimeMillis())
        enterPhone(activity, "79990000027") { it }
        waitFor(activity, "Смена не начата")
        ComposeProbe.click(activity, "Профиль")
        waitFor(activity, "Сохранено в аккаунте")
    }

    // Итоги дня → Поделиться: the day card is written as a PNG and handed to the chooser.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sharesTheDayCard() {
        val activity = setUp("79990000041")
        startShift(activity)
        ComposeProbe.click(activity, "Завершить")
        waitFor(activity, "Завершить и сохранить")
        type(activity, "Пробег в конце смены", "120100")
        ComposeProbe.click(activity, "Завершить и сохранить")
        waitFor(activity, "Итоги дня")
        ComposeProbe.click(activity, "Поделиться")
        waitFor(activity, "Поделиться результатом")
        // A device draws the card before it can be tapped; Robolectric draws only on request.
        activity.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
        ComposeProbe.click(activity, "Поделиться")
        waitFor(activity, "Подготовка…", false)
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", sent.type)
        assertTrue(File(activity.cacheDir, "shares").listFiles()!!.single().length() > 0)
    }

    // Typed 123, back, reopened: the draft is kept; "Сбросить черновик" empties it.
    @Test
    fun resetsTheOperationDraft() {
        val activity = setUp("79990000042")
        startShift(activity)
        ComposeProbe.click(activity, "+ Расход")
        waitFor(activity, "Новая операция")
        type(activity, "Сумма", "123")
        (activity as AzimuthActivity).onBackPressedDispatcher.onBackPressed()
        waitFor(activity, "Новая операция", false)
        ComposeProbe.click(activity, "+ Расход")
        waitFor(activity, "Новая операция")
        val amounts = { ComposeProbe.nodes(activity).mapNotNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text } }
        assertTrue(amounts().toString(), "123" in amounts())
        ComposeProbe.click(activity, "Сбросить черновик")
        assertTrue(amounts().toString(), "123" !in amounts())
    }

    // On the profile: asks for the account's deletion and consents.
    private fun deleteAccount(activity: Activity) {
        ComposeProbe.click(activity, "Удалить аккаунт")
        ComposeProbe.click(activity, "Понимаю, что данные нельзя восстановить")
        ComposeProbe.click(activity, "Удалить навсегда")
    }

    @Test
    fun theProfileOpensTheConsoleAndDeletesTheAccount() {
        val activity = setUp("79990000043")
        ComposeProbe.click(activity, "Профиль")
        ComposeProbe.click(activity, "Настройки приложения")
        ComposeProbe.click(activity, "Меню разработчика")
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        (activity as AzimuthActivity).onBackPressedDispatcher.onBackPressed()
        ComposeProbe.settle()
        val token = AuthStore(activity).read().getJSONObject("session").getString("token")
        deleteAccount(activity)
        waitFor(activity, "Аккаунт удалён")
        assertEquals("account_deleted", assertThrows(AuthFailure::class.java) { HttpAuthApi("https://api.service.example").check(token) }.code)
        ComposeProbe.click(activity, "Понятно")
        assertTrue(shadowOf(activity.applicationContext.getSystemService(ActivityManager::class.java)).isApplicationUserDataCleared)
    }

    // With a shift open the deletion is refused, the account stays and its sync goes on.
    @Test
    fun anOpenShiftKeepsTheAccount() {
        val activity = setUp("79990000044")
        bind(activity)
        startShift(activity)
        ComposeProbe.click(activity, "Профиль")
        deleteAccount(activity)
        waitFor(activity, "Сначала заверши смену")
        waitFor(activity, "Сохранено в аккаунте")
        ComposeProbe.click(activity, "Вернуться к смене")
        waitFor(activity, "Сначала заверши смену", false)
    }

    // A phone that lost its day book loads it back from the account ("Продолжить здесь"); the
    // rounds of every minute after that run behind the screen and bring back no loading screen,
    // even when one stalls.
    @Test
    fun aRestoredDayBookSyncsBehindTheScreen() {
        val lost = setUp("79990000081")
        bind(lost)
        screens.removeAt(0).pause().stop().destroy()
        lost.deleteDatabase("azimuth_product_v1.db")
        val activity = Robolectric.buildActivity(AzimuthActivity::class.java).setup().also { screens += it }.get()
        val started = System.currentTimeMillis()
        waitFor(activity, "Продолжить здесь")
        ComposeProbe.click(activity, "Продолжить здесь")
        waitFor(activity, "Смена не начата")
        ComposeProbe.click(activity, "Профиль")
        waitFor(activity, "Сохранено в аккаунте")
        while (System.currentTimeMillis() - started < 50_000) { ComposeProbe.settle(); Thread.sleep(500) }
        // The round at the end of the first minute meets a server that never answers, and fails
        // once it hangs up.
        offline(hold = true).use {
            while (System.currentTimeMillis() - started < 70_000) {
                ComposeProbe.settle()
                assertTrue(ComposeProbe.texts(activity).toString(), "Сохраняем историю в аккаунте" !in ComposeProbe.texts(activity))
                Thread.sleep(500)
            }
        }
        waitFor(activity, "Не удалось связаться с сервером")
    }

    @Test
    fun theSetupSavesTheTaxStatus() {
        val activity = setUp("79990000045", "ИП на патенте")
        assertEquals("patent", ProductDatabase(activity).use { it.load().config!!.taxStatus })
    }

    // A store without a day book, filled by ProductDatabase's own calls, then the sign-in: the
    // legacy screens. In the last hour: shift s1 with a pause, the trip o1 across that pause (the
    // load sets it aside), then o2 with its park tip; shift s2 with a bonus lacking its taxes (an
    // update with an issue, and a notice naming s2).
    private fun legacyStore(phone: String): Activity {
        val now = System.currentTimeMillis()
        val t = { minutes: Long -> now - minutes * 60_000 }
        val config = testConfig
        ProductDatabase(ApplicationProvider.getApplicationContext()).use { db ->
            db.saveConfig(config)
            db.saveShift(Shift("s1", t(60), t(30), 1000, 1100, config, listOf(Pause(t(50), t(40)))))
            db.saveShift(Shift("s2", t(20), t(10), 1100, 1150, config))
            db.receiveOutside(OutsideOperation("fleet:transaction:t1", 1, "tip", OutsideOperations.today(t(36), "UTC").toString(), 10_000, "yandex_fleet", orderId = "o2", aggregator = 0, park = 0, accruedAt = t(36), deliveredAt = t(36), exactAmount = "10000"), now)
            db.receiveOutside(OutsideOperation("b1", 1, "bonus", OutsideOperations.today(t(15), "Europe/Moscow").toString(), 10_000, "mock", shiftId = "s2", aggregator = 0, park = 0, accruedAt = t(15), deliveredAt = t(15)), now)
            fun order(id: String, from: Long, to: Long) = IncomingOrder(id, 1, "test", t(from), t(to), 50_000, 5_000, 2_000, 0, 10_000)
            db.receiveOrders(listOf(order("o1", 52, 45), order("o2", 38, 35)), now)
        }
        val activity = signIn(phone) { it }
        waitFor(activity, "Разрешения приложения")
        ComposeProbe.click(activity, "Продолжить")
        waitFor(activity, "Начать смену")
        return activity
    }

    // История → the row of shift [id].
    private fun openShift(activity: Activity, id: String) {
        ComposeProbe.click(activity, "История")
        val shift = ProductDatabase(activity).use { db -> db.load().shifts.single { it.id == id } }
        historyMonthOf(activity, shift, { ComposeProbe.click(activity, it) }, ComposeProbe::settle)
        ComposeProbe.click(activity, shiftDateRange(shift, false))
        waitFor(activity, "Исправить данные")
    }

    private fun back(activity: Activity) {
        (activity as AzimuthActivity).onBackPressedDispatcher.onBackPressed()
        ComposeProbe.settle()
    }

    // s2's updates → "Назначить по времени": o1 is refused in s1 across its pause, then saved there
    // without the pause, and the next load leaves it in s1.
    @Test
    @Config(qualifiers = "w411dp-h1600dp")
    fun aTripTheLoadSetAsideIsAssignedToItsShift() {
        val activity = legacyStore("79990000051")
        openShift(activity, "s2")
        ComposeProbe.click(activity, "Обновления смены")
        ComposeProbe.click(activity, "Назначить по времени")
        ComposeProbe.click(activity, "□")
        ComposeProbe.click(activity, "Выбрать смену")
        clickLast(activity, "Назначить в эту смену")
        waitFor(activity, "Выбранная поездка вне границ смены или пересекает паузу")
        clickLast(activity, "Изменить параметры")
        ComposeProbe.click(activity, "Удалить паузу 1")
        ComposeProbe.click(activity, "Сохранить изменения")
        waitFor(activity, "Поездки добавлены в смену")
        val loaded = ProductDatabase(activity).use { it.mutateAndRefresh(System.currentTimeMillis()) }
        assertEquals(listOf("o1", "o2"), loaded.shifts.single { it.id == "s1" }.trips.map { it.id })
    }

    // In s1's details the trip row opens its order card and the tip row its operation; back returns to the shift.
    @Test
    @Config(qualifiers = "w411dp-h1600dp")
    fun theTripAndTipRowsOfAShiftOpenTheirCards() {
        val activity = legacyStore("79990000052")
        openShift(activity, "s1")
        ComposeProbe.click(activity, "Поездка")
        waitFor(activity, "Детали поездки")
        back(activity)
        ComposeProbe.click(activity, "Чаевые")
        waitFor(activity, "Тип операции")
        back(activity)
        waitFor(activity, "Исправить данные")
    }

    // Профиль → Азимут → Уведомления: the notice naming s2 opens s2, and back returns to the notices.
    @Test
    @Config(qualifiers = "w411dp-h1600dp")
    fun aNoticeNamingAShiftOpensIt() {
        val activity = legacyStore("79990000053")
        ComposeProbe.click(activity, "Профиль")
        ComposeProbe.click(activity, "Азимут")
        ComposeProbe.click(activity, ComposeProbe.texts(activity).first { it.startsWith("Уведомления (") })
        ComposeProbe.click(activity, "Получены новые данные по смене")
        waitFor(activity, "Обновления смены")
        back(activity)
        waitFor(activity, "Прочитано")
    }
}
