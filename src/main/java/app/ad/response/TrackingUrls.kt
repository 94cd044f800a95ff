/*
 * Mutable holder for an ad's text and tracking URLs; every property starts null.
 */
package app.ad.response

open class TrackingUrls {
    var impressionUrl: String? = null
    var iconUrl: String? = null
    var description: String? = null

    var title: String? = null
    var clickUrl: String? = null
    var buttonText: String? = null
}
