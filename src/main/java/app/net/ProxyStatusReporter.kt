/*
 * Reports this server as online for its region through the service API, ignoring any failure.
 */
package app.net

import io.qualetec.android.service.ProxyService

internal class ProxyStatusReporter(private val service: ProxyService, val serverId: String, val region: String) {

    suspend fun report() {
        try {
            service.api.updateStatus(serverId, region, "online")
        } catch (_: Exception) {}
    }
}
