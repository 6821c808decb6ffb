/*
 * Wraps a trust manager's reflective lookup method as OkHttp's TrustRootIndex, so certificate
 * chain handling can ask which trusted root issued and signed a given certificate.
 */
package app.net

import okhttp3.internal.tls.TrustRootIndex
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Finds the trusted root of a certificate by invoking the given lookup method
 * of the `X509TrustManager` via reflection.
 */
internal data class CustomTrustRootIndex(
    private val trustManager: X509TrustManager,
    private val findByIssuerAndSignatureMethod: Method
) : TrustRootIndex {
    override fun findByIssuerAndSignature(cert: X509Certificate): X509Certificate? {
        return try {
            // The method is called with the certificate as its only argument, and its result is
            // cast to TrustAnchor to read the trusted certificate.
            val result = findByIssuerAndSignatureMethod.invoke(trustManager, cert)
            (result as TrustAnchor).getTrustedCert()
        } catch (e: IllegalAccessException) {
            throw AssertionError("unable to get issues and signature", e)
        } catch (e: InvocationTargetException) {
            // An exception thrown inside the invoked lookup counts as no trusted root being found.
            null
        }
    }
}
