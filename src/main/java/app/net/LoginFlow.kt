/*
 * Logs in against the backend, then either hands off to a TOTP prompt or registers this device
 * with the returned bearer token, saves the token and device id, and opens MainActivity. Any
 * failure along the way ends in a toast and a re-enabled button.
 */
package app.net

import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.widget.Button
import android.widget.Toast
import io.qualetec.android.LoginActivity
import io.qualetec.android.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Logs in, registers this device and opens [MainActivity]. A TOTP prompt
 * or a login error is shown on the main thread.
 */
internal suspend fun runLogin(
    button: Button,
    activity: LoginActivity,
    email: String,
    password: String,
) {
    try {
        val body = JSONObject()
        body.put("email", email)
        body.put("password", password)
        body.put("tos_agreed", true)
        body.put("device_label", "Android")
        val saved = activity.prefs.trustToken
        // A trust token is only sent when an earlier login saved one.
        if (saved != null) body.put("trust_token", saved)

        val resp = activity.sendJson("${activity.prefs.backendUrl}/api/auth/login", body)

        if (resp.optBoolean("totp_required", false)) {
            withContext(Dispatchers.Main) {
                // The prompt receives the same email and password; the return skips token storage
                // and device registration.
                showTotpPrompt(button, activity, email, password)
            }
            return
        }

        val token = resp.getString("token")
        val newTrustToken = resp.optString("trust_token", "")
        // optString yields an empty string when the field is absent, so the previously saved trust
        // token is kept.
        if (newTrustToken.isNotEmpty()) {
            activity.prefs.trustToken = newTrustToken
        }

        // Fingerprint derived from ANDROID_ID
        val rawFp = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
        // For example, an ANDROID_ID of "abc" gives "android-abc".
        val fingerprint = "android-$rawFp"

        val deviceBody = JSONObject()
        deviceBody.put("device_type", "android")
        deviceBody.put("device_name", Build.MODEL)
        deviceBody.put("fingerprint", fingerprint)

        val deviceId = activity.sendRequest("${activity.prefs.backendUrl}/api/devices/register", deviceBody, token)

        // Saved only after registration succeeds, so a failing register call leaves neither value
        // stored.
        activity.prefs.token = token
        activity.prefs.deviceId = deviceId

        activity.startActivity(Intent(activity, MainActivity::class.java))
        activity.finish()
    } catch (e: Exception) {
        val msg = try {
            // A message like {"error":"Bad password"} shows "Bad password"; non-JSON messages are
            // shown as they are.
            JSONObject(e.message ?: "").getString("error")
        } catch (_: Exception) {
            e.message
        }
        withContext(Dispatchers.Main) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            button.isEnabled = true
        }
    }
}
