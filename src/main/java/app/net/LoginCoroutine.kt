/*
 * Signs in with email, password and TOTP code, then registers this device. The token and device id
 * are stored only after both calls succeed. On any failure, the field shows the server's "error"
 * text or the raw message; the button is re-enabled on the main thread either way.
 */
package app.net

import android.os.Build
import android.provider.Settings
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import io.qualetec.android.LoginActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun login(activity: LoginActivity, email: String, password: String, totp: String, remember: CheckBox, button: Button, codeField: EditText) {
        try {
            // tos_agreed is always true, and remember_device is added only when the box is
            // checked.
            val body = JSONObject().apply { put("email", email); put("password", password); put("tos_agreed", true); put("totp_code", totp); put("device_label", "Android"); if (remember.isChecked) put("remember_device", true) }
            val resp = activity.sendJson("${activity.prefs.backendUrl}/api/auth/login", body)
            // A missing token throws here and falls through to the error path.
            val token = resp.getString("token")
            val trustToken = resp.optString("trust_token", "")
            // An empty trust token leaves any previously stored one in place.
            if (trustToken.isNotEmpty()) activity.prefs.trustToken = trustToken
            val fp = "android-${Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)}"
            val deviceId = activity.sendRequest("${activity.prefs.backendUrl}/api/devices/register", JSONObject().apply { put("device_type", "android"); put("device_name", Build.MODEL); put("fingerprint", fp) }, token)
            activity.prefs.token = token; activity.prefs.deviceId = deviceId
            withContext(Dispatchers.Main) { button.isEnabled = true; activity.finish() }
        } catch (e: Exception) {
            // The exception message is tried as JSON first; if that parse fails, the plain message
            // is shown.
            val msg = try { JSONObject(e.message ?: "").getString("error") } catch (e2: Exception) { e.message }
            withContext(Dispatchers.Main) { button.isEnabled = true; codeField.error = msg }
        }
    }
