/*
 * Geocodes an address by sending one request for a single result through the injected transport
 * and reading the first pos element of the XML reply. Every failure ends as null rather than an
 * exception. That covers a blank key, a bad address length, a null transport reply, a parse error,
 * and malformed or out-of-range coordinates.
 */
package ru.dalvitra.driverassistant.routing

import java.io.StringReader
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import javax.xml.parsers.DocumentBuilderFactory
import org.xml.sax.InputSource

class YandexGeocoder(
    private val apiKey: String,
    private val transport: HttpsTransport = DefaultHttpsTransport,
) : Geocoder {
    override fun coordinates(address: String): GeoPoint? {
        val query = address.trim()
        // This is the same 3..200 bound that RouteLookup applies, so direct callers get the check
        // too.
        if (query.length !in 3..200 || apiKey.isBlank()) return null
        return try {
            val xml = transport.get(requestUrl(query)) ?: return null
            parsePoint(xml)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Key and address are URL-encoded as UTF-8, where spaces become +, so "Red Square" becomes
     * Red+Square.
     */
    private fun requestUrl(address: String): URL = URL(
        "$ENDPOINT?apikey=${encode(apiKey)}&geocode=${encode(address)}&results=1&lang=ru_RU",
    )

    private fun parsePoint(xml: String): GeoPoint? {
        val factory = DocumentBuilderFactory.newInstance().apply {
            // DOCTYPEs are rejected, and external entities and XInclude are off, so the reply
            // cannot make the parser fetch or expand outside content.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            isXIncludeAware = false
            isExpandEntityReferences = false
        }
        val document = factory.newDocumentBuilder().parse(InputSource(StringReader(xml)))
        // Only the first pos in document order is used, and a reply without one gives null.
        val point = document.getElementsByTagName("pos").item(0)?.textContent?.trim() ?: return null
        val parts = point.split(Regex("\\s+"))
        if (parts.size != 2) return null
        // The pos text is read longitude first: "37.62 55.75" gives longitude 37.62 and latitude
        // 55.75.
        val longitude = parts[0].toDoubleOrNull() ?: return null
        val latitude = parts[1].toDoubleOrNull() ?: return null
        return if (latitude.isFinite() && latitude in -90.0..90.0 && longitude.isFinite() && longitude in -180.0..180.0) GeoPoint(latitude, longitude) else null
    }

    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    private companion object {
        const val ENDPOINT = "https://geocode-maps.yandex.ru/v1/"
    }
}
