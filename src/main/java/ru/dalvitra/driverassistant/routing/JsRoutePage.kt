/*
 * Produces a self-contained page that loads the maps script with the given key and asks its
 * multi-route router for a car route that avoids traffic jams between two text addresses. It shows
 * the route's distance and time in a status box. On success the page calls a global Azimut.onRoute
 * with the raw distance and duration values, so the hosting view must provide that object. If the
 * request fails, the status box shows a failure message instead.
 */
package ru.dalvitra.driverassistant.routing

import java.util.Base64

/** Builds an HTML page that shows a test route with the Yandex Maps JavaScript API. */
object JsRoutePage {
    /**
     * Matches exactly 36 hex digits or hyphens; because the key is inserted unescaped into the
     * script URL, this check is what keeps markup out of the page.
     */
    private val keyPattern = Regex("^[0-9a-fA-F-]{36}$")

    fun build(apiKey: String, from: String, to: String): String {
        require(keyPattern.matches(apiKey)) { "Invalid JavaScript API key" }
        // Addresses go in as Base64 of their UTF-8 bytes, so quotes or tags in user text cannot
        // break the inline script, and the page's decode helper reverses this with atob and
        // TextDecoder.
        val encodedFrom = encode(from)
        val encodedTo = encode(to)
        // The status line rounds as follows: a distance of 12345 becomes round(123.45)/10 = 12.3
        // км, and a duration of 1530 becomes round(25.5) = 26 мин.
        return """
            <!doctype html><html><head><meta charset="utf-8">
            <meta name="viewport" content="width=device-width,initial-scale=1">
            <script src="https://api-maps.yandex.ru/2.1/?apikey=$apiKey&amp;lang=ru_RU"></script>
            <style>html,body,#map{width:100%;height:100%;margin:0}#status{position:fixed;z-index:2;left:8px;top:8px;background:white;padding:8px;border-radius:8px}</style>
            </head><body><div id="status">Строим тестовый маршрут…</div><div id="map"></div>
            <script>
            const decode = value => new TextDecoder().decode(Uint8Array.from(atob(value), c => c.charCodeAt(0)));
            ymaps.ready(() => {
              const map = new ymaps.Map("map", {center:[55.75,37.62],zoom:10,controls:[]});
              const route = new ymaps.multiRouter.MultiRoute({referencePoints:[decode("$encodedFrom"),decode("$encodedTo")],params:{routingMode: "auto",avoidTrafficJams:true}}, {boundsAutoApply:true});
              route.model.events.add("requestsuccess", () => {
                const active = route.getActiveRoute();
                if (!active) return;
                const distance = active.properties.get("distance").value;
                const duration = active.properties.get("duration").value;
                document.getElementById("status").textContent = Math.round(distance/1000*10)/10 + " км · " + Math.round(duration/60) + " мин";
                Azimut.onRoute(distance, duration);
              });
              route.model.events.add("requestfail", () => { document.getElementById("status").textContent = "Маршрут не построен"; });
              map.geoObjects.add(route);
            });
            </script></body></html>
        """.trimIndent()
    }

    private fun encode(value: String): String =
        Base64.getEncoder().encodeToString(value.toByteArray(Charsets.UTF_8))
}
