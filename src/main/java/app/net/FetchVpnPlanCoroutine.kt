/*
 * Asks the backend for the current user's subscription plan with a GET request that carries the
 * stored bearer token, then reads the plan field from the JSON reply.
 */
package app.net

import io.qualetec.android.service.VpnTunnelService
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// Fetches the user's subscription plan from the backend API, "free" unless the request succeeds
internal suspend fun fetchVpnPlan(service: VpnTunnelService): String {
    val url = "${service.prefs.getBackendUrl()}/api/subscriptions/my"
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.setRequestMethod("GET")
    conn.setRequestProperty("Authorization", "Bearer ${service.prefs.getToken()}")
    conn.setRequestProperty("User-Agent", "QualetecAndroid/1.0")
    // Both timeouts are 5000 ms, so an unreachable backend fails within seconds.
    conn.setConnectTimeout(5000)
    conn.setReadTimeout(5000)
    try {
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return JSONObject(conn.getInputStream().bufferedReader().readText()).optString("plan", "free")
        }
    } finally { conn.disconnect() }
    // This is reached for any status other than 200; connection or parsing exceptions are not
    // caught here and reach the caller.
    return "free"
}
