package ru.dalvitra.driverassistant

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import ru.dalvitra.driverassistant.stubs.StandIns
import java.io.File

/**
 * Not a test: "start the app" for a person. Excluded from the normal test run (surefire <excludes>);
 * run with tools/run-app.sh (= mvn test -Dtest=LaunchApp). Starts the launcher activity from the
 * manifest (or -Dlaunch.activity=fully.qualified.Name) under Robolectric, optionally clicks
 * -Dlaunch.click=Label1,Label2, then writes target/launch/screen.png and target/launch/texts.txt.
 * The stand-in servers of stubs/ run meanwhile, so the app's fixed https names answer.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        System.getProperty("launch.qualifiers", "w360dp-h640dp-xhdpi").let { RuntimeEnvironment.setQualifiers(it) }
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val name = System.getProperty("launch.activity")
            ?: ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.component?.className
            ?: error("no launcher activity in the manifest; pass -Dlaunch.activity=...")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(name) as Class<out Activity>
        StandIns.start()
        try {
            launch(name, cls)
        } finally {
            StandIns.stop()
        }
    }

    private fun launch(name: String, cls: Class<out Activity>) {
        val activity = Robolectric.buildActivity(cls).setup().get()
        ComposeProbe.settle()
        System.getProperty("launch.click")?.split(',')?.filter { it.isNotBlank() }?.forEach {
            println("[launch] click '$it'")
            ComposeProbe.click(activity, it.trim())
        }
        val out = File(System.getProperty("launch.out", "target/launch"))
        out.mkdirs()
        val texts = ComposeProbe.texts(activity)
        File(out, "texts.txt").writeText(texts.joinToString("\n") + "\n")
        val png = File(out, "screen.png")
        val bmp = ComposeProbe.screenshot(activity, png)
        println("[launch] activity: $name")
        println("[launch] visible texts:")
        texts.forEach { println("[launch]   $it") }
        println("[launch] screenshot ${bmp.width}x${bmp.height}: ${png.absolutePath}")
    }
}
