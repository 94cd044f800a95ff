/*
 * Turns a size and product request into the parameter JSON that AdManager.requestAd reads. The
 * constructor keeps the context, connector and media key only when both the context and the
 * connector are non-null, and then attaches the connector to the shared AdManager. request reports
 * 0 when the request URL is empty or the config is not initialized, and 100 when an exception
 * occurs.
 */
package app.ad.loader

import android.content.Context
import one.adconnection.sdk.AdConnector

class AdRequester @JvmOverloads constructor(context: Context?, adConnector: AdConnector?) {
    private var context: Context? = null
    private var connector: AdConnector? = null
    private var listener: AdLoadListener? = null
    private var mediaKey: String? = null

    init {
        if (context != null) {
            this.context = context
            if (adConnector != null) {
                this.connector = adConnector
                this.mediaKey = adConnector.environmentInfo?.mediaKey
                AdManager.getInstance().attachConnector(context, adConnector)
            }
        }
    }

    fun setListener(listener: AdLoadListener?) {
        this.listener = listener
    }

    fun request(prod: Int, adWidth: Int, adHeight: Int) {
        // With no listener there is no one to notify, so nothing is sent.
        if (listener == null) {
            return
        }
        try {
            val requestUrl = connector?.configInfo?.config?.smartRequestUrl
            if (requestUrl == null || requestUrl == "") {
                listener!!.onError(0)
                return
            }
            val adParams = org.json.JSONObject()
            // The listener object travels inside the JSON, and AdManager casts it back from this
            // key, so the key names must match.
            adParams.put("adListener", listener)
            adParams.put("url", requestUrl)
            adParams.put("mediaKey", mediaKey)
            adParams.put("type", 1)
            adParams.put("prod", prod)
            adParams.put("width", adWidth)
            adParams.put("height", adHeight)
            adParams.put("isHouseAd", false)

            if (connector?.configInfo?.isInitialized(context, mediaKey) == true) {

                AdManager.getInstance().requestAd(adParams)
            } else {
                listener!!.onError(0)
            }
        } catch (e: Exception) {
            listener!!.onError(100)
        }
    }

    fun setMediaKey(mediaKey: String?) {
        this.mediaKey = mediaKey
    }
}
