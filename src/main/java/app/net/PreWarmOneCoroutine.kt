/*
 * Passes one pre-warm request for a host, port, SNI, fingerprint and tag to the service.
 */
package app.net

import io.qualetec.android.service.VpnTunnelService

suspend fun preWarmOne(
        srv: VpnTunnelService,
        host: String,
        port: Int,
        sni: String,
        fingerprint: String,
        tag: String,
    ) {
        srv.preWarmOne(host, port, sni, fingerprint, tag)
    }
