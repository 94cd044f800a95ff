/*
 * Checks how the banner schedule ends. Every entry is tried before "All failed to receive ad" is
 * reported. A connector with no bound AdBanner says it needs one, and a connector whose config is
 * not in reports a null message.
 */
package one.adconnection.sdk

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    private val server = startAdServer()

    @After
    fun stop() = server.stop()

    @Test
    fun triesEveryEntryThenReportsAllFailed() {
        val app = TestApp("unfilled") // "7" then "711", and no banner to fill either
        app.connector.requestBanner(1, app.listener)

        assertEquals("failed: All failed to receive ad", app.hear(1))
        assertEquals(2, server.received("/banner")) // the same request twice: no fill is not cached
    }

    @Test
    fun reportsAMissingBannerViewAndAConfigThatIsNotIn() {
        val app = TestApp("demo")
        // A second connector for the same key that has no bound view.
        AdConnector(app.activity, "demo").requestBanner(1, app.listener)
        assertEquals("failed: You need bind AdBanner view", app.hear(1))

        val early = TestApp("nobody", configIn = false)
        // The first app's listener is reused, so this failure is its second message, and the null
        // message shows as "failed: null".
        early.connector.requestBanner(1, app.listener)
        assertEquals("failed: null", app.hear(2))
    }
}
