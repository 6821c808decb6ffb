/*
 * Fetches the account's plan name from the backend with a bearer-token GET. Any non-200 status, or
 * a 200 body without a "plan" field, yields "free"; network and JSON errors propagate to the
 * caller.
 */
package app.net

import io.qualetec.android.service.VpnTunnelService
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

suspend fun fetchPlan(srv: VpnTunnelService, token: String): String {
        val url = URL("${srv.prefs.backendUrl}/api/subscriptions/my")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("User-Agent", "ExampleVpnAndroid/1.0")
            // Both timeouts are 5 seconds, and the blocking I/O runs on whatever dispatcher calls
            // this suspend function.
            connectTimeout = 5000; readTimeout = 5000
        }
        return try {
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val resp = JSONObject(conn.inputStream.bufferedReader().readText())
                resp.optString("plan", "free")
            } else "free"
        } finally { conn.disconnect() }
    }
