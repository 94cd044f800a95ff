/*
 * Loads one ad and builds an AdWebView from the result, reporting every failure to the caller's
 * AdListener as onDismissed. The flow is load, then checkConfigAndRequest, then requestAd through
 * an AdRequester. The AdLoadListener registered in init sends success to showAd and errors to
 * onFailure. The loading flag, set by load and cleared by showAd or onFailure, stops overlapping
 * loads.
 */
package app.ad.loader

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import app.ad.response.AdResponse
import app.adlistener.AdListener
import app.adview.AdWebView
import one.adconnection.sdk.AdConnector
import org.json.JSONObject

class AdDisplayController @JvmOverloads constructor(
    private var context: Context?,
    private var connector: AdConnector?,
    private var prod: Int,
    private var adWidth: Int,
    private var adHeight: Int
) {
    private var adView: AdWebView? = null
    private var callback: AdListener? = null
    private var requester: AdRequester? = null
    /**
     * Cleared only in showAd and onFailure, so if a request never reports back, later load calls
     * are ignored.
     */
    private var loading = false
    private var mediaKey: String? = null

    init {
        requester = AdRequester(context, connector)
        // Registered once per controller, so every request made here ends in showAd or onFailure;
        // an exception thrown by showAd is turned into onFailure.
        requester!!.setListener(object : AdLoadListener {
            override fun onAdLoaded(data: JSONObject?) {
                try {
                    showAd(data)
                } catch (e: Exception) {
                    onFailure()
                }
            }

            override fun onError(errorCode: Int) {
                onFailure()
            }
        })
    }

    fun load(callback: AdListener?) {
        // A second call while a request is pending returns without replacing the stored callback.
        if (loading) {
            return
        }
        loading = true
        this.callback = callback
        checkConfigAndRequest()
    }

    fun checkConfigAndRequest() {
        if (connector != null) {
            mediaKey = connector!!.environmentInfo?.mediaKey
        }

        // Without a media key or a context the load ends at once through onFailure, so the
        // listener gets onDismissed and no request is made.
        if (mediaKey == null) {
            onFailure()
            return
        }

        if (context == null) {
            onFailure()
            return
        }

        requester?.setMediaKey(mediaKey)

        val isInitConfig = connector?.configInfo?.isInitialized(context, mediaKey) == true

        // If the config is not initialized yet, the request is tried once more after 500 ms on the
        // main thread; AdRequester checks again and reports error 0 if it is still not ready.
        if (isInitConfig) {
            requestAd()
        } else {
            Handler(Looper.getMainLooper()).postDelayed(Runnable {
                requestAd()
            }, 500)
        }
    }

    fun requestAd() {
        try {
            requester?.request(prod, adWidth, adHeight)
        } catch (e: Exception) {
            onFailure()
        }
    }

    fun showAd(data: JSONObject?) {
        // Cleared before parsing, so a failure while building the view still allows a new load.
        loading = false

        try {
            val response = AdResponse(data)
            //AdWebView
            adView = AdWebView(context, mediaKey, adWidth, adHeight)
            adView!!.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            adView!!.setBackgroundColor(android.graphics.Color.TRANSPARENT)

            adView!!.setListener(callback)
            adView!!.setAdData(response)

        } catch (e: Exception) {
            if (callback != null) callback!!.onDismissed()
        }

    }

    /**
     * The common end for config, request and callback errors: it frees the loading flag before
     * notifying.
     */
    fun onFailure() {
        loading = false
        if (callback != null) callback!!.onDismissed()
    }
}
