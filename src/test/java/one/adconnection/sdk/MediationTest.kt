/*
 * Checks mediation through the "mediation" key, whose schedule names one external platform. A
 * class bound with bindPlatform is created inside the banner, and its success is reported with the
 * platform's name. If no class is bound, or the class is not a SubAdViewCore, the listener hears
 * that reason and then "All failed to receive ad". A query that throws gives only the final
 * failure.
 */
package one.adconnection.sdk

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediationTest {
    private val server = startAdServer()

    /** An app's view for a mediated platform, which has an ad at once. */
    class AppAdView(context: Context, attrs: AttributeSet?) : SubAdViewCore(context, attrs) {
        // Reports an ad as soon as it is asked.
        override fun query() = gotAd()
    }

    /** An app's view whose platform fails while asked. */
    class FailingAdView(context: Context, attrs: AttributeSet?) : SubAdViewCore(context, attrs) {
        /**
         * The exception is thrown inside the platform's query, not when the view is created.
         */
        override fun query() = throw IllegalStateException("no ad")
    }

    @After
    fun stop() = server.stop()

    @Test
    fun boundPlatformShowsTheAppsViewInTheBanner() {
        val app = TestApp("mediation")
        // Maps the platform name from the schedule to the class that the SDK creates for it.
        app.connector.bindPlatform("COUPANG", AppAdView::class.java.name)
        app.connector.requestBanner(1, app.listener)

        assertEquals("onReceivedAd : COUPANG", app.hear(1))
        assertTrue(app.banner.getChildAt(0) is AppAdView)
    }

    @Test
    fun unboundPlatformIsNamedInTheFailure() {
        val app = TestApp("mediation")
        app.connector.requestBanner(1, app.listener)

        // Two failures arrive and their order is not fixed, so they are compared as a set.
        app.hear(2)
        assertEquals(setOf("failed: You need call bindPlatform for COUPANG", "failed: All failed to receive ad"), app.heard.toSet())
    }

    @Test
    fun platformThatIsNoCoreOrFailsToQueryEndsInAFailure() {
        val app = TestApp("mediation")
        // FrameLayout is not a SubAdViewCore, so the SDK reports that creating the class failed.
        app.connector.bindPlatform("COUPANG", FrameLayout::class.java.name)
        app.connector.requestBanner(1, app.listener)
        app.hear(2)
        assertEquals(setOf("failed: Error for creating class android.widget.FrameLayout", "failed: All failed to receive ad"), app.heard.toSet())

        app.connector.bindPlatform("COUPANG", FailingAdView::class.java.name)
        app.connector.requestBanner(1, app.listener)
        // A throwing query adds only one message, the final failure, taking the total to three.
        assertEquals("failed: All failed to receive ad", app.hear(3))
    }
}
