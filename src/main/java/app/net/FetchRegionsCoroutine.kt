/*
 * Fetches the list of regions for one country from the backend using the bearer token. A non-200
 * status or a body without a "regions" array gives null.
 */
package app.net

import io.qualetec.android.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

suspend fun fetchRegions(activity: MainActivity, country: String, token: String): JSONArray? {
        // The country is URL-encoded, so spaces or symbols in it cannot break the query string.
        val url = URL("${activity.prefs.backendUrl}/api/subscriptions/nodes/regions?country=${URLEncoder.encode(country, "UTF-8")}")
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 8000; conn.readTimeout = 8000
        conn.setRequestProperty("Authorization", "Bearer $token")
        return try {
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val resp = JSONObject(conn.inputStream.bufferedReader().readText())
                resp.optJSONArray("regions")
            } else null
        } finally { conn.disconnect() }
    }
