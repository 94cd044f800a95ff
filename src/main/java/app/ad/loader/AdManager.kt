/*
 * A single AdManager object, shared by the whole process, sends ad requests with HttpTask and
 * caches recent failures per request URL to hold back repeats. requestAd builds the query from the
 * params JSON and hashes the full URL with the connector's md5 to get the cache key. While a
 * matching error entry is still fresh, requestAd answers from it; otherwise it posts the request.
 * AdResponseCallback handles the reply, passing ad data or an error code to the AdLoadListener and
 * recording 300 and 400 failures through recordRequest. attachConnector must run first, or
 * requestAd returns without any callback.
 */
package app.ad.loader

import android.annotation.SuppressLint
import android.content.Context
import app.adconfig.AdConstants
import app.adlistener.PageLogListener
import app.advertising.HttpTask
import one.adconnection.sdk.AdConnector
import org.json.JSONObject
import java.util.Date
import java.util.Hashtable

class AdManager {

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: AdManager? = null

        /**
         * JAVA - instance 생성
         * @return AdManager
         */
        @JvmStatic
        fun getInstance(): AdManager {
            // Double-checked locking: once set, the volatile read skips the lock, and the second
            // check inside synchronized keeps two threads from each creating an instance.
            return instance ?: synchronized(this) {
                instance ?: AdManager().also { instance = it }
            }
        }

