/*
 * Callback pair through which a load reports ad data or an error code.
 */
package app.ad.loader

import org.json.JSONObject

interface AdLoadListener {
    fun onAdLoaded(data: JSONObject?)
    fun onError(errorCode: Int)
}
