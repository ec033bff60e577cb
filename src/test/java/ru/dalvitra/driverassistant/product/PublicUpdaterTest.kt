/*
 * Checks PublicUpdater against the servers brought up by the StandInServers rule. fetch reads the
 * release manifest. download writes the release into a temporary folder when the manifest matches,
 * and leaves the folder empty when the manifest's checksum has been altered.
 */
package ru.dalvitra.driverassistant.product

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.dalvitra.driverassistant.StandInServers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PublicUpdaterTest {
    @get:Rule val servers = StandInServers()
    @get:Rule val folder = TemporaryFolder()

    /**
     * This is the single file under stubs/data/release. The first test expects its name to be the
     * manifest's versionCode and versionName joined as "<code>-<name>.apk", and its bytes to equal
     * the downloaded file.
     */
    private val release = File("stubs/data/release").listFiles()!!.single()

    @Test
    fun fetchesTheManifestFromUpdatesExampleAndDownloadsTheVerifiedRelease() {
        val updater = PublicUpdater()
        val manifest = updater.fetch()
        assertEquals(release.name, "${manifest.versionCode}-${manifest.versionName}.apk")
        // The download target is the rule's temporary folder, so each test starts with an empty
        // directory.
        val file = updater.download(manifest, folder.root)
        assertArrayEquals(release.readBytes(), file.readBytes())
    }

    @Test
    fun aDownloadThatDoesNotMatchTheManifestLeavesNoFile() {
        val manifest = PublicUpdater().fetch()
        val forged = manifest.copy(sha256 = "0".repeat(64))
        // The refusal must surface as IllegalArgumentException from download, not from fetch.
        assertThrows(IllegalArgumentException::class.java) { PublicUpdater().download(forged, folder.root) }
        // No entry at all may remain in the folder after the refused download.
        assertEquals(0, folder.root.listFiles()!!.size)
    }
}
