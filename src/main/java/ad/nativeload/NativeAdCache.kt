package ad.nativeload

import android.content.Context
import android.net.Uri
import app.adconfig.AdConstants
import app.adlistener.PageLogListener
import app.advertising.HttpTask
import one.adconnection.sdk.AdConnector
import org.json.JSONObject
import java.util.Date
import java.util.Hashtable
import java.util.LinkedList

/**
 * NATIVE 광고를 위한 캐시 관리 클래스.
 * 광고 요청 결과를 캐시에 저장하고 조회하며, 만료/재시도 로직을 처리합니다.
 */
class NativeAdCache {
    private var context: Context? = null
    private var connector: AdConnector? = null

    private var cache: Hashtable<String, CacheEntry>? = null
    private val queue = LinkedList<Any>()

    init {
        cache = Hashtable()
    }

    /**
     * 광고 요청을 위한 초기 설정을 합니다.
     * @param context 애플리케이션 컨텍스트.
     * @param connector SDK 커넥터.
     */
    fun setup(context: Context?, connector: AdConnector) {
        this.context = context
        this.connector = connector
    }

    /**
     * 지정된 매개변수로 광고 요청을 시작합니다.
     * 캐시를 먼저 확인하고, 유효한 캐시가 없으면 새 요청을 보냅니다.
     * @param jsonObj 광고 요청 정보를 담은 JSON 객체.
     */
    fun requestAds(jsonObj: JSONObject) {
        try {
            val listener: AdLoadListener = jsonObj.get("adListener") as AdLoadListener
            val requestUrl = jsonObj.getString("url")
            val mediaKey = jsonObj.getString("mediaKey")
            val mediaType = jsonObj.getInt("type")
            val count = jsonObj.getInt("count")
            val productType = jsonObj.getInt("prod")
            if (!jsonObj.isNull("force")) jsonObj.getString("force")
            if (requestUrl == null || mediaKey == null) return
            // A zero count ends the request without any callback.
            if (count == 0) return

            // config 기반으로 요청 파라미터 구성
            val uriBuilder: Uri.Builder = connector?.configInfo?.buildRequestBuilder() ?: return
            uriBuilder.appendQueryParameter("key", mediaKey)
            uriBuilder.appendQueryParameter("type", mediaType.toString())
            uriBuilder.appendQueryParameter("prod", productType.toString())
            uriBuilder.appendQueryParameter("count", count.toString())
            if (!jsonObj.isNull("isDemo")) uriBuilder.appendQueryParameter("isDemo", jsonObj.getString("isDemo"))

            // The full URL is used only to derive the cache key. The HTTP task receives the URL
            // and the builder separately.
            val fullUrl = requestUrl + '?' + uriBuilder.build().encodedQuery

            // Requests with the same URL and query share one entry, so a recorded failure blocks
            // repeats of that exact request.
            val cacheKey = connector!!.configInfo?.md5(fullUrl)
            val callback = RequestCallback(listener, this, cacheKey!!)
            var isCacheValid = false

            if (cache!!.containsKey(cacheKey)) {
                val entry: CacheEntry? = cache!![cacheKey]
                val currentTime = Date()
                if (entry != null) {
                    // Permanent entries are dropped either way, and the request goes to the
                    // network.
                    if (entry.isPermanent) {
                        if ((entry.timestamp!!.time) < (currentTime.time - 1000 * 60)) {
                            cache!!.remove(cacheKey)
                        } else {
                            cache!!.remove(cacheKey)
                        }
                    } else if (entry.status == 300) {
                        if ((entry.timestamp!!.time) >= (currentTime.time - (AdConstants.retryDelays[entry.index] * 1000))) {
                            isCacheValid = true
                            listener.onError(entry.status)
                        }
                    } else {
                        // Other entries replay their stored status for expireSeconds. With the
                        // default 60, a 200 recorded 45 s ago is replayed, and one recorded 61 s
                        // ago is removed.
                        if ((entry.timestamp!!.time) < (currentTime.time - (entry.expireSeconds * 1000))) {
                            cache!!.remove(cacheKey)
                        } else {
                            isCacheValid = true
                            // Only failure statuses are ever stored, so a cache hit always ends in
                            // onError.
                            listener.onError(entry.status)
                        }
                    }
                }
            }

            if (!isCacheValid) {
                val networkTask = HttpTask(callback)
                networkTask.execute(requestUrl, uriBuilder, HttpTask.HttpMethod.GET)
            }
        } catch (ex: Exception) {
            try {
                val listener: AdLoadListener = jsonObj.get("adListener") as AdLoadListener
                listener.onError(100)
            } catch (ex1: Exception) {
            }
        }
    }

    /**
     * 캐시 엔트리를 생성하거나 업데이트합니다.
     * 300 응답이 반복되면 재시도 간격 단계(index)를 하나씩 올립니다.
     * @param key 요청을 식별하는 고유 키.
     * @param status 기록할 상태 코드.
     * @param cacheTime 캐시 유지 시간 (초). 0 이하이면 기본값을 사용합니다.
     */
    private fun putEntry(key: String, status: Int, cacheTime: Int) {
        try {
            if (cache == null) cache = Hashtable()

            val entry = CacheEntry()
            entry.isPermanent = false
            entry.status = status
            entry.timestamp = Date()
            if (cacheTime > 0) entry.expireSeconds = cacheTime

            var oldEntry: CacheEntry? = null

            // 300 응답이 반복되면 이전 단계 다음 간격을 사용하고, 마지막 단계 이후에는 처음으로 돌아감
            if (status == 300) {
                oldEntry = cache!![key]
                if (oldEntry != null) {
                    if (oldEntry.index < (AdConstants.retryDelays.size - 1)) {
                        entry.index = oldEntry.index + 1
                    } else {
                        entry.index = 0
                    }
                }
            }
            cache!![key] = entry
        } catch (ignored: Exception) {
        }
    }

