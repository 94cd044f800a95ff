package ad.nativeload

import app.ad.response.ExtendedTrackingUrls
import app.ad.response.TrackingUrls
import org.json.JSONObject

/**
 * AdLoadListener(NATIVE)를 구현하는 클래스.
 * 네이티브 광고 로드 완료/에러 시 NativeResultListener 콜백을 호출합니다.
 */
class NativeCallbackAdapter internal constructor(private val outer: NativeAdManager) : AdLoadListener {
    /**
     * expectedCount is the number of creatives in the response. Every onAdReceived or onItemDone
     * adds one to doneCount, and delivery happens only when the two are equal.
     */
    private var expectedCount: Int = 0
    private var doneCount: Int = 0

    override fun onError(errorCode: Int) {
        NativeAdManager.endLoading(outer)
        NativeAdManager.getResultListener(outer)?.onError(errorCode)
    }

    override fun onAdReceived(adInfo: JSONObject?) {
        // This is counted before parsing, so a creative with bad fields still counts toward
        // completion.
        doneCount++

        // adInfo를 파싱하여 TrackingUrls 객체 생성
        var adData: TrackingUrls? = null
        if (adInfo != null) {
            try {
                // A missing required key leaves adData null.
                val urls = ExtendedTrackingUrls().also {
                    it.impressionUrl = adInfo.getString("imp")
                    it.clickUrl = adInfo.getString("clk")
                    if (!adInfo.isNull("btn")) it.buttonText = adInfo.getString("btn")
                    it.iconUrl = adInfo.getString("icon_furl")
                    it.detailUrl = adInfo.getString("detail_furl")
                    val displayWidth = adInfo.getInt("detail_w")
                    val displayHeight = adInfo.getInt("detail_h")
                    it.title = adInfo.getString("title")
                    it.description = adInfo.getString("description")
                }
                adData = urls
            } catch (exception: Exception) {
                adData = null
            }
        }

        // NativeAdItem 객체 생성
        NativeAdManager.getMediaKey(outer)
        NativeAdManager.getConnector(outer)
        val item = NativeAdItem().also {
            it.adData = adData
        }

        val valid = item.adData is ExtendedTrackingUrls

        // Only items whose creative parsed are queued.
        if (valid) NativeAdManager.enqueueItem(outer, item)

        // 모든 광고 아이템의 결과 처리가 완료되면 수집된 데이터로 최종 UI를 전달
        if (doneCount == expectedCount) {
            NativeAdManager.deliverPending(outer)
        }
    }

    override fun onItemDone() {
        doneCount++

        // 모든 광고 아이템의 결과 처리가 완료되면 수집된 데이터로 최종 UI를 전달
        if (doneCount == expectedCount) {
            NativeAdManager.deliverPending(outer)
        }
    }

    override fun setExpectedCount(count: Int) {
        expectedCount = count
    }
}
