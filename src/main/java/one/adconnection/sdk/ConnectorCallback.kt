/*
 * Forwards the view of a shown ad to the connector through replaceView, skipping null views;
 * dismiss and click events do nothing.
 */
package one.adconnection.sdk

import android.view.View
import app.adlistener.AdListener

class ConnectorCallback : AdListener {
    /**
     * Set once by the internal constructor, so only code in the same module can create this
     * callback.
     */
    internal val connector: AdConnector

    internal constructor(
        connector: AdConnector) {
        this.connector = connector
    }

    override fun onShown(view: View?) {
        if (view == null) {
            return
        }
        connector.replaceView(view)
    }

    override fun onDismissed() {

    }

    override fun onClicked() {

    }
}
