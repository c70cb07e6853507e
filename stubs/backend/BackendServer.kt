// Stand-in for the SDK's backend (config service and event ingestion), which can't be had here:
// a small working replacement on 127.0.0.1 for tests and the example.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Serves `POST /configs/v1/apps/{appId}?keys=adunits_applovin|ads_configuration`
 * and `POST /ingest/v1/events`; every request must carry `X-API-KEY: <apiKey>`.
 */
class BackendServer(configFile: File, private val apiKey: String) {
    @Volatile var config: JsonObject = Json.parseToJsonElement(configFile.readText()).jsonObject

    /** When true, /ingest answers 503 and stores nothing. */
    @Volatile var refuseIngest: Boolean = false

    private val received = CopyOnWriteArrayList<JsonObject>()
    private val configKeys = CopyOnWriteArrayList<String>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Snapshot of every event received, in order. */
    val events: List<JsonObject> get() = received.toList()

    /** The `keys` query value of every accepted config call, in order. */
    val configCalls: List<String> get() = configKeys.toList()

    /** "http://127.0.0.1:<port>", valid after start(). */
    val url: String
        get() = "http://127.0.0.1:" + (server ?: error("BackendServer not started")).address.port

    fun start(): BackendServer {
        val pool = Executors.newCachedThreadPool()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.executor = pool
        http.start()
        executor = pool
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (ex.requestHeaders.getFirst("X-API-KEY") != apiKey) {
            return reply(ex, 401, errorBody("missing or wrong X-API-KEY"))
        }
        val path = ex.requestURI.path
        val post = ex.requestMethod == "POST"
        when {
            post && path.startsWith("/configs/v1/apps/") && path.length > "/configs/v1/apps/".length ->
                configs(ex, body)
            post && path == "/ingest/v1/events" -> ingest(ex, body)
            else -> reply(ex, 404, errorBody("not found"))
        }
    }

    private fun configs(ex: HttpExchange, body: String) {
        val keys = query(ex)["keys"]
        val cfg = config
        val answer = when (keys) {
            "adunits_applovin" -> {
                val request = parseObject(body) ?: return reply(ex, 400, errorBody("body is not a JSON object"))
                val format = ((((request["ads"] as? JsonObject)?.get("applovin") as? JsonObject)
                    ?.get("adFormat")) as? JsonPrimitive)?.contentOrNull
                buildJsonObject {
                    put("adunits_applovin", buildJsonObject {
                        put("adUnits", format?.let { (cfg["adUnits"] as? JsonObject)?.get(it) } ?: JsonArray(emptyList()))
                        put("inHoldout", cfg["inHoldout"] ?: JsonPrimitive(false))
                        put("dynamicKeyName", cfg["dynamicKeyName"] ?: JsonNull)
                        put("isParallelLoading", cfg["isParallelLoading"] ?: JsonPrimitive(false))
                        put("lowCpmShowPercentage",
                            format?.let { (cfg["lowCpmShowPercentage"] as? JsonObject)?.get(it) } ?: JsonNull)
                    })
                }
            }
            "ads_configuration" -> buildJsonObject { put("ads_configuration", cfg["ads_configuration"] ?: JsonNull) }
            else -> return reply(ex, 400, errorBody("unknown keys: $keys"))
        }
        configKeys.add(keys)
        reply(ex, 200, answer)
    }

    private fun ingest(ex: HttpExchange, body: String) {
        if (refuseIngest) return reply(ex, 503, errorBody("ingestion unavailable"))
        val batch = parseObject(body)?.get("events") as? JsonArray
        if (batch == null || batch.any { it !is JsonObject }) {
            return reply(ex, 400, errorBody("body must be {\"events\":[{...}]}"))
        }
        received.addAll(batch.map { it as JsonObject })
        reply(ex, 200, buildJsonObject { put("accepted", batch.size) })
    }

    private fun parseObject(body: String): JsonObject? =
        runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull()

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate { pair ->
            val (k, v) = pair.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun errorBody(message: String): JsonObject = buildJsonObject { put("error", message) }

    private fun reply(ex: HttpExchange, status: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
