package app.net

import io.qualetec.android.service.ProxyService
import kotlinx.coroutines.delay

// Waits five seconds, then reconnects with the cached token and device id
internal suspend fun proxyConnect(service: ProxyService) {
    delay(5000L)
    val authToken = service.cachedToken
    val deviceId = service.cachedDeviceId
    // Reconnects only when both cached values are present; otherwise it returns without
    // connecting.
    if (authToken != null && deviceId != null) {
        service.connectProxyNode(authToken, deviceId)
    }
}
