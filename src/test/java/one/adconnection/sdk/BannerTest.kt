/*
 * Checks that a banner answer reaches the listener, that its markup is loaded into the WebView
 * inside the bound AdBanner, and that one impression is sent. Request code 4 is sent as prod=2 at
 * zero size and never refreshes, and a dynamic banner sends the width and height it is given. Each
 * test ends by pausing the connector, which stops its refresh timer.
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

@RunWith(RobolectricTestRunner::class)
class BannerTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, and the
     * adconnection.url property points at it.
     */
    private val server = startAdServer()

    @After
    fun stop() = server.stop()

    @Test
    fun showsTheServedMarkupInTheBannerAndSendsTheImpression() {
        val app = TestApp("demo")
        app.connector.requestBanner(1, app.listener)

        // This is the exact success text that the listener receives, spelling included.
        assertEquals("onReceivedAd : AdConnetor", app.hear(1))
        // The bound banner holds an AdWebView as its first child, and the WebView is the first
        // child of that.
        val adView = app.banner.getChildAt(0) as AdWebView
        val webView = adView.getChildAt(0) as WebView
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("Demo banner one"))
        // The impression is sent in the background, so the test polls until exactly one request
        // has reached /imp/b1.
        waitFor("impression") { server.received("/imp/b1").takeIf { it == 1 } }
        app.connector.pause(app.activity)
    }

    @Test
    fun unparsableBackgroundColourStillShowsTheBanner() {
        val app = TestApp("uncoloured")
        app.connector.requestBanner(1, app.listener)

        assertEquals("onReceivedAd : AdConnetor", app.hear(1))
        app.connector.pause(app.activity)
    }

    @Test
    fun interstitialTakesIsettingAtZeroSizeAndNeverRefreshes() {
        val app = TestApp("mediation") // its setting is "8", its isetting "7"
        app.connector.requestBanner(4, app.listener)

        assertEquals("onReceivedAd : AdConnetor", app.hear(1))
        // The request for code 4 asks with prod=2, width=0 and height=0, and only one such request
        // is made.
        assertEquals(1, server.received("prod=2&width=0&height=0"))
        app.connector.resume(app.activity) // a shown banner would reload at once
        Thread.sleep(300)
        // After the 300 ms wait and an idle looper, a refresh would have reached the server. A
        // count of one /banner request shows that resume did not reload the ad.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, server.received("/banner"))
    }

    @Test
    fun dynamicBannerAsksAtTheGivenSize() {
        val app = TestApp("demo")
        app.connector.requestDynamicBannerView(300, 200, app.listener)

        assertEquals("onReceivedAd : AdConnetor", app.hear(1))
        // The width and height given to requestDynamicBannerView are passed through into the
        // request as they stand.
        assertEquals(1, server.received("prod=1&width=300&height=200"))
        app.connector.pause(app.activity)
    }
}
