package one.adconnection.sdk

import android.app.Activity
import android.os.Looper
import one.adconnection.sdk.core.native_.NativeResultListener
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stub.AdServer

/**
 * Runs the main looper until value gives non-null: the SDK answers from its own threads.
 */
fun <T> waitFor(what: String, seconds: Int = 10, value: () -> T?): T {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
    throw IllegalStateException()
}

/** The stand-in ad server, with the SDK pointed at it. */
fun startAdServer(port: Int = 0): AdServer =
    AdServer(port).also { System.setProperty("adconnection.url", it.configUrl) }

/**
 * What an app does: an activity that shows a bound AdBanner and a connector for key, by default
 * once its config is in; its listeners write down what they hear.
 */
class TestApp(val key: String, configIn: Boolean = true) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val banner = AdBanner(activity).also { activity.setContentView(it) }
    val connector = AdConnector(activity, key).also { it.bindAdBannerView(banner) }
    val heard = ArrayList<String>()
    var nativeView: NativeAdView? = null

    val listener = object : AdConnectorListener {
        override fun onReceiveAd(message: String) {
            heard.add(message)
        }

        override fun onFailedToReceiveAd(message: String?) {
            heard.add("failed: $message")
        }
    }

    val nativeListener = object : NativeResultListener {
        override fun onReceiveAd(view: NativeAdView) {
            nativeView = view
        }

        override fun onError(errorCode: Int) {
            heard.add("native error: $errorCode")
        }
    }

    init {
        if (configIn) {
            waitFor("config of $key") { true.takeIf { connector.configInfo!!.isInitialized(activity, key) } }
            waitFor("udid") { connector.environmentInfo?.udid }
        }
    }

    /** Waits until the listeners have heard count things, and gives the last. */
    fun hear(count: Int): String = waitFor("$count things heard, heard $heard") { heard.getOrNull(count - 1) }

    /** The first native request answers 200 and downloads the creative's images; waits until both are on disk. */
    fun downloadNativeImages(binder: NativeAdViewBinder, server: AdServer) {
        connector.requestNativeAd(binder, nativeListener)
        assertEquals("native error: 200", hear(heard.size + 1))
        val images = listOf("icon", "detail").map { "http://127.0.0.1:${server.port}/creative/$it.png" }
        waitFor("creative images on disk") { true.takeIf { images.all { connector.isDiskCache(it) } } }
    }

    /** Asks for a native ad as an app does: once the images are on disk, the next request shows the ad. */
    fun requestNativeAd(binder: NativeAdViewBinder, server: AdServer): NativeAdView {
        downloadNativeImages(binder, server)
        connector.requestNativeAd(binder, nativeListener)
        return waitFor("native ad, heard $heard") { nativeView }
    }
}
