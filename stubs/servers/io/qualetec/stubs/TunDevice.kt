/*
 * Stand-in for the tun device (Robolectric has none): a shadow of VpnService.Builder whose establish() hands the
 * app one end of a connected pair of loopback UDP sockets, so that each read or write carries one whole IP packet
 * as on a tun device. The other end, `device`, is the network side: what the app writes arrives there, and what
 * is sent from there the app reads. Excluding the app itself from the VPN needs no package manager here.
 * Registered by the shadows line of src/test/resources/robolectric.properties.
 */
package io.qualetec.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel

@Implements(VpnService.Builder::class)
class TunDevice {
    @RealObject private lateinit var builder: VpnService.Builder

    /** The real one asks the package manager, which Robolectric lacks, whether the app exists. */
    @Implementation
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder = builder

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val loopback = InetAddress.getLoopbackAddress()
        val app = DatagramChannel.open().bind(InetSocketAddress(loopback, 0))
        val network = DatagramSocket(0, loopback)
        app.connect(network.localSocketAddress)
        network.connect(app.localAddress)
        appSide = app
        device = network
        val fd = app.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(app) as FileDescriptor
        return ParcelFileDescriptor(fd)
    }

    companion object {
        /** The network side of the last tun established. */
        @Volatile @JvmStatic var device: DatagramSocket? = null
        // Held so the app's end is not collected (and closed) while the app uses its descriptor.
        private var appSide: DatagramChannel? = null

        /** Closes the last tun and forgets it. */
        fun reset() {
            device?.close()
            appSide?.close()
            device = null
            appSide = null
        }
    }
}
