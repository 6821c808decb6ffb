/*
 * Stand-in for the app's backend server (not to be had here): an HTTP server on a loopback port, built on
 * okhttp's MockWebServer, whose every reply is computed from its state. The state is loaded from a data file
 * (stubs/data/backend.json): accounts (email, password, plan, credits_gb, usage_bytes, tos_agreed, tax_info,
 * totp_secret), vpn_nodes (id, country, region, latency_ms, lat, lon, active, load) and relays (name, region,
 * lat, lon). All bodies are JSON; errors are {"error": "..."} with a 4xx status. Every endpoint but login and
 * globe-data wants "Authorization: Bearer <token>" with a token that login issued.
 *
 *   POST /api/auth/login                {email, password, totp_code?, trust_token?, remember_device?}
 *        -> {token, trust_token?} | {totp_required: true} when the account has a TOTP secret (RFC 6238,
 *           SHA-1, 30 s, 6 digits) and neither a valid code nor a trust token it issued came
 *   POST /api/devices/register          {device_type, device_name, fingerprint} -> {id}
 *   POST /api/devices/{id}/status       {status} -> {ok}
 *   GET  /api/subscriptions/my          -> {plan, credits_gb, usage_bytes}
 *   GET  /api/subscriptions/nodes/regions?country=CC -> {regions: [{code, count, best_latency_ms}]}
 *   GET  /api/users/me                  -> {email, plan, tos_agreed: 0|1}
 *   POST /api/users/tos-accept          -> {ok}
 *   GET  /api/users/tax-info            -> {full_name, country, id_type, id_number} ({} when none)
 *   POST /api/users/tax-info            same fields, each required -> {ok}
 *   GET  /api/admin/globe-data          -> {nodes: [{lat, lon, active, load}], relays: [{lat, lon, name, region}]},
 *        with CORS headers for the globe page's origin (and its preflight)
 *   GET  /api/vpn/node?country=CC[&region=RR] -> the fastest node there as served by the VPN server stand-in:
 *        {id, host, port, sni, fingerprint, tunnel_key, gateway_host, gateway_port}
 *   POST /api/proxy/connect             {device_id} -> {server_id, region, relay_url} from the relay stand-in
 *   POST /api/proxy/servers/{id}/status {region, status} -> {ok}
 */
