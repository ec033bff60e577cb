package ru.dalvitra.driverassistant.product

import android.app.Activity
import android.app.ActivityManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.net.BindException
import java.net.InetSocketAddress
import java.net.ServerSocket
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

    // Stops the stand-ins and holds their port with a socket that drops every connection.
    private fun offline(): ServerSocket {
        StandIns.stop()
        val socket = ServerSocket()
        while (!socket.isBound) try { socket.bind(InetSocketAddress("127.0.0.1", 443)) } catch (_: BindException) { Thread.sleep(200) }
        thread(isDaemon = true) { while (!socket.isClosed) runCatching { socket.accept().close() } }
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
        type(activity, "Телефон", "+$phone")
        ComposeProbe.click(activity, "Получить код")
        waitFor(activity, "Код из SMS")
        type(activity, "Код", code(StandIns.signIn.code(phone)!!))
        ComposeProbe.click(activity, "Войти")
        return activity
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

    // The day-book home with a shift started.
    private fun startShift(phone: String): Activity {
        val activity = setUp(phone)
        ComposeProbe.click(activity, "Начать смену")
        waitFor(activity, "Пробег, км")
        clickLast(activity, "Начать смену")
        waitFor(activity, "Смена идёт")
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
        val activity = startShift("79990000023")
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
        ComposeProbe.click(activity, "Автомобиль и расходы")
        waitFor(activity, "Пробег по одометру")
        ComposeProbe.click(activity, "Сохранить")
        waitFor(activity, "Расходы автомобиля")
        type(activity, "Стоимость суток, ₽", "2500")
        ComposeProbe.click(activity, "Сохранить")
        waitFor(activity, "· Аренда")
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

    // On the profile: asks for the account's deletion and consents.
    private fun deleteAccount(activity: Activity) {
        ComposeProbe.click(activity, "Удалить аккаунт")
        ComposeProbe.click(activity, "Понимаю, что данные нельзя восстановить")
        ComposeProbe.click(activity, "Удалить навсегда")
    }

    @Test
    fun theProfileOpensTheConsoleAndDeletesTheAccount() {
        val activity = setUp("79990000026")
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

    // With a shift open the deletion is refused and the account stays.
    @Test
    fun anOpenShiftKeepsTheAccount() {
        val activity = startShift("79990000027")
        ComposeProbe.click(activity, "Профиль")
        deleteAccount(activity)
        waitFor(activity, "Сначала заверши смену")
        ComposeProbe.click(activity, "Вернуться к смене")
        waitFor(activity, "Сначала заверши смену", false)
    }

    @Test
    fun theSetupSavesTheTaxStatus() {
        val activity = setUp("79990000028", "ИП на патенте")
        assertEquals("patent", ProductDatabase(activity).use { it.load().config!!.taxStatus })
    }
}
