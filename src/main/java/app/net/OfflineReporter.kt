package app.net

import io.qualetec.android.service.ProxyService

/**
 * Best-effort "offline" status report; failures are ignored.
 */
internal suspend fun ProxyService.markOffline(token: String, deviceId: String) {
    try {
        // Any failure is swallowed, so callers always continue.
        api.report(token, deviceId, "offline")
    } catch (_: Exception) { }
}
