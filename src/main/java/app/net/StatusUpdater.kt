package app.net

import io.qualetec.android.service.ProxyService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Loops until the scope is cancelled, refreshing the notification every five seconds. Without a
 * WsClient, the previously stored stats are shown again.
 */
suspend fun CoroutineScope.runStatusUpdater(service: ProxyService) {
    while (isActive) {
        delay(5000)
        val w = service.wsClient
        if (w != null) {
            // ── Real speed from WsClient ──
            val idle = System.currentTimeMillis() - w.lastSampleMs > 5000
            ProxyService.currentRateBps = if (idle) 0L else w.bytesPerSecond
            // The peak only ever rises.
            if (ProxyService.currentRateBps > ProxyService.peakRateBps) {
                ProxyService.peakRateBps = ProxyService.currentRateBps
            }

            // ── Snapshot all stats from WsClient ──
            ProxyService.activeCircuits = w.tcpSockets.size
            ProxyService.totalBytesIn = w.bytesReceived
            ProxyService.totalBytesOut = w.bytesSent
            ProxyService.backendQualityScore = w.tcpCircuitCount
            ProxyService.circuitSuccessRate = if (w.udpCircuitCount > 0) ((w.maxCircuits * 100 / w.udpCircuitCount).coerceAtMost(100)) else 0
            ProxyService.avgLatencyMs = w.peakRate
            ProxyService.avgCircuitDurationMs = w.lastRate
        }

        val mbps = ProxyService.currentRateBps / (1024.0 * 1024.0)
        val active = ProxyService.activeCircuits
        // A sessionStartMs of zero means no session has started, shown as 0m.
        val elapsedSec = if (ProxyService.sessionStartMs > 0) (System.currentTimeMillis() - ProxyService.sessionStartMs) / 1000 else 0

        val hours = elapsedSec / 3600
        val mins = (elapsedSec % 3600) / 60
        val elapsedStr = buildString {
            // Hours are omitted when zero: 125 s shows "2m" and 3725 s shows "1h 2m".
            if (hours > 0) append("${hours}h ")
            append("${mins}m")
        }
        // Example: 524288 B/s shows "512 KB/s", and 2 MiB/s shows "2.0 MB/s".
        val speedStr = if (mbps >= 1.0) "%.1f MB/s".format(mbps) else "%.0f KB/s".format(ProxyService.currentRateBps / 1024.0)

        // Concise: "🟢 3 circuits | 12.4 MB/s | ⏱ 1h 23m"
        val text = if (active > 0) {
            "\uD83D\uDFE2 $active circuit${if (active != 1) "s" else ""} | $speedStr | \u23F1 $elapsedStr"
        } else {
            "\u23F3 Waiting for requests\u2026 | \u23F1 $elapsedStr"
        }
        withContext(Dispatchers.Main) {
            updateNotification(service, text)
        }
    }
}
