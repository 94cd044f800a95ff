package app.ad.response

/**
 * Adds the detail image URL to the fields inherited from TrackingUrls.
 */
class ExtendedTrackingUrls : TrackingUrls() {
    var detailUrl: String? = null
}
