/*
 * Checks what a click does on a banner and on a native ad. Each banner click starts an ACTION_VIEW
 * activity with the ad's click address, but the AdListener hears onClicked only once. A native ad
 * sends its impression once it is attached to a view, and a click on its mAdView opens its own
 * click address.
 */
package one.adconnection.sdk

import android.content.Intent
import android.view.View
import app.adlistener.AdListener
import app.adview.AdWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClickTest {
    private val server = startAdServer()
    /**
     * The click addresses in the served ads start with this address.
     */
    private val address = "http://127.0.0.1:${server.port}"

    @After
    fun stop() = server.stop()

    @Test
    fun bannerClickOpensTheClickAddressEveryTimeAndReportsOnce() {
        val app = TestApp("demo")
        app.connector.requestBanner(1, app.listener)
        app.hear(1)
        // Pausing stops the refresh timer, so the AdWebView taken next stays the banner's child
        // while it is clicked.
        app.connector.pause(app.activity)
        val adView = app.banner.getChildAt(0) as AdWebView
        var clicks = 0
        // The listener is set after the ad has loaded, so it records only the clicks made below.
        adView.setListener(object : AdListener {
            override fun onShown(view: View?) {}
            override fun onDismissed() {}
            override fun onClicked() {
                clicks++
            }
        })

        adView.performClick()
        adView.performClick()
        // Each nextStartedActivity call takes one started intent, so both clicks must each have
        // opened the click address.
        repeat(2) {
            val intent = shadowOf(app.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("$address/click/b1", intent.dataString)
        }
        // Two clicks produced two intents but only one onClicked call.
        assertEquals(1, clicks)
    }

    @Test
    fun nativeAdSendsItsImpressionOnAttachAndOpensItsClickAddress() {
        val app = TestApp("demo")
        val binder = NativeAdViewBinder(android.R.layout.activity_list_item, android.R.id.text1, android.R.id.icon)
        val view = app.requestNativeAd(binder, server)

        // Attaching the native view to the banner is what triggers its impression.
        app.banner.addView(view)
        waitFor("impression") { server.received("/imp/n1").takeIf { it == 1 } }
        view.mAdView!!.performClick()
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("$address/click/n1", intent.dataString)
    }
}
