/*
 * Performs one HTTPS GET with 3-second connect and read timeouts and without following redirects.
 * It returns the body as UTF-8 text only for a 200 response whose body stays within the
 * one-megabyte cap, and null otherwise. The connection is disconnected on every path, and I/O
 * errors propagate as IOException.
 */
package ru.dalvitra.driverassistant.routing

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

object DefaultHttpsTransport : HttpsTransport {
    private const val MAX_RESPONSE_BYTES = 1024 * 1024
    private const val MOBILE_REFERER = "http://app.example"

    @Throws(IOException::class)
    override fun get(url: URL): String? {
        val connection = (url.openConnection() as HttpsURLConnection)
        return try {
        connection.connectTimeout = 3_000
        connection.readTimeout = 3_000
        connection.instanceFollowRedirects = false
        connection.requestMethod = "GET"
        connection.setRequestProperty("Referer", MOBILE_REFERER)
            // Any other status, including an unfollowed 3xx, yields null, and the finally block
            // still disconnects.
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) return null
            connection.inputStream.use(::readLimited)
        } finally {
            connection.disconnect()
        }
    }

    private fun readLimited(input: InputStream): String? {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        val output = ByteArrayOutputStream()
        var total = 0
        while (true) {
            val read = input.read(buffer)
            // Decode once at the end so multi-byte characters split between reads stay intact
            if (read < 0) return String(output.toByteArray(), Charsets.UTF_8)
            total += read
            // The cap is checked before writing, so a body of exactly 1,048,576 bytes passes,
            // while one byte more discards everything.
            if (total > MAX_RESPONSE_BYTES) return null
            output.write(buffer, 0, read)
        }
    }
}
