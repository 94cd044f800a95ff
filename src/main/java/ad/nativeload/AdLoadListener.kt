package ad.nativeload

import org.json.JSONObject

/**
 * NATIVE 광고 로딩 콜백.
 */
interface AdLoadListener {
    /**
     * 광고 수신 성공 콜백.
     * @param adInfo 광고 소재 JSON
     */
    fun onAdReceived(adInfo: JSONObject?)

    /**
     * 로딩 실패 콜백.
     * @param errorCode 0: 요청 URL 없음 또는 준비되지 않음, 100: 요청 처리 중 예외, 200: 광고 없음, 300: 요청 실패, 400: 응답 처리 실패
     */
    fun onError(errorCode: Int)

    /**
     * 광고 항목이 수신되지 않은 채 처리가 끝났을 때의 콜백 (이미지 다운로드 요청 또는 처리 실패).
     */
    fun onItemDone()

    /**
     * 처리할 아이템 개수를 설정한다.
     */
    fun setExpectedCount(count: Int)
}
