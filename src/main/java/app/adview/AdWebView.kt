/*
 * Shows HTML ad markup inside a WebView that is sized in dp and centred in this layout, with a
 * small icon pinned to the top-left corner. setAdData stores the response and posts the WebView
 * setup to the main thread. The page must finish loading within 500 ms, or the WebView is torn
 * down and the listener gets onDismissed. Attaching the layout to a window sends the impression
 * URL through HttpTask, and a finished page reports onShown. Taps on the layout and URL loads the
 * page tries to start both go to handleClick, which opens the URL in a browser and reports
 * onClicked at most once.
 */
package app.adview

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import app.ad.response.AdResponse
import app.adlistener.AdListener
import app.advertising.HttpTask
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware
import java.lang.ref.WeakReference

/**
 * The width and height are dp values; setupWebView converts them with dpToPx when it sizes the
 * WebView.
 */
class AdWebView(context: Context?, mediaKey: String?, width: Int, height: Int) : RelativeLayout(context) {

    private var adData: AdResponse? = null
    private var listener: AdListener? = null
    /**
     * Weak reference to the current WebView; set in setupWebView and cleared to null when
     * destroyWebView tears it down.
     */
    private var webViewRef: WeakReference<WebView>? = null
    private var iconView: ImageView? = null
    private var width = 0
    private var height = 0
    private var context: Context? = null
    /**
     * Set false when setup starts and true by onPageFinished; destroyWebView only tears down while
     * it is still false.
     */
    private var loaded = false
    /**
     * Once set, later clicks still open the browser but no longer call onClicked.
     */
    private var clicked = false


    init {
        this.context = context
        this.width = width
        this.height = height
    }

    /**
     * Opens the browser on every call, whatever openInBrowser returns; the first call made while a
     * listener is set flips clicked and reports onClicked.
     */
    private fun handleClick(url: String) {
        val ctx = getContext()
        openInBrowser(ctx, url)
        listener?.let {
            if (!clicked) {
                clicked = true
                it.onClicked()
            }
        }
    }

    /**
     * Looks up activities that handle ACTION_VIEW for text/html and launches the first one whose
     * activity class name contains a preferred substring, retargeting its package launch intent to
     * that component and URL; otherwise it starts a plain ACTION_VIEW intent. Returns true once an
     * activity was started, and false if any step throws, such as a null launch intent or no
     * matching activity.
     */
    fun openInBrowser(ctx: Context, clickUrl: String): Boolean {
        return try {
            val pm = ctx.packageManager
            val uri = Uri.parse(clickUrl)
            val browserIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "text/html")
            }

            val list = pm.queryIntentActivities(browserIntent, 0)
            var opened = false

            for (ri in list) {
                val packageName = ri.activityInfo.name
                val preferred = listOf(
                    "com.sec.android.app.sbrowser",
                    "com.android.browser.Browser",
                    "chrome"
                )

                // This is a substring match, so any activity name containing chrome qualifies; the
                // loop stops at the first match in query order.
                if (preferred.any { packageName.contains(it) }) {
                    val launchIntent = pm.getLaunchIntentForPackage(ri.activityInfo.packageName)!!
                    val componentName = ComponentName(
                        ri.activityInfo.packageName,
                        ri.activityInfo.name
                    )

                    launchIntent.action = Intent.ACTION_VIEW
                    launchIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                    launchIntent.component = componentName
                    launchIntent.data = uri
                    ctx.startActivity(launchIntent)
                    opened = true
                    break
                }
            }

            // Fallback if no specific browser found
            if (!opened) {
                val fallbackIntent = Intent().apply {
                    // NEW_TASK lets the intent start from a context that is not an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    action = Intent.ACTION_VIEW
                    data = uri
                }
                ctx.startActivity(fallbackIntent)
                opened = true
            }

