/*
 * Callbacks reporting that an ad was shown, dismissed or clicked.
 */
package app.adlistener

import android.view.View

interface AdListener {
    fun onShown(view: View?)
    fun onDismissed()
    fun onClicked()
}
