/*
 * Stands in for every server the app calls by a fixed https URL: one HTTPS server on 127.0.0.1:443
 * that routes each request by its Host header to the stand-in below. The names resolve to
 * 127.0.0.1 through the hosts file and the certificate is trusted through the trust store that
 * tools/test-tls.sh makes at build time (the test JVM's -Djdk.net.hosts.file and
 * -Djavax.net.ssl.trustStore); server.p12 lies beside that trust store.
 */
package ru.dalvitra.driverassistant.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandIns {
    /** The data files the stand-ins serve (stubs/data). */
    val data = File(System.getProperty("stubs.data", "stubs/data"))
    /** What the stand-ins keep: their log, uploaded diagnostic blocks. */
    val state = File(System.getProperty("stubs.state", "target/stubs"))
    val log = File(state, "stand-ins.log")

    val signIn = SignInStandIn()
    val park = ParkStandIn(signIn)
    val sync = SyncStandIn(signIn, park)
    val updates = UpdatesStandIn()
    val diagnostics = RemoteDiagnosticsStandIn(updates)
    val routeStats = RouteStatsStandIn()
    private val maps = YandexMapsStandIn()

    /** The app's backend: one state behind every name the code uses for it. */
    private val backend = Route { call ->
        when {
            call.path.startsWith("/auth/") -> signIn.handle(call)
            call.path.startsWith("/sync/v1/") -> sync.handle(call)
            else -> park.handle(call)
        }
    }
    private val hosts: Map<String, Route> = listOf(
        "api.service.example", "sync.example", "sync-api.example", "cloud-api.example",
        "cloud-api.fleet.example", "cloud-api.fleet-sync.example", "api.product.example",
        "cloud-api.park.example",
    ).associateWith { backend } + mapOf(
        "updates.example" to Route(updates::handle),
        "ya-authproxy.taxi.yandex.ru" to Route(routeStats::handle),
        "geocode-maps.yandex.ru" to Route(maps::geocode),
        "api.routing.yandex.net" to Route(maps::route),
        "diagnostics.example" to Route(diagnostics::handle),
    )

    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        state.mkdirs()
        diagnostics.issueCode()
        val store = File(File(System.getProperty("javax.net.ssl.trustStore")).parentFile, "server.p12")
        val pass = "changeit".toCharArray()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, pass) } }, pass)
        }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = bind().apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newFixedThreadPool(4)
            createContext("/") { exchange -> dispatch(exchange) }
            start()
        }
        log("stand-ins up on 127.0.0.1:443 for ${hosts.keys.joinToString(" ")}")
    }

    // Port 443 is one per machine: while another test run holds it, wait for it (up to 10 minutes).
    private fun bind(): HttpsServer {
        val until = System.currentTimeMillis() + 600_000
        while (true) {
            try {
                return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 16)
            } catch (busy: java.net.BindException) {
                if (System.currentTimeMillis() > until) throw busy
                Thread.sleep(500)
            }
        }
    }

    @Synchronized
    fun stop() {
        server?.let { it.stop(0); (it.executor as java.util.concurrent.ExecutorService).shutdownNow() }
        server = null
    }

    fun log(line: String) {
        println("[stubs] $line")
        synchronized(log) { state.mkdirs(); log.appendText(line + "\n") }
    }

    private fun dispatch(exchange: HttpExchange) {
        val call = Call(exchange)
        try {
            val route = hosts[exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')]
            if (route == null) call.fail(404, "not_found") else route.handler(call)
        } catch (e: Exception) {
            log("${exchange.requestMethod} ${exchange.requestURI}: $e")
            runCatching { call.fail(400, "invalid_request") }
        } finally {
            exchange.close()
        }
    }
}

class Route(val handler: (Call) -> Unit)

/** One request: its path, query, bearer token and body, and the answers the app's clients read. */
class Call(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.rawPath
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val bearer: String? = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    val bytes: ByteArray by lazy { exchange.requestBody.readBytes() }
    val json: JSONObject by lazy { JSONObject(bytes.toString(Charsets.UTF_8)) }
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun reply(status: Int, body: ByteArray, type: String = "application/json", headers: Map<String, String> = emptyMap()) {
        exchange.responseHeaders.set("Content-Type", type)
        headers.forEach { (k, v) -> exchange.responseHeaders.set(k, v) }
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }
    fun reply(body: JSONObject, status: Int = 200, headers: Map<String, String> = emptyMap()) =
        reply(status, body.toString().toByteArray(), headers = headers)
    /** The error body every client expects: {"code", "retry_after"}. */
    fun fail(status: Int, code: String, retryAfter: Long = 0) =
        reply(JSONObject().put("code", code).put("retry_after", retryAfter), status)
}

fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun nowSeconds() = System.currentTimeMillis() / 1000

/** Great-circle distance in metres. */
fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val a = Math.sin(Math.toRadians(lat2 - lat1) / 2).let { it * it } +
        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(Math.toRadians(lon2 - lon1) / 2).let { it * it }
    return 2 * 6_371_008.8 * Math.asin(Math.sqrt(a.coerceIn(0.0, 1.0)))
}
