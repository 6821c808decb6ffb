// Starts the stand-ins of stubs/ in this process, for the tests and the start command, and points the app at them.
package io.qualetec.stubs

import android.content.Context
import java.io.File

class Stubs(dataFile: File = File("stubs/data/backend.json")) {
    val backend = Backend(dataFile).start()
    val vpn = VpnServer().start().also { backend.vpnServer = it.json }
    val relay = Relay().start().also { backend.relayUrl = it.url }

    /** Points the app's Prefs at the backend stand-in. */
    fun pointAt(context: Context) {
        context.getSharedPreferences("qualetec", Context.MODE_PRIVATE).edit().putString("backend_url", backend.url).commit()
    }

    fun stop() {
        relay.stop()
        backend.stop()
        vpn.stop()
    }
}
