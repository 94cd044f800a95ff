/*
 * Checks banner refresh. A shown banner starts one timer thread. resume replaces the banner at
 * once with the server's next one, so the AdBanner still holds one child. pause and destroy each
 * end the timer thread, and a later resume starts it again.
 */
package one.adconnection.sdk

import android.os.Looper
import android.webkit.WebView
import app.adview.AdWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RefreshTest {
    private val server = startAdServer()

    @After
    fun stop() = server.stop()

    /**
     * java.util.Timer names its threads "Timer-" followed by a number, so this finds the timer
     * threads that are alive now.
     */
    private fun timers() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }.toSet()

    @Test
    fun resumeReloadsAtOnceAndPauseAndDestroyStopTheTimer() {
        // Timer threads that exist before the test are left out, so only the connector's own timer
        // is counted.
        val others = timers()
        val app = TestApp("demo")
        app.connector.requestBanner(1, app.listener)
        app.hear(1)
        val first = app.banner.getChildAt(0)
        waitFor("refresh timer") { (timers() - others).singleOrNull() }

        app.connector.resume(app.activity)
        // The reloaded banner is a new AdWebView, and the test waits until it replaces the first
        // one.
        val second = waitFor("reloaded banner") { app.banner.getChildAt(0).takeIf { it !== first } as AdWebView? }
        // The server hands out each key's banners in turn, so the second load shows the demo key's
        // second banner.
        assertTrue(shadowOf(second.getChildAt(0) as WebView).lastLoadDataWithBaseURL.data.contains("Demo banner two"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // After idling, the old view has been removed, leaving one child.
        assertEquals(1, app.banner.childCount)

        app.connector.pause(app.activity)
        // A stopped timer's thread can stay in the set for a while, so the test waits until none
        // of them is alive.
        waitFor("timer stopped") { true.takeIf { (timers() - others).none { it.isAlive } } }

        app.connector.resume(app.activity)
        waitFor("timer again") { (timers() - others).singleOrNull() }
        app.connector.destroy(app.activity)
        waitFor("timer stopped at destroy") { true.takeIf { (timers() - others).none { it.isAlive } } }
    }
}
