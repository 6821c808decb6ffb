/*
 * Drives several app.net classes directly and checks their results: coroutine context combining,
 * delimiter splitting, an event loop, HTTP/2 settings handling, Conscrypt TLS setup and trust-root
 * lookup. Roots supplies static methods that the trust-root test picks by name through reflection.
 * In applySettings, the local apply parks a thread on the stream's monitor so the test can see
 * whether a settings change wakes anything waiting on that stream.
 */
package app.net

import kotlinx.coroutines.*
import okhttp3.Protocol
import okhttp3.internal.http2.Http2Writer
import okhttp3.internal.http2.Settings
import okhttp3.internal.platform.Platform
import okhttp3.tls.HeldCertificate
import okio.buffer
import okio.sink
import org.conscrypt.Conscrypt
import org.junit.Assert.*
import org.junit.Test
import java.io.*
import java.net.ServerSocket
import java.security.cert.*
import java.util.concurrent.*
import javax.net.ssl.*
import kotlin.concurrent.thread
import kotlin.coroutines.*

object Roots {
    // Wraps the certificate in an anchor with no name constraints, so a lookup through it yields
    // that same certificate.
    @JvmStatic fun found(c: X509Certificate) = TrustAnchor(c, null)
    // Never returns; the lookup has to turn this exception into a null result.
    @JvmStatic fun fails(c: X509Certificate): TrustAnchor = throw CertificateException()
    // Private, so calling it reflectively from outside Roots fails; trustRootIndex expects that to
    // surface as AssertionError.
    @JvmStatic private fun hidden(c: X509Certificate) = found(c)
}

class NetPiecesTest {
    @Test fun combinedContext() {
        val a = CoroutineName("a"); val b = CoroutineName("b"); val u = Dispatchers.Unconfined; val j = NonCancellable
        val c = CombinedContext(j, CombinedContext(u, a))
        // Lookups find an element by its key at any nesting depth.
        assertSame(u, c[ContinuationInterceptor]); assertSame(a, c[CoroutineName])
        // Adding a second CoroutineName replaces a, puts b first and leaves the other elements in
        // place.
        assertEquals(CombinedContext(b, CombinedContext(j, u)), c + b)
        assertEquals(CombinedContext(j, a), c.minusKey(ContinuationInterceptor))
        // Same three elements nested in another order: equality and hashCode ignore the order.
        val d = CombinedContext(u, CombinedContext(a, j))
        assertEquals(d, c); assertEquals(d.hashCode(), c.hashCode())
        assertNotEquals(CombinedContext(u, CombinedContext(b, j)), c)
        // The string lists the elements in the reverse of the order they were passed to the
        // constructors.
        assertEquals("[CoroutineName(a), Dispatchers.Unconfined, NonCancellable]", "$c")
    }

    @Test fun matchSequence() {
        // The finder returns the next delimiter's index and length, or null when none is left;
        // each piece comes back as a range that substring cuts out.
        fun split(s: String, d: String, start: Int = 0, limit: Int = 0) = MatchSequence(s, start, limit) { t, i ->
            t.indexOf(d, i).takeIf { it >= 0 }?.to(d.length)
        }.map { s.substring(it) }.toList()
        assertEquals(listOf("a", "b", "", "c"), split("a,b,,c", ","))
        // A limit of 2 stops after the first piece and keeps the rest, delimiters included, as the
        // last piece.
        assertEquals(listOf("a", "b,,c"), split("a,b,,c", ",", limit = 2))
        // An empty delimiter matches at every index, giving an empty piece at each end around the
        // characters.
        assertEquals(listOf("", "a", "b", ""), split("ab", ""))
        // A start past the end still yields one empty piece.
        assertEquals(listOf(""), split("ab", ",", 5))
    }

    class Loop : EventLoopBase() {
        var down = 0
        /**
         * Runs each dispatched block inline, so nothing here needs a second thread.
         */
        override fun dispatch(context: CoroutineContext, block: Runnable) = block.run()
        override fun getNextTime() = 0L
        override fun getThread() = Thread.currentThread()
        override fun shutdown() { down++ }
    }

    @Test fun eventLoop() {
        val l = Loop(); val ran = mutableListOf<Int>()
        // An empty queue reports false, which is also what ends the drain loop below.
        assertFalse(l.processNextTask())
        for (n in 1..2) l.enqueueTask(object : DispatchedTask<Unit>() { override fun run() { ran += n } })
        // Tasks run in the order they were queued.
        while (l.processNextTask()) {}
        assertEquals(listOf(1, 2), ran)
        // A balanced pair of true-flagged counts on its own never shuts the loop down; only
        // releasing the false-flagged count below does, which leaves down at 1.
        l.incrementRefCount(true); l.decrementRefCount(true)
        l.incrementRefCount(false); l.incrementRefCount(true); l.decrementRefCount(true)
        assertEquals(0, l.down)
        l.decrementRefCount(false); assertEquals(1, l.down)
        val t = System.nanoTime()
        // The delayed resume has to take at least 100 ms, measured here in nanoseconds.
        runBlocking { suspendCancellableCoroutine<Unit> { l.scheduleResumeAfterDelay(100, it) } }
        assertTrue(System.nanoTime() - t >= 100_000_000)
    }

