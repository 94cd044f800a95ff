/*
 * Checks that failed requests are remembered. After a connection failure, a bad response or a
 * native no-fill, an identical request is answered with the same failure and no new request
 * reaches the server. Banner failures reach the listener as "All failed to receive ad", and native
 * failures reach it as error 300, 400 or 200.
 */
package one.adconnection.sdk

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestErrorCacheTest {
    /**
     * This is a var because one test restarts the server on the same port.
     */
    private var server = startAdServer()
    private val binder = NativeAdViewBinder(android.R.layout.activity_list_item, android.R.id.text1, android.R.id.icon)
    private val allFailed = "failed: All failed to receive ad"

    @After
    fun stop() = server.stop()

    /** Asks for a banner and a native ad, then at once for both again; gives what was heard. */
    private fun requestTwice(app: TestApp, between: () -> Unit = {}): List<String> {
        app.connector.requestBanner(1, app.listener)
        app.connector.requestNativeAd(binder, app.nativeListener)
        app.hear(2)
        between()
        app.connector.requestBanner(1, app.listener)
        app.connector.requestNativeAd(binder, app.nativeListener)
        app.hear(4)
        return app.heard.sorted()
    }

    @Test
    fun connectionFailureIsAnsweredFromTheCacheWithoutConnecting() {
        val app = TestApp("demo")
        val port = server.port
        server.stop()

        // The server is down for the first pair and back before the second, yet the second pair
        // still fails with 300 and never reaches it.
        val heard = requestTwice(app) { server = startAdServer(port) }
        assertEquals(listOf(allFailed, allFailed, "native error: 300", "native error: 300"), heard)
        assertEquals(0, server.received("/banner") + server.received("/native"))
    }

    @Test
    fun badResponseIsAnsweredFromTheCacheWithoutARequest() {
        val heard = requestTwice(TestApp("broken"))
        assertEquals(listOf(allFailed, allFailed, "native error: 400", "native error: 400"), heard)
        // Each kind of request reached the server only once, so the second one was answered from
        // the cache.
        assertEquals(1, server.received("/banner"))
        assertEquals(1, server.received("/native"))
    }

    @Test
    fun nativeNoFillIsAnsweredFromTheCache() {
        val app = TestApp("unfilled")
        app.connector.requestNativeAd(binder, app.nativeListener)
        app.hear(1)
        app.connector.requestNativeAd(binder, app.nativeListener)

        assertEquals("native error: 200", app.hear(2))
        assertEquals(listOf("native error: 200", "native error: 200"), app.heard)
        // Both native requests got 200, but only one request reached /native.
        assertEquals(1, server.received("/native"))
    }
}
