/*
 * Checks native ads. A served creative fills the app's title and description views. A request made
 * before the config is in gets error 0, and a later request still works. A creative that lacks a
 * field gets error 200 and no view, and a NativeAdView built without an item holds a single child.
 * Demo mode is sent with the loader's request.
 */
package one.adconnection.sdk

import ad.nativeload.AdLoadListener
import ad.nativeload.NativeAdLoader
import android.widget.TextView
import app.adconfig.AdConstants.MediaType
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeAdTest {
    private val server = startAdServer()

    @After
    fun stop() = server.stop()

    @Test
    fun fillsTheAppsLayoutWithTheServedCreative() {
        val app = TestApp("demo")
        // The fourth id maps the description onto text2 of the two-line list layout.
        val binder = NativeAdViewBinder(android.R.layout.simple_list_item_2, android.R.id.text1, android.R.id.icon, android.R.id.text2)
        // The helper first takes the 200 answer while the images download, then makes the request
        // that returns the filled view.
        val view = app.requestNativeAd(binder, server)
        assertEquals("Demo native", view.findViewById<TextView>(android.R.id.text1)!!.text.toString())
        assertEquals("A native ad from the stand-in", view.findViewById<TextView>(android.R.id.text2)!!.text.toString())
    }

    @Test
    fun answersAgainAfterAnError() {
        val app = TestApp("demo", configIn = false)
        val binder = NativeAdViewBinder(android.R.layout.activity_list_item, android.R.id.text1, android.R.id.icon)
        app.connector.requestNativeAd(binder, app.nativeListener)
        assertEquals("native error: 0", app.hear(1)) // the config is not in yet

        // Once the config is initialised, the full request must still succeed after the earlier
        // error.
        waitFor("config") { true.takeIf { app.connector.configInfo!!.isInitialized(app.activity, "demo") } }
        app.requestNativeAd(binder, server)
    }

    @Test
    fun creativeMissingAFieldIsNoAdAndAViewWithoutAnItemStaysEmpty() {
        val app = TestApp("untitled")
        val binder = NativeAdViewBinder(android.R.layout.activity_list_item, android.R.id.text1, android.R.id.icon)
        // The images are already on disk, so error 200 on the next request comes from the creative
        // itself.
        app.downloadNativeImages(binder, server)
        app.connector.requestNativeAd(binder, app.nativeListener)

        assertEquals("native error: 200", app.hear(2))
        assertNull(app.nativeView)
        // With no item, the view is left holding only its one child.
        assertEquals(1, NativeAdView(app.activity, app.connector, null).childCount)
    }

    @Test
    fun demoModeIsSentWithTheRequest() {
        val app = TestApp("demo")
        // Uses the loader directly, with a listener that ignores everything, only to see the
        // request it sends.
        val loader = NativeAdLoader(app.activity, app.connector)
        loader.setListener(object : AdLoadListener {
            override fun onAdReceived(adInfo: JSONObject?) {}
            override fun onError(errorCode: Int) {}
            override fun onItemDone() {}
            override fun setExpectedCount(count: Int) {}
        })
        loader.setDemoMode(1)
        loader.load(MediaType.IMAGE, 1)
        // Demo mode 1 together with load's count of 1 shows up as count=1&isDemo=true in one
        // request.
        waitFor("demo request") { server.received("count=1&isDemo=true").takeIf { it == 1 } }
    }
}
