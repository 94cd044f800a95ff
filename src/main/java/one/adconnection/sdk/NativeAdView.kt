/*
 * Builds a native ad view from a connector's binder, which supplies a layout ID and the IDs of its
 * child views. The constructor inflates that layout and looks up the child views, then fills in
 * the item's title, description, button text and images. The inflated layout becomes the frame's
 * only child, and a click on it or on its button opens the item's click URL through the connector.
 * Each time the view is attached to a window, it sends a GET request to the item's impression URL.
 */
package one.adconnection.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import ad.nativeload.NativeAdItem
import app.advertising.HttpTask
import com.bumptech.glide.Glide

class NativeAdView: FrameLayout {
    var mContext: Context? = null
    var mAdView: ViewGroup? = null
    var mTitleTextView: TextView? = null
    var mIconImageView: ImageView? = null
    var mDescTextView: TextView? = null
    var mMainAdView: ImageView? = null
    var mButton: Button? = null
    var mNativeItem: NativeAdItem? = null
    var mNativeAdViewBinder: NativeAdViewBinder? = null
    var mConnector: AdConnector? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * The layout is built only when the connector and its binder are both non-null. Otherwise
     * mAdView stays null and nothing is shown.
     */
    constructor(context: Context, connector: AdConnector?, nativeItem: NativeAdItem?) : super(context, null) {
        mContext = context
        mNativeItem = nativeItem
        var nativeView: NativeAdViewBinder? = null
        connector?.let {
            mConnector = connector
            nativeView = connector.nativeViewBinder
            nativeView?.let {
                initLayout(it)
            }
        }
        // Filling needs the inflated layout, so if inflation or the required lookups failed before
        // mAdView was set, the frame stays empty.
        if (mAdView !== null) {
            fillAd()
        }
    }

    /**
     * The layout and the title and icon lookups are required, and any exception stops setup there.
     * Description, main image and button are looked up separately, so a failure in one leaves only
     * that field null.
     */
    fun initLayout( viewBinder: NativeAdViewBinder){
        mNativeAdViewBinder = viewBinder
        try {
            val inflater : LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            mAdView = inflater.inflate(mNativeAdViewBinder!!.getLayoutId(), null) as ViewGroup
            mTitleTextView = mAdView?.findViewById(mNativeAdViewBinder!!.getTitleId())
            mIconImageView = mAdView?.findViewById(mNativeAdViewBinder!!.getIconImageId())
        } catch (e: Exception){
            return
        }
        // optional fields
        try {
            mDescTextView = mAdView?.findViewById(mNativeAdViewBinder!!.getDescriptionId())
        } catch (e: Exception){}

        try {
            mMainAdView = mAdView?.findViewById(mNativeAdViewBinder!!.getMainImageId())
        } catch (e: Exception){}

        try {
            mButton = mAdView?.findViewById(mNativeAdViewBinder!!.getButtonId())
        } catch (e: Exception){}
    }

    /**
     * Text views that were not found are skipped. If the item is null, no text or image is set,
     * but the layout is still added.
     */
    fun fillAd() {
        if (mNativeItem != null) {
            loadImage()

            if (mTitleTextView !=null) {
                mTitleTextView?.setText(mNativeItem!!.title)
            }
            if (mDescTextView != null) {
                mDescTextView?.setText(mNativeItem!!.description)
            }
            if (mButton != null) {
                mButton?.setText(mNativeItem!!.buttonText)
            }
        }
        // Clears earlier children so the inflated layout ends up as the frame's only child.
        removeAllViews()
        // click
        if (mNativeItem?.adData != null) {
            // Click handlers are attached only when the item has ad data. Both handlers need a
            // context and a connector when the click happens.
            mAdView?.setOnClickListener{ view ->
                val context = mContext
                val connector = mConnector
                if (context != null && connector != null) {
                    connector.gotoBrowser(context, mNativeItem!!.adData?.clickUrl)
                }
            }
            mButton?.setOnClickListener { view ->
                val context = mContext
                val connector = mConnector
                if (context !=   null && connector != null) {
                    connector.gotoBrowser(context, mNativeItem!!.adData?.clickUrl)
                }
            }
        }
        addView(mAdView)
    }

    /**
     * This runs on every attach, so detaching and attaching the view again sends another
     * impression request.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // trigger
        mNativeItem?.adData?.impressionUrl?.let {
            HttpTask(null).execute(it, null, HttpTask.HttpMethod.GET)
        }
    }

    /**
     * Called only from fillAd after the item was checked for null, which is what the non-null
     * assertions rely on.
     */
    fun loadImage() {
        val context = mContext
        if (mIconImageView != null && mNativeItem!!.iconUrl != null && context != null) {
            val listener = Runnable {
                val requestManager = Glide.with(context)
                val requestBuilder = requestManager.load(mNativeItem!!.iconUrl)
                requestBuilder.into(mIconImageView!!)
            }

            // Posting to the main looper runs the Glide load on the UI thread, whichever thread
            // called fillAd.
            val handler = Handler(Looper.getMainLooper())
            handler.post(listener)

        }
        if (mMainAdView != null && mNativeItem!!.detailUrl != null) {
            if (context !=  null) {
                val listener = Runnable {
                    val requestManager = Glide.with(context)
                    val requestBuilder = requestManager.load(mNativeItem!!.detailUrl)
                    requestBuilder.into(mMainAdView!!)
                }
                val handler = Handler(Looper.getMainLooper())
                handler.post(listener)
            }
        }
    }

}
