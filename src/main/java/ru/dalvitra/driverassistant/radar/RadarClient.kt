/*
 * Fetches tariff data for one coordinate by sending a small JSON body over HTTPS and parsing the
 * reply into RadarData. fetch validates the point and builds the body, then hands it to request,
 * which keeps the connection in flight in the shared active reference. One 20-second deadline,
 * measured with the injectable nanoTime clock, is checked together with the cancelled callback
 * before connecting, around the write and on every read chunk. Calling cancel() from another
 * thread detaches and disconnects that connection, so the next check throws CancellationException.
 */
package ru.dalvitra.driverassistant.radar

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import javax.net.ssl.HttpsURLConnection

import org.json.JSONArray
import org.json.JSONObject

import ru.dalvitra.driverassistant.routing.GeoPoint

/**
 * By default this opens the URL directly and casts the result to HttpsURLConnection.
 */
internal class RadarClient(private val connection: (java.net.URL) -> HttpsURLConnection = { url -> url.openConnection() as HttpsURLConnection }) {
    // Holds the connection of the request in flight, or null, and is shared between request and
    // cancel.
    private val active = AtomicReference<HttpsURLConnection?>()
    // getAndSet clears the reference before disconnecting, so the running request's checkActive
    // sees a different value and stops with CancellationException.
    fun cancel() { active.getAndSet(null)?.disconnect() }
    fun fetch(point: GeoPoint, cancelled: () -> Boolean = { false }, nanoTime: () -> Long = System::nanoTime): RadarData {
        // 20_000_000_000 ns is 20 seconds, counted from the start of fetch and covering
        // validation, writing and reading.
        val ownerDeadline = nanoTime() + 20_000_000_000L
        // Rejects NaN, infinities and out-of-range coordinates with IllegalArgumentException
        // before any network work.
        require(point.latitude.isFinite() && point.latitude in -90.0..90.0 && point.longitude.isFinite() && point.longitude in -180.0..180.0)
        if (!radarSupportsMoscow(point)) throw IOException("Radar is limited to Moscow")
        if (cancelled()) throw CancellationException()
        if (nanoTime() >= ownerDeadline) throw RadarDeadlineException()
        // The route holds a single point written as [longitude, latitude], longitude first.
        val body = JSONObject()
            .put("route", JSONArray().put(JSONArray().put(point.longitude).put(point.latitude)))
            .put("selected_class", "econom")
            .put("requirements", JSONObject())
            .put("summary_version", 2)
            .toString().toByteArray(Charsets.UTF_8)
        val data = RadarParserV1.parse(request(body, cancelled, ownerDeadline, nanoTime))
        // Any currency other than RUB throws IllegalArgumentException instead of returning data.
        require(data.currency == "RUB")
        return data
    }
    private fun request(body: ByteArray, cancelled: () -> Boolean, deadline: Long, nanoTime: () -> Long): String {
        if (cancelled()) throw CancellationException()
        if (nanoTime() >= deadline) throw RadarDeadlineException()
        // Registering the connection before configuring it lets cancel() reach it at once.
        val conn = connection(URL("https://ya-authproxy.taxi.yandex.ru/3.0/routestats")); active.set(conn)
        try {
            conn.requestMethod = "POST"; conn.instanceFollowRedirects = false; conn.useCaches = false
            conn.connectTimeout = 5_000; conn.readTimeout = 8_000; conn.doOutput = true
            // Fixed-length mode declares the exact body size and has to be set before the output
            // stream is opened.
            conn.setFixedLengthStreamingMode(body.size)
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "AzimuthRadar/1.0")
            // Throws CancellationException when cancelled or when this connection is no longer the
            // active one, and RadarDeadlineException once the shared deadline has passed.
            fun checkActive() { if (cancelled() || active.get() !== conn) throw CancellationException(); if (nanoTime() >= deadline) throw RadarDeadlineException() }
            checkActive(); conn.outputStream.use { checkActive(); it.write(body) }
            checkActive()
            if (conn.responseCode != 200) throw RadarHttpException(conn.responseCode)
            // The value is -1 when the server sends no length, which passes the cap below.
            val declared = conn.contentLengthLong
            // Responses are capped at 256 KiB, both declared and actually read
            require(declared <= 262_144)
            val stream = conn.inputStream
            val payload = stream.use {
                ByteArrayOutputStream().also { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        checkActive(); val read = it.read(buffer); if (read < 0) break
                        // With 8192-byte reads, 32 full chunks reach exactly 262,144 bytes and
                        // pass, while one more byte fails.
                        require(output.size() + read <= 262_144)
                        output.write(buffer, 0, read)
                    }
                }.toByteArray()
            }
            checkActive()
            // A declared length must equal the bytes actually read, and an unknown length skips
            // this check.
            require(declared < 0 || declared == payload.size.toLong())
            return String(payload, Charsets.UTF_8)
        } finally {
            // compareAndSet clears the reference only while it still holds this connection, so a
            // newer request's connection stays registered.
            active.compareAndSet(conn, null)
            conn.disconnect()
        }
    }
}
