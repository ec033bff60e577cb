package ru.dalvitra.driverassistant.product

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo
import ru.dalvitra.driverassistant.ComposeProbe
import ru.dalvitra.driverassistant.stubs.StandIns

/**
 * Android's APK parser checks jar signatures in native code, which Robolectric does not run: the
 * parsed archive of the downloaded file is [archive].
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ShadowUpdateArchive : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? = archive

    companion object {
        /**
         * This is static, so it outlives one test; stop resets it to null.
         */
        var archive: PackageInfo? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUpdateArchive::class])
class UpdateActivityTest {
    private val release = StandIns.updates.release()

    private fun signed(info: PackageInfo) = info.apply {
        // Both the installed package and the archive get this same single signature, so comparing
        // their signers finds them equal.
        signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature("3082"))) }
    }

    /** The installed app (version 76) with the stand-in's release, signed by the same key, as its archive. */
    private fun open(): UpdateActivity {
        val controller = Robolectric.buildActivity(UpdateActivity::class.java)
        val activity = controller.get()
        // Without this, the activity could not be allowed to hand the APK to the installer.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // This changes the installed package's own info in place rather than a copy.
        signed(shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName))
        // The archive reports the release's package name and version, so the activity treats the
        // downloaded file as that release.
        ShadowUpdateArchive.archive = signed(PackageInfo()).apply {
            packageName = activity.packageName
            longVersionCode = release.versionCode
            versionName = release.versionName
        }
        // setup() runs the lifecycle only after the shadows are prepared, so onCreate already sees
        // them.
        return controller.setup().get().also { ComposeProbe.settle() }
    }

    /** Clicks [label], then lets the IO work run until the screen leaves its busy phases. */
    private fun tap(activity: UpdateActivity, label: String) {
        ComposeProbe.click(activity, label)
        // The deadline is 30 s in nanoseconds. The loop ends when busy clears or time runs out,
        // without failing; the phase assertions that follow catch a timeout.
        val deadline = System.nanoTime() + 30_000_000_000
        while (activity.state.busy && System.nanoTime() < deadline) {
            Thread.sleep(20)
            ComposeProbe.settle(1)
        }
        ComposeProbe.settle()
    }

    private fun downloaded(): UpdateActivity {
        StandIns.start()
        val activity = open()
        tap(activity, "Проверить обновления")
        assertEquals("available", activity.state.phase)
        assertTrue(ComposeProbe.texts(activity).contains("Доступна версия ${release.versionName}"))
        tap(activity, "Загрузить обновление")
        assertEquals("ready", activity.state.phase)
        return activity
    }

    /** FileProvider keeps each authority's roots in a static map, and every test has a new cache directory. */
    @Before
    fun forgetProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stop() {
        ShadowUpdateArchive.archive = null
        StandIns.stop()
    }

    @Test
    fun aNewerReleaseIsDownloadedVerifiedAndHandedToTheInstaller() {
        val activity = downloaded()
        val file = activity.ready!!
        // Downloads land in cacheDir/updates, the directory shared through FileProvider.
        assertEquals(File(activity.cacheDir, "updates"), file.parentFile)
        tap(activity, "Установить обновление")
        assertEquals("installer", activity.state.phase)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://${activity.packageName}.updates/updates/${file.name}", intent.data.toString())
        // The installer gets read access to the file only through this grant flag.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(file.readBytes().contentEquals(release.bytes))
    }

    @Test
    fun aStoredFileWhoseChecksumNoLongerMatchesIsRefusedAtInstall() {
        val activity = downloaded()
        val file = activity.ready!!
        // Appending one byte changes the file's checksum after it was verified at download.
        file.appendBytes(byteArrayOf(0))
        tap(activity, "Установить обновление")
        // The activity falls back to available, starts no installer and deletes the altered file.
        assertEquals("available", activity.state.phase)
        assertTrue(ComposeProbe.texts(activity).contains("Не удалось проверить APK или открыть установку. Загрузите обновление повторно."))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(!file.exists())
    }

    @Test
    fun theInstalledVersionIsReportedAsCurrent() {
        // updates.example answers with the installed release, 76 / 0.56.19, in place of the stand-in's newer one.
        val pass = "changeit".toCharArray()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        // The key store is server.p12 in the trust store's directory, opened with the same
        // password as the key manager.
        keys.init(KeyStore.getInstance("PKCS12").apply {
            File(File(System.getProperty("javax.net.ssl.trustStore")).parentFile, "server.p12").inputStream().use { load(it, pass) }
        }, pass)
        // The manifest's versionCode, 76, equals the installed app's, so the check should stop at
        // current; its checksum is never used here.
        val installed = PublicRelease(76, "0.56.19", release.bytes.size.toLong(), "0".repeat(64)).encode().toByteArray()
        // Binds port 443 on loopback with a backlog of 1, the port the HTTPS manifest request is
        // expected to reach.
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 1)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        // This is the only path served; it answers with the encoded manifest and its exact length.
        server.createContext("/updates/current.json") { it.sendResponseHeaders(200, installed.size.toLong()); it.responseBody.use { out -> out.write(installed) } }
        server.start()
        try {
            val activity = open()
            tap(activity, "Проверить обновления")
            assertEquals("current", activity.state.phase)
            assertTrue(ComposeProbe.texts(activity).containsAll(listOf("У вас актуальная версия", "Проверить обновления")))
        } finally {
            // stop(0) in finally frees port 443 even when an assertion fails.
            server.stop(0)
        }
    }
}
