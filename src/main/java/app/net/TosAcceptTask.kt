/*
 * Posts an empty JSON body with the saved bearer token to the ToS-accept endpoint, returning early
 * without a token; every error is swallowed.
 */
package app.net

import io.qualetec.android.MainActivity
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun runTosAccept(activity: MainActivity) {
    try {
        val token = activity.prefs.token ?: return
        val url = "${activity.prefs.backendUrl}/api/users/tos-accept"
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        conn.outputStream.bufferedWriter().use { it.write("{}") }
        // Reading the code sends the request and waits for the reply; the value is discarded.
        conn.responseCode
        conn.disconnect()
    } catch (_: Exception) { }
}