            opened
        } catch (e: Exception) {
            false
        }
    }


    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel: at density 1.5, 25 dp
     * gives 37.5 + 0.5 = 38 px.
     */
    fun dpToPx(ctx: Context, dp: Int): Int =
        (dp * ctx.resources.displayMetrics.density + 0.5f).toInt()

    private inner class AdPageClient : WebViewClient() {
        // Reports the layout itself as the shown view, not the WebView; setting loaded here stops
        // the pending 500 ms teardown.
        override fun onPageFinished(view: WebView, url: String) {
            this@AdWebView.loaded = true
            this@AdWebView.listener?.onShown(this@AdWebView)
        }

        // Returning true in every case keeps the WebView from navigating; the URL is treated as a
        // click instead, so loads the page starts itself also open the browser and can trigger
        // onClicked. Exceptions are swallowed.
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Intercept and handle the click ourselves
            try {
                view.stopLoading()
                dispatchClick(this@AdWebView, url)
            } catch (e: Exception) {
            }
            return true
        }
    }

    /**
     * Each attach posts the impression URL to HttpTask with GET, so detaching and reattaching
     * sends it again; nothing is sent when adData or its impressionUrl is null.
     */
    override fun onAttachedToWindow() {
        try {
            adData?.impressionUrl?.let {
                HttpTask(null).execute(
                    it,
                    null,
                    HttpTask.HttpMethod.GET
                )
            }
        } catch (ignored: Exception) {
        }
        super.onAttachedToWindow()
    }

    fun setAdData(data: AdResponse?) {
        try {
            adData = data
            // Posting to the main looper makes WebView creation happen on the UI thread after this
            // method returns, even when setAdData is called from another thread.
            Handler(Looper.getMainLooper()).post { setupWebView(this@AdWebView) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Click the root layer to open web page.
        setOnClickListener { view -> onClickAd(this, view) }
    }

    fun setListener(f: AdListener?) {
        listener = f
    }

    companion object {
        private fun setupWebView(adWebView: AdWebView) {
            // Reset before loading so the delayed destroyWebView check measures this load.
            adWebView.loaded = false
            val mWebView = WebView(adWebView.getContext())
            val ctx = adWebView.context!!
            // Converts the constructor's dp width and height to pixels.
            val adContainer = RelativeLayout.LayoutParams(
                adWebView.dpToPx(ctx, adWebView.width),
                adWebView.dpToPx(ctx, adWebView.height)
            )
            adContainer.addRule(RelativeLayout.CENTER_IN_PARENT)


            mWebView.layoutParams = adContainer
            mWebView.setBackgroundColor(Color.TRANSPARENT)

            // A backgroundColor value replaces the transparent default; an unparsable one keeps it.
            adWebView.adData?.backgroundColor?.let {
                try {
                    mWebView.setBackgroundColor(Color.parseColor(it))
                } catch (e: IllegalArgumentException) {
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) mWebView.setLayerType(
                View.LAYER_TYPE_SOFTWARE,
                null
            )

            mWebView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
            mWebView.isVerticalScrollBarEnabled = false
            mWebView.isHorizontalScrollBarEnabled = false
            mWebView.settings.apply {
                loadWithOverviewMode = true
                useWideViewPort = true
                javaScriptEnabled = true
                setSupportMultipleWindows(true)
                defaultTextEncodingName = "utf-8"
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                @Suppress("DEPRECATION")
                mWebView.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // On API 16 and up, this stops scripts loaded from file URLs from reading other
                // files or origins.
                mWebView.settings.allowUniversalAccessFromFileURLs = false
                mWebView.settings.allowFileAccessFromFileURLs = false
            }
            mWebView.webViewClient = adWebView.AdPageClient()
            mWebView.webChromeClient = AdChromeClient(adWebView)
            adWebView.webViewRef = WeakReference(mWebView)
            adWebView.addView(adWebView.webViewRef!!.get())
            // Uses an empty base URL; adData and its adMarkup must be non-null when this runs.
            adWebView.webViewRef?.get()?.loadDataWithBaseURL(
                "",
                adWebView.adData!!.adMarkup!!,
                "text/html",
                "utf-8",
                null
            )
            // If onPageFinished has not set loaded within 500 ms, destroyWebView removes the
            // WebView and the icon and reports onDismissed.
            adWebView.webViewRef?.get()?.postDelayed({ destroyWebView(adWebView) }, 500)
            // 18 dp in pixels, e.g. 36 px at density 2.0.
            val iconWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                18f,
                adWebView.getContext().resources.displayMetrics
            ).toInt()
            val imageView = ImageView(adWebView.getContext())
            // Fixed 18 dp width, with the height taken from the image because adjustViewBounds
            // keeps its aspect ratio.
            val imgContainer = RelativeLayout.LayoutParams(iconWidth, RelativeLayout.LayoutParams.WRAP_CONTENT)

            imgContainer.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
            imgContainer.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
            imageView.layoutParams = imgContainer
            imageView.adjustViewBounds = true
            adWebView.iconView = imageView

            ImageLoader.getInstance().displayImage(
                "assets://adconnector/adlib_ad_icon.png",
                ImageViewAware(adWebView.iconView),
                null,
                null,
                null
            )

            // Added after the WebView, so the icon draws on top of the ad's top-left corner.
            adWebView.addView(adWebView.iconView)
        }

        // If the page has not finished loading by the time this runs, destroy the WebView and report.
        private fun destroyWebView(adWebView: AdWebView) {
            if (!adWebView.loaded) {
                adWebView.listener?.onDismissed()
                // Cleared after onDismissed, so a late onPageFinished or click is no longer
                // reported to it.
                adWebView.listener = null
                try {
                    adWebView.webViewRef?.let {
                        it.get()?.stopLoading()
                        it.get()?.visibility = View.GONE
                        adWebView.removeView(it.get())
                        it.get()?.destroy()
                        adWebView.webViewRef = null
                    }
                } catch (e: Exception) {
                }
                // Only non-null here if the block above threw before clearing the reference.
                adWebView.webViewRef?.let {
                    it.get()?.clearFocus()
                    adWebView.webViewRef = null
                }
                // Also removes the icon, leaving the layout empty.
                adWebView.removeAllViews()
            }
        }

        /**
         * Taps on the layout open the response's clickUrl through the same handleClick path as
         * page navigations.
         */
        private fun onClickAd(adWebView: AdWebView, view: View) {
            adWebView.handleClick(adWebView.adData!!.clickUrl!!)
        }

        // Opens the URL in a browser and reports the first click to the listener.
        // This is used internally or by the WebView client.
        fun dispatchClick(adWebView: AdWebView, url: String) {
            adWebView.handleClick(url)
        }

        /**
         * Lets outside code set the loaded flag; setting it true before the 500 ms check keeps the
         * WebView from being torn down.
         */
        fun setLoaded(adWebView: AdWebView, loaded: Boolean) {
            adWebView.loaded = loaded
        }

        /**
         * Exposes the private listener, which is null once destroyWebView has run.
         */
        fun getListener(adWebView: AdWebView): AdListener? {
            return adWebView.listener
        }
    }
}
