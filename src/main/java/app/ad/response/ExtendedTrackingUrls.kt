package app.ad.response

/**
 * Adds a fallback URL to the fields inherited from TrackingUrls.
 */
class ExtendedTrackingUrls : TrackingUrls() {
    var fallbackUrl: String? = null
}
