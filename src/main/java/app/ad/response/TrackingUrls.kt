package app.ad.response

/**
 * Plain holder; every field stays null until something assigns it.
 */
open class TrackingUrls {
    var imageUrl: String? = null
    var clickUrl: String? = null
    var impressionUrl: String? = null

    var adMarkup: String? = null
    var backgroundColor: String? = null
    var title: String? = null
}
