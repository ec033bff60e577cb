/*
 * Fetches a URL's body as text, with null for unusable responses; YandexGeocoder takes one,
 * defaulting to DefaultHttpsTransport.
 */
package ru.dalvitra.driverassistant.routing

import java.io.IOException
import java.net.URL

interface HttpsTransport { @Throws(IOException::class) fun get(url: URL): String? }
