package app.net

import io.qualetec.android.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A missing token, non-200 reply or any failure ends the check silently.
 */
internal suspend fun checkTosAgreement(activity: MainActivity) {
    try {
        val token = activity.prefs.token ?: return
        val url = java.net.URL("${activity.prefs.backendUrl}/api/users/me")
        val conn = url.openConnection() as java.net.HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.setRequestProperty("Authorization", "Bearer $token")
        val json = try {
            if (conn.responseCode != java.net.HttpURLConnection.HTTP_OK) return
            org.json.JSONObject(conn.inputStream.bufferedReader().readText())
        } finally { conn.disconnect() }
        // An absent tos_agreed field counts as not agreed.
        val agreed = json.optInt("tos_agreed", 0) != 0
        if (!agreed) {
            // The dialog is UI work, so it runs on the main dispatcher.
            withContext(Dispatchers.Main) { showTosAgreementDialog(activity) }
        }
    } catch (_: Exception) { }
}
