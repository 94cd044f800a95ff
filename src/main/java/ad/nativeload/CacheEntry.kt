package ad.nativeload

import java.util.Date

/**
 * NativeAdCache에서 사용하는 캐시 엔트리입니다.
 */
class CacheEntry {
    var timestamp: Date? = null
    var isPermanent: Boolean = false
    var status: Int = 0
    var index: Int = 0
    /**
     * This lifetime applies to non-300 statuses. Entries with status 300 use
     * AdConstants.retryDelays[index] seconds instead.
     */
    var expireSeconds: Int = 60
}
