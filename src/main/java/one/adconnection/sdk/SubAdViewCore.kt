package one.adconnection.sdk

import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.widget.LinearLayout

abstract class SubAdViewCore @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    var adlibKey: String? = null
    var platformName: String? = null

    private var handler: Handler? = null

    /**
     * Message codes sent to this handler are 1 to request a new ad, 0 when an ad is received, -1
     * on failure and 2 on click.
     */
    fun bindToAdlibContainer(h: Handler?) {
        handler = h
    }

    /**
     * implement this in derived class, and start ad loading process
     */
    abstract fun query()

    /**
     * query new Ad, request a update from AdLibContainer
     */
    fun queryAd() {
        // With no bound handler, each notification is dropped without error.
        if (handler != null) {
            handler?.sendMessage(Message.obtain(handler, 1))
        }
    }

    /**
     * notify AdLibContainer that I got ad
     */
    fun gotAd() {
        if (handler != null) {
            handler?.sendMessage(Message.obtain(handler, 0))
        }
    }

    /**
     * notify AdLibContainer that loading the ad failed
     */
    fun failed() {
        if (handler != null) {
            handler?.sendMessage(Message.obtain(handler, -1))
        }
    }

    fun clicked() {
        if (handler != null) {
            handler!!.sendMessage(Message.obtain(handler, 2))
        }
    }

    // following methods are for ad life cycle

    fun onCreate() {}
    /**
     * These hooks are not open, so derived classes cannot override them.
     */
    fun onResume() {}
    fun onDestroy() {}
    fun onPause() {}

    companion object
}
