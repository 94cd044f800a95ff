package ad.nativeload

import android.content.Context
import android.util.Log
import app.adconfig.AdConstants.MediaType
import one.adconnection.sdk.AdConnector
import org.json.JSONObject

/**
 * Native 광고를 위한 로더 클래스.
 * NATIVE 광고 요청을 초기화하고 실행합니다.
 */
class NativeAdLoader(
    context: Context?,
    connector: AdConnector?
) {
    private var listener: AdLoadListener? = null
    private var mediaKey: String? = null
    private var context: Context? = null
    private var connector: AdConnector? = null

    // 데모 모드 활성 여부 (0: 일반 모드, 1: 데모 모드)
    private var demoMode: Int = 0

    /**
     * The shared NativeAdCache is set up only when both context and connector are given. Otherwise
     * connector stays null, and load reports error 0.
     */
    init {
        val ctx = context
        if (ctx != null) {
            this.context = ctx
            val conn = connector
            if (conn != null) {
                this.connector = conn
                val env = conn.environmentInfo
                if (env != null) {
                    this.mediaKey = env.mediaKey
                }
                NativeAdCache.getInstance().setup(ctx, conn)
            }
        }
    }

    /**
     * 광고 콜백 리스너를 설정합니다.
     * @param callback 광고 콜백 리스너 (NATIVE 광고용).
     */
    fun setListener(callback: AdLoadListener?) {
        this.listener = callback
    }

    /**
     * 데모 모드를 설정합니다.
     * @param mode 0: 일반 모드, 1: 데모 모드. 데모 모드에서는 요청 정보에 isDemo가 추가됩니다.
     */
    fun setDemoMode(mode: Int) {
        this.demoMode = mode
    }

    /**
     * 광고 로더의 미디어 키를 설정합니다.
     * @param key 미디어를 식별하는 데 사용되는 미디어 키.
     */
    fun setMediaKey(key: String?) {
        this.mediaKey = key
    }

    /**
     * 지정된 미디어 유형과 개수로 새로운 NATIVE 광고를 로드합니다.
     * 호출 전 setListener()로 콜백을 등록해야 합니다.
     * @param mediaType 광고 미디어 유형 (MediaType.IMAGE만 지원).
     * @param count 로드할 광고 개수.
     */
    fun load(mediaType: MediaType, count: Int) {
        // Other media types return without calling any listener method.
        if (mediaType != MediaType.IMAGE) return
        // With no listener there is nowhere to report errors, so the request is only logged and
        // dropped.
        if (listener == null) {
            Log.e("ADCONNECTION_SDK", "You must set ad listener before loading an ad.")
            return
        }
        try {
            val conn = connector ?: run {
                listener!!.onError(0)
                return
            }
            val nativeConfig = conn.configInfo
            val requestUrl = nativeConfig?.config?.nativeRequestUrl
            if (requestUrl.isNullOrEmpty()) {
                listener!!.onError(0)
                return
            }
            // The listener object travels inside the request JSON, and NativeAdCache reads it back
            // from "adListener". A null mediaKey leaves that key out, so the cache fails to read
            // it and reports 100.
            val args = JSONObject().apply {
                put("adListener", listener)
                put("url", requestUrl)
                put("mediaKey", mediaKey)
                put("type", 1)
                put("prod", 4)
                if (demoMode == 1) {
                    put("isDemo", true)
                    put("count", count)
                } else {
                    put("count", count)
                }
                put("isHouseAd", false)
            }

            // 레디 체크: 준비되지 않았으면 에러 0
            // A missing config counts as not ready and gets the same error 0 as a missing URL.
            val isReady = conn.configInfo?.isInitialized(context, mediaKey) ?: false
            if (isReady) {
                NativeAdCache.getInstance().requestAds(args)
            } else {
                listener!!.onError(0)
            }
        } catch (e: Exception) {
            // This covers any exception thrown while building or handing off the request.
            listener!!.onError(100)
        }
    }
}
