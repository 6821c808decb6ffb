/*
 * Configures OkHttp TLS sockets that Conscrypt provides. Support is delegated to ConscryptSupport,
 * and setup and protocol lookup act only on sockets Conscrypt recognizes, leaving others
 * untouched.
 */
package app.net

import okhttp3.Protocol
import okhttp3.internal.platform.Platform
import okhttp3.internal.platform.android.SocketAdapter
import org.conscrypt.Conscrypt
import javax.net.ssl.SSLSocket

// matchesSocketFactory and trustManager keep the SocketAdapter defaults.
internal class ConscryptPlatform : SocketAdapter {
    override fun isSupported(): Boolean = ConscryptSupport.isSupported

    override fun configureTlsExtensions(
        socket: SSLSocket,
        hostname: String?,
        protocols: List<Protocol>,
    ) {
        // Sockets from another provider are left unchanged, and getSelectedProtocol returns null
        // for them.
        if (!matchesSocket(socket)) return

        Conscrypt.setUseSessionTickets(socket, true)

        // Protocols become ALPN name strings such as h2 and http/1.1 before being set on the
        // socket.
        val alpnProtocols = Platform.alpnProtocolNames(protocols)
        Conscrypt.setApplicationProtocols(socket, alpnProtocols.toTypedArray())
    }

    override fun matchesSocket(socket: SSLSocket): Boolean = Conscrypt.isConscrypt(socket)

    override fun getSelectedProtocol(socket: SSLSocket): String? =
        if (matchesSocket(socket)) Conscrypt.getApplicationProtocol(socket) else null
}
