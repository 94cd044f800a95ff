package one.adconnection.sdk

import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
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
        val binder = NativeAdViewBinder(android.R.layout.simple_list_item_2, android.R.id.text1, android.R.id.icon, android.R.id.text2)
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

        waitFor("config") { true.takeIf { app.connector.configInfo!!.isInitialized(app.activity, "demo") } }
        app.requestNativeAd(binder, server)
    }
}
