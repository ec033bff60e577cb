/*
 * Checks that AzimuthTheme turns the stored interface scale into the screen density and still
 * renders RoutePermissionDialog with working buttons. The scale preference is written before
 * setContent, so the theme already reads it at its first composition. The test then settles
 * Compose, reads the shown texts and clicks one button.
 */
package ru.dalvitra.driverassistant.product

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.LocalDensity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.dalvitra.driverassistant.ComposeProbe

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AzimuthThemeTest {
    @Test
    fun rendersTheRoutePermissionDialogAtTheChosenScale() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        // commit() stores 120 before setContent runs, so the first composition already sees the
        // chosen scale.
        activity.getSharedPreferences(INTERFACE_PREFS, Context.MODE_PRIVATE).edit().putInt(INTERFACE_SCALE, 120).commit()
        var density = 0f
        var later = 0
        var settings = 0
        activity.setContent {
            AzimuthTheme {
                density = LocalDensity.current.density
                // Each callback counts its own calls, so the test can tell which button fired.
                RoutePermissionDialog({ later++ }, { settings++ })
            }
        }
        ComposeProbe.settle()
        val texts = ComposeProbe.texts(activity)
        assertTrue(texts.toString(), texts.containsAll(listOf("Запись маршрута остановлена", "Открыть настройки", "Позже")))
        // xhdpi is 2 px a dp; 120 % is within the 411 dp screen's limit of 120.
        assertEquals(2.4f, density, 0.001f)
        ComposeProbe.click(activity, "Позже")
        // Only the "later" callback ran, exactly once, and the settings callback never ran.
        assertEquals(1 to 0, later to settings)
    }
}
