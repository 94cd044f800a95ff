package one.adconnection.sdk

import android.webkit.WebView
import app.adview.AdWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BannerTest {
    private val server = startAdServer()

    @After
    fun stop() = server.stop()

    @Test
    fun showsTheServedMarkupInTheBannerAndSendsTheImpression() {
        val app = TestApp("demo")
        app.connector.requestBanner(1, app.listener)

        assertEquals("onReceivedAd : AdConnetor", app.hear(1))
        val adView = app.banner.getChildAt(0) as AdWebView
        val webView = adView.getChildAt(0) as WebView
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("Demo banner one"))
        waitFor("impression") { server.received("/imp/b1").takeIf { it == 1 } }
        app.connector.pause(app.activity)
    }
}
