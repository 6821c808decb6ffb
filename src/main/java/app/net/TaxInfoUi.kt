package app.net

import android.widget.Button
import android.widget.TextView
import io.qualetec.android.MainActivity
import io.qualetec.android.R
import org.json.JSONObject
import java.net.HttpURLConnection

/** Shows the outcome of a tax info submission; a refusal shows the backend's error text. */
fun onTaxInfoSubmitted(success: Boolean, activity: MainActivity, conn: HttpURLConnection) {
    val status = activity.findViewById<TextView>(R.id.taxStatus)
    if (success) {
        status.setText(R.string.tax_saved)
        return
    }
    val body = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
    status.text = try { JSONObject(body).getString("error") } catch (_: Exception) { "HTTP ${conn.responseCode}" }
}

fun onTaxInfoSubmitFailed(activity: MainActivity, e: Exception) {
    activity.findViewById<TextView>(R.id.taxStatus).text = activity.getString(R.string.tax_failed, e.message)
}

/** Lets the form be submitted again. */
fun refreshTaxInfoState(activity: MainActivity) {
    activity.findViewById<Button>(R.id.taxSubmit).isEnabled = true
}