    @Test fun applySettings() {
        val got = LinkedBlockingQueue<Settings>(); val out = ByteArrayOutputStream()
        val l = object : Http2Connection.Listener {
            override fun onSettings(connection: Http2Connection, settings: Settings) = got.put(settings)
        }
        val c = Http2Connection("c", Http2Writer(out.sink().buffer(), false), l); val s = Http2Stream(); c.streams[3] = s
        fun apply(id: Int, v: Int): Boolean {
            // The waiter ends early only if the task calls notify on the stream's monitor;
            // otherwise it sleeps out its 3 s timeout and is still alive after the 1 s join.
            val w = thread { synchronized(s) { (s as Object).wait(3000) } }
            // Spin until the waiter is inside wait, or a notify sent before it started waiting
            // would be lost and the result would read as alive.
            while (w.state != Thread.State.TIMED_WAITING) Thread.yield()
            ApplySettingsTask("t", ReaderRunnable(c), Settings().set(id, v)).runOnce()
            // The listener has to receive the connection's own peerSettings instance.
            assertSame(c.peerSettings, got.poll(5, TimeUnit.SECONDS))
            w.join(1000); return w.isAlive
        }
        // Raising setting 7 to 65600 gives the stream a budget of 65 and wakes its waiters;
        // lowering it to 65500 takes 100 off, leaving -35, and wakes no one.
        assertFalse(apply(7, 65600)); assertEquals(65L, s.writeBytesMaximum)
        assertTrue(apply(7, 65500)); assertEquals(-35L, s.writeBytesMaximum)
        // Setting 1 leaves both the stream budget and the stored value of setting 7 unchanged, so
        // incoming settings merge with the old ones.
        assertTrue(apply(1, 9)); assertEquals(-35L, s.writeBytesMaximum); assertEquals(65500, c.peerSettings.initialWindowSize)
        // In the HTTP/2 frame layout this is an empty SETTINGS frame header with the ACK flag on
        // stream 0: length 0, type 4, flags 1.
        assertEquals(listOf<Byte>(0, 0, 0, 4, 1, 0, 0, 0, 0), out.toByteArray().take(9))
        var closed = false
        // Output that fails on every write; the task has to close the connection's sink when its
        // write fails.
        val bad = Http2Writer(object : OutputStream() {
            override fun write(b: Int) = throw IOException()
            override fun close() { closed = true }
        }.sink().buffer(), false)
        ApplySettingsTask("t", ReaderRunnable(Http2Connection("d", bad, l)), Settings()).runOnce(); assertTrue(closed)
    }

    @Test fun conscryptPlatform() {
        val p = ConscryptPlatform(); assertTrue(p.isSupported())
        // A socket from the default provider is not Conscrypt's, so configuring it must change
        // nothing and report no selected protocol.
        val plain = SSLSocketFactory.getDefault().createSocket() as SSLSocket
        p.configureTlsExtensions(plain, null, listOf(Protocol.HTTP_2))
        assertEquals(0, plain.sslParameters.applicationProtocols.size); assertNull(p.getSelectedProtocol(plain))
        val f = SSLContext.getInstance("TLS", Conscrypt.newProvider()).apply { init(null, null, null) }.socketFactory
        ServerSocket(0).use { server ->
            val s = f.createSocket("localhost", server.localPort) as SSLSocket
            // HTTP_1_0 is dropped and the other two are offered in the order given.
            p.configureTlsExtensions(s, null, listOf(Protocol.HTTP_1_0, Protocol.HTTP_1_1, Protocol.HTTP_2))
            assertArrayEquals(arrayOf("http/1.1", "h2"), Conscrypt.getApplicationProtocols(s))
            // The handshake runs on its own thread and its failure is ignored, since the plain
            // server never answers; only the ClientHello it sends matters.
            thread { runCatching { s.startHandshake() } }
            server.accept().use {
                // Bytes 3 and 4 of the TLS record header hold the record length, big-endian; for
                // example, 0x01 and 0x2C give 300 bytes of ClientHello to read.
                val h = it.getInputStream().readNBytes(5)
                val hello = String(it.getInputStream().readNBytes((h[3].toInt() and 255) * 256 + (h[4].toInt() and 255)), Charsets.ISO_8859_1)
                assertTrue("\u0000\u0023\u0000\u0000" in hello) // empty session ticket extension
            }
            s.close()
        }
    }

    @Test fun trustRootIndex() {
        // A freshly generated certificate; find looks it up through the Roots method with the
        // given name.
        val cert = HeldCertificate.Builder().build().certificate
        fun find(n: String) = CustomTrustRootIndex(Platform.get().platformTrustManager(),
            Roots::class.java.getDeclaredMethod(n, X509Certificate::class.java)).findByIssuerAndSignature(cert)
        assertSame(cert, find("found")); assertNull(find("fails"))
        assertThrows(AssertionError::class.java) { find("hidden") }
    }
}
