package one.adconnection.sdk.core.native_

import one.adconnection.sdk.NativeAdView

/**
 * Implemented by the app. Error codes: 0 not ready, 100 request failed to build, 200 no ad, 300
 * connection failed, 400 bad response, 500 no view.
 */
interface NativeResultListener {
    fun onReceiveAd(view: NativeAdView)
    fun onError(errorCode: Int)
}
