package one.adconnection.sdk

/**
 * Implemented by the app; AdConnector calls it on the main thread. A null failure message means
 * the config is not ready or its schedule has no usable entry.
 */
interface AdConnectorListener {
    fun onReceiveAd(message: String)
    fun onFailedToReceiveAd(message: String?)
}
