/*
 * Shows a bound AdBanner, starts an AdConnector for MEDIA_KEY and, once that key's config is
 * initialised, asks for one banner and one native ad. Each ad that arrives adds one to received.
 * onCreate must bind the banner before requestAdsWhenConfigIsIn runs, because the banner request
 * fills the bound view. onResume and onPause pass the lifecycle to the connector. All retries,
 * both the config poll and the native retry, are posted on the main looper, so every listener
 * callback and view change stays on the main thread.
 */
package example

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import one.adconnection.sdk.AdBanner
import one.adconnection.sdk.AdConnector
import one.adconnection.sdk.AdConnectorListener
import one.adconnection.sdk.NativeAdView
import one.adconnection.sdk.NativeAdViewBinder
import one.adconnection.sdk.core.native_.NativeResultListener

/**
 * An app's part: shows an AdBanner, starts the SDK and, once its config is in, asks for a banner
 * and a native ad, printing what each listener receives.
 */
class ExampleActivity : Activity() {
    private lateinit var page: LinearLayout
    private lateinit var connector: AdConnector
    /**
     * Counts the banner and native ads received; only this class can write it, and a caller can
     * poll it until it reaches 2.
     */
    var received = 0
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val banner = AdBanner(this)
        page.addView(banner)
        setContentView(page)
        connector = AdConnector(this, MEDIA_KEY)
        // Binding must come before any banner request, or the request fails because no AdBanner is
        // bound.
        connector.bindAdBannerView(banner)
        requestAdsWhenConfigIsIn()
    }

    override fun onResume() {
        super.onResume()
        connector.resume(this)
    }

    override fun onPause() {
        // The connector is paused before the activity's own onPause runs, the reverse of the order
        // in onResume.
        connector.pause(this)
        super.onPause()
    }

    private fun requestAdsWhenConfigIsIn() {
        // Comparing with true also covers a null configInfo, which counts as not ready. Each miss
        // posts a new check 100 ms later, with no limit on how many.
        if (connector.configInfo?.isInitialized(this, MEDIA_KEY) != true) {
            Handler(Looper.getMainLooper()).postDelayed({ requestAdsWhenConfigIsIn() }, 100)
            return
        }
        connector.requestBanner(1, object : AdConnectorListener {
            override fun onReceiveAd(message: String) {
                received++
                println("banner received: $message")
            }

            override fun onFailedToReceiveAd(message: String?) = println("banner failed: $message")
        })
        requestNativeAd()
    }

    private fun requestNativeAd() {
        // Only the layout, title and icon ids are given; description, main image and button stay
        // View.NO_ID.
        val binder = NativeAdViewBinder(android.R.layout.activity_list_item, android.R.id.text1, android.R.id.icon)
        connector.requestNativeAd(binder, object : NativeResultListener {
            override fun onReceiveAd(view: NativeAdView) {
                received++
                page.addView(view)
                println("native ad received: ${view.mTitleTextView?.text}")
            }

            override fun onError(errorCode: Int) {
                println("native ad failed: $errorCode")
                // 200 also means the creative's images are still downloading: ask once more soon.
                if (errorCode == 200) Handler(Looper.getMainLooper()).postDelayed({ requestNativeAd() }, 1000)
            }
        })
    }

    companion object {
        const val MEDIA_KEY = "demo"
    }
}
