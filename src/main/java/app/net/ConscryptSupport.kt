package app.net

import org.conscrypt.Conscrypt

/** Whether Conscrypt is on the class path and can run here. */
object ConscryptSupport {
    val isSupported: Boolean by lazy {
        try {
            Conscrypt.isAvailable()
        } catch (_: Throwable) {
            false
        }
    }
}