package io.qualetec.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class Backend(dataFile: File) : Dispatcher() {
    private val data = JSONObject(dataFile.readText())
    val accounts: List<JSONObject> = data.getJSONArray("accounts").let { a -> List(a.length()) { a.getJSONObject(it) } }
    private val sessions = ConcurrentHashMap<String, JSONObject>()
    private val trustTokens = ConcurrentHashMap<String, JSONObject>()
    /** Registered devices by id: the account's email, the device's fields and its last status. */
    val devices = ConcurrentHashMap<String, JSONObject>()
    /** Proxy servers by id: {device_id, region, status}. */
    val proxyServers = ConcurrentHashMap<String, JSONObject>()
    /** What the VPN server stand-in serves: {host, port, sni, fingerprint, tunnel_key, gateway_host, gateway_port}. */
    @Volatile var vpnServer: JSONObject? = null
    /** The relay stand-in's WebSocket URL for proxy nodes. */
    @Volatile var relayUrl: String? = null
    private val server = MockWebServer()
    val url: String get() = server.url("/").toString().trimEnd('/')

    fun start(): Backend {
        server.dispatcher = this
        server.start(InetAddress.getLoopbackAddress(), 0)
        return this
    }

    fun stop() = server.shutdown()

    fun account(email: String) = accounts.first { it.getString("email") == email }

    override fun dispatch(request: RecordedRequest): MockResponse = try {
        route(request)
    } catch (e: Exception) {
        reply(400, JSONObject().put("error", e.message ?: e.toString()))
    }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        val body = request.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        if (path == "/api/admin/globe-data") return globeData(request.method == "OPTIONS")
        if (path == "/api/auth/login") return login(body)
        val account = sessions[request.getHeader("Authorization")?.removePrefix("Bearer ") ?: ""]
            ?: return error(401, "Unauthorized")
        val email = account.getString("email")
        val parts = path.split('/')
        return when {
            path == "/api/devices/register" -> {
                val id = "dev-" + UUID.randomUUID().toString().take(8)
                devices[id] = JSONObject(body.toString()).put("email", email).put("status", "registered")
                ok(JSONObject().put("id", id))
            }
            parts.size == 5 && parts[2] == "devices" && parts[4] == "status" -> {
                val device = devices[parts[3]]?.takeIf { it.getString("email") == email } ?: return error(404, "Unknown device")
                device.put("status", body.getString("status"))
                ok(JSONObject().put("ok", true))
            }
            path == "/api/subscriptions/my" -> ok(JSONObject().put("plan", account.getString("plan"))
                .put("credits_gb", account.get("credits_gb")).put("usage_bytes", account.getLong("usage_bytes")))
            path == "/api/subscriptions/nodes/regions" -> ok(JSONObject().put("regions", regions(url.queryParameter("country"))))
            path == "/api/users/me" -> ok(JSONObject().put("email", email).put("plan", account.getString("plan"))
                .put("tos_agreed", if (account.optBoolean("tos_agreed")) 1 else 0))
            path == "/api/users/tos-accept" -> {
                account.put("tos_agreed", true)
                ok(JSONObject().put("ok", true))
            }
            path == "/api/users/tax-info" && request.method == "GET" -> ok(account.optJSONObject("tax_info") ?: JSONObject())
            path == "/api/users/tax-info" -> {
                val info = JSONObject()
                for (field in listOf("full_name", "country", "id_type", "id_number")) {
                    val value = body.optString(field).trim()
                    if (value.isEmpty()) return error(400, "$field is required")
                    info.put(field, value)
                }
                account.put("tax_info", info)
                ok(JSONObject().put("ok", true))
            }
            path == "/api/vpn/node" -> vpnNode(url.queryParameter("country"), url.queryParameter("region"))
            path == "/api/proxy/connect" -> {
                val relay = relayUrl ?: return error(503, "No relay available")
                val deviceId = body.getString("device_id")
                if (devices[deviceId]?.getString("email") != email) return error(404, "Unknown device")
                val region = nodes().firstOrNull()?.getString("region") ?: "default"
                val id = "px-" + UUID.randomUUID().toString().take(8)
                proxyServers[id] = JSONObject().put("device_id", deviceId).put("region", region).put("status", "connecting")
                ok(JSONObject().put("server_id", id).put("region", region).put("relay_url", relay))
            }
            parts.size == 6 && parts[3] == "servers" && parts[5] == "status" -> {
                val proxy = proxyServers[parts[4]] ?: return error(404, "Unknown proxy server")
                proxy.put("status", body.getString("status")).put("region", body.optString("region"))
                ok(JSONObject().put("ok", true))
            }
            else -> error(404, "Not found")
        }
    }

    private fun login(body: JSONObject): MockResponse {
        val email = body.optString("email")
        val password = body.optString("password")
        if (email.isEmpty() || password.isEmpty()) return error(400, "Email and password are required")
        val account = accounts.firstOrNull { it.getString("email") == email && it.getString("password") == password }
            ?: return error(401, "Invalid email or password")
        val reply = JSONObject()
        val secret = account.optString("totp_secret")
        if (secret.isNotEmpty() && trustTokens[body.optString("trust_token")] !== account) {
            val code = body.optString("totp_code")
            if (code.isEmpty()) return ok(JSONObject().put("totp_required", true))
            val now = System.currentTimeMillis()
            if ((-1..1).none { totp(secret, now + it * 30_000L) == code }) return error(401, "Invalid verification code")
            if (body.optBoolean("remember_device")) {
                val trust = UUID.randomUUID().toString()
                trustTokens[trust] = account
                reply.put("trust_token", trust)
            }
        }
        val token = UUID.randomUUID().toString()
        sessions[token] = account
        return ok(reply.put("token", token))
    }

    private fun nodes(): List<JSONObject> = data.optJSONArray("vpn_nodes").objects()

    private fun regions(country: String?): JSONArray {
        val result = JSONArray()
        nodes().filter { it.getString("country") == country }.groupBy { it.getString("region") }.forEach { (code, list) ->
            result.put(JSONObject().put("code", code).put("count", list.size)
                .put("best_latency_ms", list.filter { it.has("latency_ms") }.minOfOrNull { it.getInt("latency_ms") } ?: JSONObject.NULL))
        }
        return result
    }

    private fun vpnNode(country: String?, region: String?): MockResponse {
        val served = vpnServer ?: return error(503, "No VPN server available")
        val node = nodes().filter { it.getString("country") == country && (region == null || it.getString("region") == region) }
            .minByOrNull { it.optInt("latency_ms", Int.MAX_VALUE) } ?: return error(404, "No VPN node for $country")
        return ok(JSONObject(served.toString()).put("id", node.getString("id")))
    }

    private fun globeData(preflight: Boolean): MockResponse {
        val response = if (preflight) MockResponse().setResponseCode(204) else {
            val nodes = JSONArray()
            nodes().forEach { nodes.put(JSONObject().put("lat", it.getDouble("lat")).put("lon", it.getDouble("lon"))
                .put("active", it.optBoolean("active", true)).put("load", it.optString("load", "Low"))) }
            val relays = JSONArray()
            data.optJSONArray("relays").objects().forEach { relays.put(JSONObject().put("lat", it.getDouble("lat"))
                .put("lon", it.getDouble("lon")).put("name", it.getString("name")).put("region", it.getString("region"))) }
            ok(JSONObject().put("nodes", nodes).put("relays", relays))
        }
        return response.setHeader("Access-Control-Allow-Origin", GLOBE_ORIGIN)
            .setHeader("Access-Control-Allow-Methods", "GET, OPTIONS")
            .setHeader("Access-Control-Allow-Headers", "Accept, Content-Type")
    }

    private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }

    private fun ok(json: JSONObject) = reply(200, json)

    private fun error(code: Int, message: String) = reply(code, JSONObject().put("error", message))

    private fun reply(code: Int, json: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json.toString())

    companion object {
        const val GLOBE_ORIGIN = "https://app.orbis.example"

        /** The RFC 6238 code of a base32 [secret] at [timeMillis]. */
        fun totp(secret: String, timeMillis: Long): String {
            val bits = secret.uppercase().filter { it in BASE32 }.map { BASE32.indexOf(it) }
            val key = ByteArray(bits.size * 5 / 8) { i ->
                (0 until 8).fold(0) { acc, b -> val n = i * 8 + b; acc shl 1 or ((bits[n / 5] shr (4 - n % 5)) and 1) }.toByte()
            }
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
            val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30_000).array())
            val offset = hash.last().toInt() and 0xf
            val value = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
            return "%06d".format(value % 1_000_000)
        }

        private const val BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    }
}
