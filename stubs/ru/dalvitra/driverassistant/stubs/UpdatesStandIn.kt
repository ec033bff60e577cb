/*
 * Stands in for the public update server https://updates.example (/updates/current.json,
 * /downloads/release-<versionName>.apk; product/PublicUpdater.kt, PublicRelease.kt). Serves the
 * one release file of stubs/data/release, named <versionCode>-<versionName>.apk; the manifest is
 * computed from that file (its size and SHA-256). The remote diagnostics stand-in offers the same
 * release as its test update.
 */
package ru.dalvitra.driverassistant.stubs

import org.json.JSONObject
import java.io.File

class UpdatesStandIn {
    class Release(val file: File) {
        val versionCode = file.name.substringBefore('-').toLong()
        val versionName = file.name.substringAfter('-').removeSuffix(".apk")
        val bytes: ByteArray = file.readBytes()
        fun manifest(): JSONObject = JSONObject().put("versionCode", versionCode).put("versionName", versionName)
            .put("sizeBytes", bytes.size.toLong()).put("sha256", sha256(bytes))
    }

    fun release() = Release(File(StandIns.data, "release").listFiles { f -> f.name.endsWith(".apk") }!!.single())

    fun handle(call: Call) {
        val release = release()
        when {
            call.method != "GET" -> call.fail(405, "not_found")
            call.path == "/updates/current.json" -> call.reply(
                release.manifest().put("schemaVersion", 1).put("applicationId", "ru.dalvitra.driverassistant"),
            )
            call.path == "/downloads/release-${release.versionName}.apk" ->
                call.reply(200, release.bytes, "application/vnd.android.package-archive")
            else -> call.fail(404, "not_found")
        }
    }
}
