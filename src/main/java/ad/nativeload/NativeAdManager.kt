package ad.nativeload

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.adconfig.AdConstants.MediaType
import one.adconnection.sdk.AdConnector
import one.adconnection.sdk.NativeAdView
import one.adconnection.sdk.core.native_.NativeResultListener
import java.util.LinkedList
import java.util.Queue

/**
 * 네이티브 광고 요청 및 수신을 관리하는 클래스입니다.
 * NativeAdLoader, NativeAdView, NativeAdItem, NativeResultListener를 사용합니다.
 */
class NativeAdManager constructor(context: Context?, connector: AdConnector?) {
    private var context: Context? = null
    private var mediaKey: String? = null
    private var loader: NativeAdLoader? = null
    private var connector: AdConnector? = null

    private var resultListener: NativeResultListener? = null
    private var queue: Queue<NativeAdItem>? = null

    /**
     * This flag blocks overlapping requests; deliverAds and endLoading clear it.
     */
    private var loading = false
    private var adListener: AdLoadListener? = null
    private var nativeAdView: NativeAdView? = null

    init {
        this.context = context
        this.loader = NativeAdLoader(context, connector)
        this.loader?.setDemoMode(0)
        this.connector = connector
        this.queue = LinkedList()
    }

    /**
     * 네이티브 광고를 요청합니다.
     * 이미 로딩 중이면 무시하고, mediaKey와 context를 확인한 후
     * NativeAdLoader.load를 호출하여 광고를 로드합니다. 콜백 결과는 NativeCallbackAdapter에서 처리합니다.
     * @param listener 광고 수신 결과를 수신할 리스너 (NativeResultListener)
     */
    fun requestAds(listener: NativeResultListener?) {
        // 이미 로딩 중이면 요청 무시
        if (loading) {
            return
        }
        // It is set before the checks below, so the early deliverAds call passes its loading
        // guard.
        loading = true
        resultListener = listener
        // mediaKey 최신화
        connector?.let {
            // With no connector, the previously stored mediaKey is kept.
            mediaKey = it.environmentInfo?.mediaKey
        }
        // 필수 정보 없는 경우 빈 결과 처리
        if (mediaKey == null || context == null) {
            deliverAds()
            return
        }
        loader?.setMediaKey(mediaKey)
        // A new adapter per request starts its counters at zero.
        adListener = NativeCallbackAdapter(this)
        loader?.setListener(adListener)
        try {
            // This asks for one ad, but every creative in the response is still counted.
            loader?.load(MediaType.IMAGE, 1)
        } catch (e: Exception) {
        }
    }

    /**
     * 수집된 광고 아이템 리스트를 사용하여 NativeAdView를 생성합니다.
     * 로딩 상태 초기화 후 생성 성공/실패에 따라 NativeResultListener 콜백을 호출합니다.
     */
    private fun deliverAds() {
        if (!loading) {
            return
        }
        // 로딩 완료 표시 및 수집된 아이템 확보
        loading = false
        val q = queue
        // This is also reached when no creative had both images on disk, since only those
        // creatives produce queued items.
        if (q == null || q.isEmpty()) {
            resultListener?.onError(200)
            return
        }
        // 큐에서 아이템 리스트 추출

        val adsList = mutableListOf<NativeAdItem>().apply {
            // All queued items are drained, but only the first one is shown.
            while (q.isNotEmpty()) {
                add(q.remove())
            }
        }

        // NativeAdView 생성 (첫 번째 아이템으로 생성)

        nativeAdView = context?.let { NativeAdView(it, connector, adsList[0]) }

        if (nativeAdView != null) {

            // 메인 스레드에서 콜백 호출
            Handler(Looper.getMainLooper()).post {
                notifyAdReady(this)
            }
        } else {
            resultListener?.onError(500)
        }
        q.clear()
    }

    companion object {
        private fun notifyAdReady(manager: NativeAdManager) {
            manager.resultListener?.onReceiveAd(manager.nativeAdView!!)
        }

        @JvmStatic
        internal fun getResultListener(manager: NativeAdManager): NativeResultListener? {
            return manager.resultListener
        }

        @JvmStatic
        internal fun getMediaKey(manager: NativeAdManager): String? {
            return manager.mediaKey
        }

        @JvmStatic
        internal fun getConnector(manager: NativeAdManager): AdConnector? {
            return manager.connector
        }

        @JvmStatic
        internal fun enqueueItem(manager: NativeAdManager, item: NativeAdItem) {
            try {
                var q: Queue<NativeAdItem>? = manager.queue
                if (q == null) {
                    q = LinkedList()
                    manager.queue = q
                }
                q.add(item)
            } catch (e: Exception) {
                // ignore
            }
        }

        /**
         * An error ends the request as deliverAds does, so that the next request can start.
         */
        @JvmStatic
        internal fun endLoading(manager: NativeAdManager) {
            manager.loading = false
        }

        @JvmStatic
        internal fun deliverPending(manager: NativeAdManager) {
            manager.deliverAds()
        }
    }
}
