package app.net

import io.qualetec.android.service.VpnTunnelService
import kotlinx.coroutines.delay

/** Apply bandwidth throttle delay (token bucket). */
internal suspend fun throttleDelay(service: VpnTunnelService, bytes: Int) {
    val throttle = service.currentThrottle ?: return
    val rate = throttle.rate
    if (rate == Long.MAX_VALUE) return
    val now = System.currentTimeMillis()
    val elapsed = now - throttle.lastMillis
    val newTokens = throttle.tokens + elapsed * rate / 1000.0
    // Capping at one second's worth of rate limits the burst allowed after idle time.
    throttle.tokens = minOf(newTokens, rate.toDouble())
    throttle.lastMillis = now
    if (throttle.tokens >= bytes) {
        throttle.tokens -= bytes
    } else {
        val deficit = bytes - throttle.tokens
        // Example: at 1000 B/s, a 500-byte deficit waits 500 ms.
        val waitMs = (deficit * 1000 / rate).toLong()
        // The wait pays off the deficit, so no tokens remain.
        throttle.tokens = 0.0
        if (waitMs > 0) delay(waitMs)
    }
}