    /**
     * 광고 이미지들을 비동기적으로 다운로드합니다.
     *
     */
    private fun downloadImages(images: Array<String>) {
        // Downloads are not awaited, and the caller counts the creative as done right away.
        for (url in images) {
            connector?.downloadAsyncImage(url, null, context)
        }
    }

    /**
     * 네이티브 광고 결과를 처리하고 콜백을 호출하는 내부 PageLogListener 구현체.
     * 파싱 성공/실패 및 예외 상황을 캐시 기록과 연동합니다.
     */
    class RequestCallback internal constructor(
        private val callbackListener: AdLoadListener?,
        private val outer: NativeAdCache,
        private val cacheKey: String?
    ) : PageLogListener {
        override fun onLog(response: String?) {
            var isFailed = false

            // 응답 파싱 중 예외 발생 시 400 에러로 처리
            // 응답에서 1개 이상의 소재가 없을 경우 200 에러로 처리
            try {
                // A null or non-JSON response, or a missing "result" or "listNativeCreatives",
                // throws and is reported as 400.
                val jsonData = JSONObject(response)
                val status: String = jsonData.getString("result")
                if (status == "0") {
                    val jsonArray = jsonData.getJSONArray("listNativeCreatives")
                    if (jsonArray == null || jsonArray.length() == 0) {
                        isFailed = true
                    } else {
                        // This is set before the loop because loadCreatives calls back
                        // synchronously, and the adapter compares counts on every callback.
                        callbackListener?.setExpectedCount(jsonArray.length())
                        for (i in 0 until jsonArray.length()) {
                            val jsonCreative = jsonArray.getJSONObject(i)
                            loadCreatives(outer, jsonCreative, callbackListener)
                        }
                    }
                } else {
                    isFailed = true
                }

                if (isFailed) {
                    if (cacheKey != null) {
                        // Passing -1 keeps the default 60-second lifetime.
                        recordStatus(outer, cacheKey, 200, -1)
                    }
                    callbackListener?.onError(200)
                }
            } catch (e: Exception) {
                if (cacheKey != null) {
                    recordStatusDefault(outer, cacheKey, 400)
                }
                callbackListener?.onError(400)
            }
        }

        override fun onWarn(warn: String?) {
            // 요청 실패는 300으로 기록
            if (cacheKey != null) {
                // Each repeated failure steps the retry interval through putEntry.
                recordStatusDefault(outer, cacheKey, 300)
            }
            callbackListener?.onError(300)
        }
    }

    companion object {
        @Volatile
        private var sharedInstance: NativeAdCache? = null

        @JvmStatic
        fun getInstance(): NativeAdCache {
            // This uses double-checked locking, and @Volatile makes the published instance visible
            // to other threads.
            var localInstance = sharedInstance
            if (localInstance == null) {
                synchronized(this) {
                    localInstance = sharedInstance
                    if (localInstance == null) {
                        localInstance = NativeAdCache()
                        sharedInstance = localInstance
                    }
                }
            }
            return localInstance!!
        }

        /**
         * 광고 소재의 모든 에셋(아이콘, 이미지)이 로컬에 존재하는지 확인합니다.
         * 모두 존재하면 수신 콜백을 호출하고,
         * 누락된 에셋은 비동기적으로 다운로드를 요청한 뒤 완료 콜백을 호출합니다.
         *
         * @param outer 캐시 관리 인스턴스
         * @param creatives 광고 소재 정보
         * @param cl 완료 콜백 리스너
         */
        private fun loadCreatives(
            outer: NativeAdCache,
            creatives: JSONObject,
            cl: AdLoadListener?
        ) {
            // Each creative yields exactly one callback, either onAdReceived or onItemDone, which
            // keeps the adapter's counts in step. Only creatives with both images already on disk
            // become ads.
            try {
                // 이미지 다운로드 여부 확인
                val iconExists =
                    outer.connector != null && outer.connector!!.isDiskCache(creatives.getString("icon_furl"))
                val detailExists =
                    outer.connector != null && outer.connector!!.isDiskCache(creatives.getString("detail_furl"))

                // 모든 이미지가 캐시에 있으면 콜백 호출 후 종료
                if (iconExists && detailExists) {
                    cl?.onAdReceived(creatives)
                    return
                }

                // 누락된 이미지에 대해서만 다운로드 요청 수행
                when {
                    !iconExists && !detailExists -> {
                        outer.downloadImages(
                            arrayOf(
                                creatives.getString("icon_furl"),
                                creatives.getString("detail_furl")
                            )
                        )
                    }

                    !iconExists -> {
                        outer.downloadImages(arrayOf(creatives.getString("icon_furl")))
                    }

                    !detailExists -> {
                        outer.downloadImages(arrayOf(creatives.getString("detail_furl")))
                    }
                }
                cl?.onItemDone()
            } catch (e: Exception) {
                cl?.onItemDone()
            }
        }

        fun recordStatus(
            outer: NativeAdCache,
            cacheKey: String,
            status: Int,
            cacheTimeout: Int
        ) {
            outer.putEntry(cacheKey, status, cacheTimeout)
        }

        fun recordStatusDefault(outer: NativeAdCache, cacheKey: String, status: Int) {
            outer.putEntry(cacheKey, status, -1)
        }
    }
}
