package app.ad.loader

import java.util.Date

/**
 * One cached outcome per request hash; entries live 60 seconds by default.
 */
class CacheEntry {
    var lastUpdated: Date? = null
    var shortLived = false
    var ttlSeconds = 60
    /**
     * Index into AdConstants.retryDelays, the backoff step after repeated 300 errors.
     */
    var retryIndex = 0
    var errorCode = 0
}
