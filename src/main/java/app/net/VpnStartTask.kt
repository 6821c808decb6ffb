package app.net

import io.qualetec.android.service.VpnTunnelService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the service's plan lookup on the IO dispatcher and returns its result.
 */
internal suspend fun VpnTunnelService.fetchVpnPlan() = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher whatever the caller's dispatcher is.
    resolveVpnPlan()
}
