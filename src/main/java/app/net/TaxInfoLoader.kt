/*
 * Fetches the signed-in user's tax info from the backend as JSON and hands it to the UI on the
 * main thread. A missing token or any error quietly ends the load.
 */
package app.net

import io.qualetec.android.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

internal class TaxInfoLoader(private val activity: MainActivity) {

    suspend fun load() {
        try {
            val token = activity.prefs.token ?: return
            val conn = URL("${activity.prefs.backendUrl}/api/users/tax-info")
                .openConnection() as HttpURLConnection
            conn.connectTimeout = 8000; conn.readTimeout = 8000
            conn.setRequestProperty("Authorization", "Bearer $token")
            // The connection is closed even if reading or JSON parsing fails.
            val json = try { JSONObject(conn.inputStream.bufferedReader().readText()) } finally { conn.disconnect() }
            withContext(Dispatchers.Main) { app.ui.core.taxInfoUpdate(activity, json) }
        } catch (_: Exception) {}
    }
}
