package ru.dalvitra.driverassistant.product

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import ru.dalvitra.driverassistant.ComposeProbe
import ru.dalvitra.driverassistant.StandInServers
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

    private fun waitFor(activity: Activity, text: String) {
        repeat(200) {
            ComposeProbe.settle()
            if (ComposeProbe.texts(activity).any { it.contains(text) }) return
            Thread.sleep(50)
        }
        error("'$text' never showed; texts=${ComposeProbe.texts(activity)}")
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

    @Test
    fun signsInWithTheSmsCodeAndSetsUpTheCar() {
        val activity = signIn("79990000021") { it }
        waitFor(activity, "Разрешения приложения")
        ComposeProbe.click(activity, "Продолжить")
        waitFor(activity, "Автомобиль")
    }

    @Test
    fun aWrongCodeIsRefused() {
        val activity = signIn("79990000022") { "%06d".format((it.toInt() + 1) % 1_000_000) }
        waitFor(activity, "Неверный код")
        assertTrue(ComposeProbe.texts(activity).contains("Код из SMS"))
    }
}
