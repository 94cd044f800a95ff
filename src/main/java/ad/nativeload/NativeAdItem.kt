package ad.nativeload

import app.ad.response.ExtendedTrackingUrls
import app.ad.response.TrackingUrls

/**
 * NATIVE 광고 정보를 보관하는 모델 클래스입니다.
 *
 * `NativeAdView` 생성 시 전달됩니다.
 *
 */
class NativeAdItem {
    /** 광고 정보 */
    var adData: TrackingUrls? = null

    /**
     * 광고 제목을 가져옵니다.
     * @return 광고 제목 문자열
     */
    val title: String? get() = adData?.title

    /**
     * 아이콘 이미지 URL을 가져옵니다.
     * @return 아이콘 이미지 URL 문자열
     */
    val iconUrl: String? get() = adData?.iconUrl

    /**
     * 상세 이미지 URL을 가져옵니다.
     * @return 상세 이미지 URL 문자열
     */
    val detailUrl: String? get() = (adData as? ExtendedTrackingUrls)?.detailUrl

    /**
     * 광고 설명을 가져옵니다.
     * @return 광고 설명 문자열
     */
    val description: String? get() = adData?.description

    /**
     * 버튼 텍스트를 가져옵니다.
     * @return 버튼 텍스트 문자열
     */
    val buttonText: String? get() = adData?.buttonText
}
