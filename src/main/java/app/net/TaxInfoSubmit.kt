package app.net

import io.qualetec.android.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun submitTaxInfo(
    activity: MainActivity,
    fullName: String, country: String, idType: String, idNumber: String
) {
    try {
        val token = activity.prefs.token ?: return
        val url = URL("${activity.prefs.backendUrl}/api/users/tax-info")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 10_000; conn.readTimeout = 10_000
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.doOutput = true

        val body = JSONObject()
            .put("full_name", fullName)
            .put("country", country)
            .put("id_type", idType)
            .put("id_number", idNumber)
            .toString()
        // The body must be written before responseCode is read, because reading it sends the
        // request.
        conn.outputStream.bufferedWriter().use { it.write(body) }

        // Any 2xx status counts as success.
        val success = conn.responseCode in 200..299
        withContext(Dispatchers.Main) {
            onTaxInfoSubmitted(success, activity, conn)
        }
        conn.disconnect()
    } catch (e: Exception) {
        // Connection, write or JSON errors are reported on the main thread instead of propagating.
        withContext(Dispatchers.Main) {
            onTaxInfoSubmitFailed(activity, e)
        }
    } finally {
        // Runs on every path, including a missing token
        withContext(Dispatchers.Main) {
            refreshTaxInfoState(activity)
        }
    }
}