        /**
         * Stores a fresh entry under cacheKey, overwriting any old one. For error 300 the retry
         * step advances from the previous entry and wraps after the last index of
         * AdConstants.retryDelays; with 4 delays, repeated 300s give 0, 1, 2, 3, 0. Exceptions are
         * swallowed.
         */
        private fun recordRequest(
            manager: AdManager,
            cacheKey: String,
            errorCode: Int,
            ttlSeconds: Int = -1
        ) {
            try {
                if (manager.cache == null) {
                    manager.cache = Hashtable()
                }
                val newEntry = CacheEntry()
                newEntry.shortLived = false
                newEntry.errorCode = errorCode
                newEntry.lastUpdated = Date()
                if (ttlSeconds > 0) {
                    newEntry.ttlSeconds = ttlSeconds
                }
                if (errorCode == 300) {
                    val oldEntry = manager.cache!![cacheKey]
                    if (oldEntry != null) {
                        if (oldEntry.retryIndex < AdConstants.retryDelays.size - 1) {
                            newEntry.retryIndex = oldEntry.retryIndex + 1
                        } else {
                            newEntry.retryIndex = 0
                        }
                    }
                }
                manager.cache!![cacheKey] = newEntry
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Maps the md5 of a request URL to its last recorded failure; Hashtable synchronizes each
     * single call.
     */
    private var cache: Hashtable<String, CacheEntry>? = null
    private var connector: AdConnector? = null

    init {
        cache = Hashtable()
    }

    /**
     * attachConnector(연결)
     * @param context Context
     * @param connector AdConnector
     */
    fun attachConnector(context: Context?, connector: AdConnector) {
        // Only the connector is kept; the context argument is not stored.
        this.connector = connector
    }

    /**
     * requestAd
     * @param adParams JSONObject
     */
    fun requestAd(adParams: JSONObject) {
        try {
            // If adListener is absent or of another type this throws, and the catch below ends the
            // request without a callback; any later exception is reported as 100.
            val listener = adParams["adListener"] as AdLoadListener
            val url = adParams.getString("url")
            val mediaKey = adParams.getString("mediaKey")
            val type = adParams.getInt("type")
            val prod = adParams.getInt("prod")
            val adWidth = adParams.getInt("width")
            val adHeight = adParams.getInt("height")

            if (url == null) {
                return
            }
            if (mediaKey == null) {
                return
            }
            if (connector == null) {
                return
            }
            // Without a request builder from the config, the request ends with no callback.
            val requestBuilder = connector!!.configInfo?.buildRequestBuilder() ?: return
            requestBuilder.appendQueryParameter("key", mediaKey)
            requestBuilder.appendQueryParameter("type", type.toString())
            requestBuilder.appendQueryParameter("prod", prod.toString())
            requestBuilder.appendQueryParameter("width", adWidth.toString())
            requestBuilder.appendQueryParameter("height", adHeight.toString())

            // The whole URL with its query is hashed, so a change in key, type, prod, width or
            // height gives a separate cache entry.
            val headerUrl = "$url?${requestBuilder.build().encodedQuery}"


            val cacheKey = connector!!.configInfo?.md5(headerUrl)
            var cacheHit = false

            // A null key from md5 throws here, and the catch below reports it as error 100.
            if (cache!!.containsKey(cacheKey!!)) {
                val ce = cache!![cacheKey]
                val now = Date()
                if (ce != null) {
                    if (ce.shortLived) {
                        if (ce.lastUpdated!!.time < now.time - (1000 * 60)) {
                            cache!!.remove(cacheKey)
                        } else {
                            cache!!.remove(cacheKey)
                        }
                    } else if (ce.errorCode == 300) {
                        val nextWait = AdConstants.retryDelays[ce.retryIndex]
                        if (ce.lastUpdated!!.time >= now.time - (nextWait * 1000)) {
                            cacheHit = true
                            listener.onError(ce.errorCode)
                        }
                    } else {
                        // Other errors use ttlSeconds, which is 60 unless recordRequest got a
                        // positive value. An entry updated 30 s ago answers with its stored code;
                        // after 60 s it is removed and a fresh request is sent.
                        if (ce.lastUpdated!!.time < now.time - (ce.ttlSeconds * 1000)) {
                            cache!!.remove(cacheKey)
                        } else {
                            cacheHit = true
                            listener.onError(ce.errorCode)
                        }
                    }
                }
            }
            if (!cacheHit) {
                // Only a cache miss sends the POST; the callback carries the same key, so a
                // failure is recorded under this entry.
                HttpTask(AdResponseCallback(listener, cacheKey, this))
                    .execute(url, requestBuilder, HttpTask.HttpMethod.POST)
            }
        } catch (e: Exception) {
            try {
                (adParams["adListener"] as AdLoadListener).onError(100)
            } catch (e1: Exception) {
            }
        }
    }

    /**
     * AdResponseCallback
     * @property listener AdLoadListener?
     * @property key String?
     * @property manager AdManager
     * @constructor
     */
    class AdResponseCallback(
        private val listener: AdLoadListener?,
        private val key: String?,
        private val manager: AdManager
    ) : PageLogListener {
        /**
         * A reply counts as delivered only when result is "0", count is exactly 1 and onAdLoaded
         * returns normally. Any other reply that parses, such as count 0 or no count, gives error
         * 200 and is not cached. A parse failure, such as bad JSON or a missing data or interval,
         * is cached and reported as 400; so is an exception from onError(200).
         */
        override fun onLog(data: String?) {
            var error: Exception? = null

            var fillEmpty = false
            try {
                val adJson = JSONObject(data)
                val result = adJson.getString("result")
                if (result == "0") {
                    val adData = adJson.getJSONObject("data")
                    val interval = adData.getInt("interval")

                    if (!adData.isNull("count")) {
                        val count = adData.getInt("count")
                        if (count == 1) {
                            try {
                                listener?.onAdLoaded(adData)
                                fillEmpty = true
                            } catch (e: Exception) {
                                fillEmpty = false
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                error = e
            }

            if (error == null) {
                if (fillEmpty) {
                    return
                } else {
                    try {
                        listener?.onError(200)
                        return
                    } catch (e: Exception) {
                        error = e
                    }
                }
            }

            if (error == null) {
                return
            }


            if (key != null) {
                recordRequest(this.manager, key, 400)
            }
            listener?.onError(400)
        }

        /**
         * Warnings from HttpTask are cached as 300, which moves the backoff step forward, and then
         * reported.
         */
        override fun onWarn(error: String?) {

            if (key != null) {
                recordRequest(this.manager, key, 300)
            }
            listener?.onError(300)
        }

    }

}
