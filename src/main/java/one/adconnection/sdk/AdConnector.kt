/*
 * Loads banner and interstitial ads for one media key by working through a schedule of ad ids
 * taken from the remote config, and places each ad's view into a bound banner container. A request
 * builds the schedule, and then, on the main thread, each entry is tried in turn. The entry goes
 * either to a display controller (ids "7" and "711") or to a platform class loaded by reflection
 * (id "8"). A failure falls through to the next entry until the list runs out. The schedule index,
 * the current and shown ad ids, the size and the listener are shared between the request, the load
 * callbacks and the refresh timer. The timer reloads shown "7" ads every interval. It also wraps a
 * shared Universal Image Loader instance for image display, caching and download callbacks, and
 * opens click urls in a browser.
 */
package one.adconnection.sdk

import app.adconfig.ConfigManager
import app.adconfig.DeviceInfo
import app.adlistener.AdListener
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.assist.ImageSize
import com.nostra13.universalimageloader.core.imageaware.ImageAware
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import com.nostra13.universalimageloader.utils.StorageUtils
import app.environment.EnvironmentHolder
import kotlin.concurrent.timer
import app.ad.loader.AdDisplayController
import ad.nativeload.NativeAdManager
import one.adconnection.sdk.core.native_.NativeResultListener
import org.json.JSONArray
import org.json.JSONException
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.Timer

/**
 * The constructor runs `initialize` at once, so the image loader, device info and config exist
 * before any request method is called.
 */
class AdConnector(context: Context, mKey: String) {
    /**
     * Lists of the ad ids to try, in order: banner requests fill the first list and interstitial
     * requests fill the second. Each request rebuilds only its own list.
     */
    private val bannerSchedule = ArrayList<String>()
    private val interstitialSchedule = ArrayList<String>()
    /**
     * Position of the next schedule entry to try. -1 means no request has run yet, and `loadAd`
     * treats it as a failure. `requestAd` resets it to 0 and each attempt advances it by one.
     */
    private var scheduleIndex = -1

    var myctx: Context? = null
    var mediaKey: String? = null
    var environmentInfo: DeviceInfo? = null
    var configInfo: ConfigManager? = null
    private var environmentHolder: EnvironmentHolder? = null
    /**
     * `currentAdId` is the id being tried right now. `shownAdId` only takes that value once a view
     * is actually placed by `replaceView`.
     */
    private var currentAdId = "-1"
    private var shownAdId = "-1"

    private var refreshTimer: Timer? = null
    /**
     * Refresh period in seconds; `restartRefreshTimer` raises anything below 10 to 10.
     */
    private var refreshInterval = 20

    /**
     * Type, size and listener of the last request, kept so the refresh task can repeat it. Type 1
     * is a banner and type 2 is an interstitial.
     */
    private var adType = -1
    private var width = 0
    private var height = 0

    private var listener: AdConnectorListener? = null

    private var bannerView: AdBanner? = null
    private var currentView: View? = null
    private var previousView: View? = null

    private var nativeAdManager: NativeAdManager? = null

    init {
        initialize(context, mKey)
    }

    /**
     * Stores the context and key, sets up the shared image loader, and builds the device info,
     * config manager and environment holder. The holder check means these are created only once
     * per connector.
     */
    private fun initialize(context: Context, key: String) {
        myctx = context
        mediaKey = key
        setupImageLoader(context)

        if (environmentHolder == null) {
            val deviceInfo = DeviceInfo(context)
            environmentInfo = deviceInfo
            deviceInfo.setMediaKey(key)
            configInfo = ConfigManager(context, deviceInfo)
            environmentHolder = EnvironmentHolder(deviceInfo)
        }
    }

    /**
     * Initialises the process-wide Universal Image Loader with memory and disk caching. It returns
     * at once if the loader is already initialised, so only the first connector's settings take
     * effect. The disk cache prefers `<filesDir>/one.adconnection/image`. If that folder cannot be
     * created, it falls back to the library's cache directory, preferring external storage. Any
     * failure leaves the loader uninitialised, and the image helpers below then swallow their own
     * exceptions.
     */
    private fun setupImageLoader(context: Context) {
        val imageLoader: ImageLoader
        try {
            imageLoader = ImageLoader.getInstance()
            if (imageLoader.isInited) return
        } catch (exception: Exception) {
            return
        }

        var directory: File?
        try {
            val cacheDir = File(getCacheDir(context) + "/image")
            if (!cacheDir.exists()) cacheDir.mkdirs()
            directory =
                if (cacheDir.exists()) cacheDir else StorageUtils.getCacheDirectory(context, true)
        } catch (fallback: Exception) {
            try {
                directory = StorageUtils.getCacheDirectory(context, true)
            } catch (exception: Exception) {
                return
            }
        }

        try {
            val options = DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build()

            val loaderConfig = ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .diskCache(UnlimitedDiskCache(directory))
                .build()

            ImageLoader.getInstance().init(loaderConfig)
        } catch (exception: Exception) {
        }
    }

    /**
     * Accepted only with a context and key, and when there is either no config manager or one that
     * reports itself initialised for them. Otherwise the listener gets `onFailedToReceiveAd(null)`
     * on the main thread.
     */
    private fun requestAd(
        type: Int,
        width: Int,
        height: Int,
        listener: AdConnectorListener?,
    ) {
        val ctx = myctx
        val key = mediaKey
        val config = configInfo
        if (ctx != null && key != null && (config == null || config.isInitialized(ctx, key))) {
            adType = type
            this.width = width
            this.height = height
            this.listener = listener
            scheduleIndex = 0

            // Banner ids come from the `aid` field of each object in `setting`, and interstitial
            // ids are plain strings in `isetting`. A JSON error empties the list, so `loadAd`
            // reports a failure. When the config has no schedule at all, the list is left as the
            // previous request built it.
            val schedule = configInfo?.config?.schedule
            if (schedule != null) {
                try {
                    var settings: JSONArray? = null
                    if (type == 1) {
                        bannerSchedule.clear()
                        settings = schedule.getJSONArray("setting")
                    } else if (type == 2) {
                        interstitialSchedule.clear()
                        settings = schedule.getJSONArray("isetting")
                    }

                    // Only the ad ids "7", "711" and "8" are taken into the schedule
                    for (index in 0 until settings!!.length()) {
                        if (type == 1) {
                            val adId = settings.getJSONObject(index).get("aid").toString()
                            if (adId == "7" || adId == "711" || adId == "8") bannerSchedule.add(adId)
                        } else if (type == 2) {
                            val adId = settings.getString(index)
                            if (adId == "7" || adId == "711" || adId == "8") interstitialSchedule.add(adId)
                        }
                    }
                } catch (exception: JSONException) {
                    if (type == 1) {
                        bannerSchedule.clear()
                    } else if (type == 2) {
                        interstitialSchedule.clear()
                    }
                }
            }

            // The first attempt is posted rather than called, so listener callbacks and view
            // changes happen on the main thread.
            Handler(Looper.getMainLooper()).post {
                loadAd(type, width, height, listener)
            }
        } else {
            Handler(Looper.getMainLooper()).post {
                listener?.onFailedToReceiveAd(null)
            }
        }
    }

    /**
     * Tries one schedule entry and advances `scheduleIndex` before the ad loads. Every failure
     * path ends in `adListener.onDismissed`, which either posts the next attempt or reports that
     * all entries failed.
     */
    private fun loadAd(
        type: Int,
        width: Int,
        height: Int,
        listener: AdConnectorListener?,
    ) {
        val isInterstitial = type == 2
        val scheduleSize = if (isInterstitial) interstitialSchedule.size else bannerSchedule.size
        val currentScheduleIndex = scheduleIndex

        if (currentScheduleIndex < 0 || scheduleSize <= 0) {
            Handler(Looper.getMainLooper()).post {
                listener?.onFailedToReceiveAd(null)
            }
            return
        }

        // `scheduleSize` is captured when this listener is created, so a later rebuild of the
        // schedule does not change the end test of this attempt.
        val adListener = object : AdListener {
            override fun onShown(view: View?) {
                if (view == null) return

                // After the view is placed, `shownAdId` equals the id just loaded, so only a shown
                // "7" starts the refresh timer; "711" does not.
                replaceView(view)
                Handler(Looper.getMainLooper()).post {
                    listener?.onReceiveAd("onReceivedAd : AdConnetor")
                }
                if (shownAdId == "7") {
                    restartRefreshTimer(true)
                }
            }

            // Worked case: with schedule ["7","8"], the first attempt uses index 0 and leaves the
            // index at 1. Its dismissal posts a retry, since 2 <= 1 is false. The retry uses "8"
            // and leaves the index at 2, so a second dismissal reports "All failed to receive ad".
            override fun onDismissed() {
                // Try the next entry of the schedule until all of them failed
                if (scheduleSize <= scheduleIndex) {
                    Handler(Looper.getMainLooper()).post {
                        listener?.onFailedToReceiveAd("All failed to receive ad")
                    }
                } else {
                    Handler(Looper.getMainLooper()).post {
                        loadAd(type, width, height, listener)
                    }
                }
            }

            override fun onClicked() {}
        }

        val adId = if (isInterstitial) interstitialSchedule[currentScheduleIndex] else bannerSchedule[currentScheduleIndex]
        if (scheduleSize <= 0) {
            Handler(Looper.getMainLooper()).post {
                listener?.onFailedToReceiveAd(null)
            }
            return
        }

        scheduleIndex++
        currentAdId = adId
        // Ids "7" and "711" are handed to the display controller, which reports back through
        // `adListener`. Every other id goes through a platform class registered with
        // `bindPlatform`.
        if (adId == "7" || adId == "711") {
            AdDisplayController(myctx, this, type, width, height).load(adListener)
            return
        }

        val className = configInfo?.getAdClassName(myctx, mediaKey!!, adId)
        if (className.isNullOrEmpty()) {
            // `onDismissed` moves on to the next entry, while the listener also gets a failure
            // message naming the missing source. So a later entry may still deliver an ad after
            // this failure is reported.
            adListener.onDismissed()
            Handler(Looper.getMainLooper()).post {
                listener?.onFailedToReceiveAd("You need call bindPlatform for " + configInfo?.getAdSourceName(adId))
            }
            return
        }

        var core: SubAdViewCore? = null
        try {
            // The platform class needs a public `(Context, AttributeSet)` constructor and must be
            // a `SubAdViewCore`. It is built with null attributes, and any of the caught errors
            // leaves `core` null.
            core = Class.forName(className)
                .getConstructor(Context::class.java, AttributeSet::class.java)
                .newInstance(myctx, null) as SubAdViewCore
        } catch (exception: ClassNotFoundException) {
            exception.printStackTrace()
        } catch (exception: NoSuchMethodException) {
            exception.printStackTrace()
        } catch (exception: IllegalArgumentException) {
            exception.printStackTrace()
        } catch (exception: InstantiationException) {
            exception.printStackTrace()
        } catch (exception: IllegalAccessException) {
            exception.printStackTrace()
        } catch (exception: InvocationTargetException) {
            exception.printStackTrace()
        } catch (exception: ClassCastException) {
            exception.printStackTrace()
        }

        if (core == null) {
            adListener.onDismissed()
            Handler(Looper.getMainLooper()).post {
                listener?.onFailedToReceiveAd("Error for creating class " + className)
            }
            return
        }

        try {
            val looper = Looper.getMainLooper()
            // The core reports success by sending message 0 to this main-looper handler, which
            // then places it as the visible view.
            core.bindToAdlibContainer(CoreBindHandler(core, this, listener, looper))
            core.query()
        } catch (exception: Exception) {
            exception.printStackTrace()
            adListener.onDismissed()
        }
    }

    /**
     * The new view is added at child index 0 and the previous one is removed 300 ms later, so the
     * container is never empty during a swap. With no bound banner, the view is not attached, but
     * `shownAdId` is still updated.
     */
    internal fun replaceView(view: View) {
        previousView = currentView
        currentView = view
        bannerView?.addView(view, 0)
        shownAdId = currentAdId

        Handler(Looper.getMainLooper()).postDelayed({
            bannerView?.removeView(previousView)
            previousView = null
        }, 300L)
    }

    /**
     * Only sized requests refresh; interstitials requested as 0×0 never start a timer. With the
     * default interval of 20, the period is 20000 ms. The first run waits 20000 ms after a shown
     * ad, or fires at once when `isRefresh` is false, as from `resume`. Any running timer is
     * cancelled first, so at most one timer exists.
     */
    private fun restartRefreshTimer(isRefresh: Boolean) {
        if (width <= 0 || height <= 0) return
        if (refreshInterval < 10) refreshInterval = 10

        refreshTimer?.let {
            it.cancel()
            it.purge()
            refreshTimer = null
        }

        val delaySeconds = if (isRefresh) refreshInterval else 0
        val periodMillis = refreshInterval * 1000L
        val delayMillis = delaySeconds * 1000L

        // The timer runs on its own thread, so each tick posts the reload to the main looper.
        refreshTimer = timer(null, false, delayMillis, periodMillis) {
            if (this@AdConnector.myctx != null) {
                Handler(Looper.getMainLooper()).post(RefreshTask(this@AdConnector))
            }
        }
    }

    /**
     * Takes the possibly new context and restarts refreshing at once if the visible ad is a "7".
     */
    fun resume(context: Context) {
        myctx = context
        if (shownAdId == "7") {
            restartRefreshTimer(false)
        }
    }

    fun pause(context: Context) {
        // The timer a shown "7" started is stopped even when another id has been shown since.
        refreshTimer?.let {
            it.cancel()
            it.purge()
            refreshTimer = null
        }
    }

    /**
     * Only stops the refresh timer; views, the schedule and the native manager stay as they are.
     */
    fun destroy(context: Context) {
        pause(context)
    }

    fun bindAdBannerView(bannerView: AdBanner) {
        this.bannerView = bannerView
    }

    /**
     * Sizes 1, 2 and 3 map to 320×50, 320×100 and 320×250 banners, and any other value requests an
     * interstitial. A banner view must be bound first, even for the interstitial case.
     */
    fun requestBanner(size: Int, listener: AdConnectorListener?) {
        if (bannerView == null) {
            Handler(Looper.getMainLooper()).post {
                listener?.onFailedToReceiveAd("You need bind AdBanner view")
            }
            return
        }

        when (size) {
            1 -> requestAd(1, 320, 50, listener)
            2 -> requestAd(1, 320, 100, listener)
            3 -> requestAd(1, 320, 250, listener)
            else -> requestAd(2, 0, 0, listener)
        }
    }

    fun requestDynamicBannerView(width: Int, height: Int, listener: AdConnectorListener?) {
        requestAd(1, width, height, listener)
    }

    /**
     * Root of this SDK's files under the app's private storage; the image cache lives in its
     * `image` subfolder.
     */
    fun getCacheDir(ctx: Context): String? {
        return ctx.filesDir.absolutePath + "/one.adconnection"
    }

    /**
     * Registers the class to build for a platform name; `loadAd` looks it up by ad id. The call is
     * silently ignored when the context or key is missing.
     */
    fun bindPlatform(name: String, classname: String) {
        val ctx = myctx ?: return
        val key = mediaKey ?: return
        configInfo?.putAdClassName(ctx, key, name, classname)
    }

    var nativeViewBinder: NativeAdViewBinder? = null
        private set

    /**
     * The native manager is created on first use and reused. The binder is stored before the
     * request so that it can be read through `nativeViewBinder`.
     */
    fun requestNativeAd(viewBinder: NativeAdViewBinder, listener: NativeResultListener) {
        if (nativeAdManager == null) {
            nativeAdManager = NativeAdManager(myctx, this)
        }

        nativeViewBinder = viewBinder
        val loader = nativeAdManager!!
        loader.requestAds(listener)
    }

    /**
     * These image helpers call the shared loader and catch every exception, so an uninitialised
     * loader only makes them do nothing.
     */
    fun displayImage(url: String?, imageAware: ImageAware?) {
        try {
            ImageLoader.getInstance().displayImage(url, imageAware, null, null, null)
        } catch (exception: Exception) {
        }
    }

    fun displayImage(url: String?, iv: ImageView?, imageLoadingListener: ImageLoadingListener?) {
        try {
            ImageLoader.getInstance().displayImage(url, ImageViewAware(iv), null, imageLoadingListener, null)
        } catch (_: Exception) {}
    }

    fun loadImage(url: String?, imageLoadingListener: ImageLoadingListener?) {
        try {
            ImageLoader.getInstance().loadImage(url, imageLoadingListener)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Reports through `h`: 1 when loaded, -1 when the url is null or loading fails, and -11 when
     * cancelled. With a context, a 0×0 center-crop ImageView is the display target. Without one,
     * the image is only loaded into the cache.
     */
    fun downloadAsyncImage(img_url: String?, h: Handler?, ctx: Context?) {
        if (img_url == null) {
            h?.sendEmptyMessage(-1)
            return
        }

        if (ctx != null) {
            val size = ImageSize(0, 0)
            val view = ImageView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(size.width, size.height)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            // UIL holds the view only weakly, the listener strongly: the listener keeps the view alive.
            displayImage(img_url, view, ImageLoadHandlerAdapter(h, view))
        } else {
            loadImage(img_url, ImageLoadFallbackAdapter(h))
        }
    }

    /**
     * True only when the url's file is in the disk cache; any exception counts as not cached.
     */
    fun isDiskCache(url: String?): Boolean {
        return try {
            ImageLoader.getInstance().diskCache.get(url)?.exists() == true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Resolves handlers for a `text/html` view of the url. The first whose activity class name
     * matches one of the listed browsers is launched directly through its package's launch intent.
     * If none matches, a generic view intent in a new task is started. The result is true once an
     * activity was started, and false when an exception came first.
     */
    fun gotoBrowser(ctx: Context, clickUrl: String?): Boolean {
        var isBrowserFound = false
        return try {
            val intent = Intent(Intent.ACTION_VIEW)
            val packageManager = ctx.packageManager
            val uri = Uri.parse(clickUrl)
            intent.setDataAndType(uri, "text/html")

            var targetPackageName = ""
            var targetClassName = ""
            for (info in packageManager.queryIntentActivities(intent, 0)) {
                val resolvePackageName = info.activityInfo.name
                if (resolvePackageName.contains("com.sec.android.app.sbrowser") ||
                    resolvePackageName.contains("com.android.browser.Browser") ||
                    resolvePackageName.contains("chrome")
                ) {
                    targetPackageName = info.activityInfo.packageName
                    targetClassName = info.activityInfo.name
                    break
                }
            }

            if (targetPackageName.isNotEmpty() && targetClassName.isNotEmpty()) {
                val launchIntent = packageManager.getLaunchIntentForPackage(targetPackageName)
                val componentName = ComponentName(targetPackageName, targetClassName)
                launchIntent!!.action = Intent.ACTION_VIEW
                launchIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                launchIntent.component = componentName
                launchIntent.data = uri
                ctx.startActivity(launchIntent)
                isBrowserFound = true
            }

            if (!isBrowserFound) {
                val fallbackIntent = Intent()
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                fallbackIntent.action = Intent.ACTION_VIEW
                fallbackIntent.data = uri
                ctx.startActivity(fallbackIntent)
                isBrowserFound = true
            }

            isBrowserFound
        } catch (_: Exception) {
            isBrowserFound
        }
    }

    /**
     * Runs on the looper it is given (the main one in `loadAd`). It reacts only to message 0 and
     * names the source of `connector.currentAdId` as it stands when the message arrives.
     */
    private class CoreBindHandler(
        private val core: SubAdViewCore?,
        private val connector: AdConnector,
        private val listener: AdConnectorListener?,
        looper: Looper
    ) : Handler(looper) {
        override fun handleMessage(message: Message) {
            if (message.what != 0) return

            try {
                if (core != null) {
                    connector.replaceView(core)
                    Handler(Looper.getMainLooper()).post {
                        listener?.onReceiveAd("onReceivedAd : " + connector.configInfo?.getAdSourceName(connector.currentAdId))
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Repeats the stored request through a new display controller each tick, using the connector's
     * current type and size.
     */
    private class RefreshTask(private val connector: AdConnector) : Runnable {
        override fun run() {
            AdDisplayController(
                connector.myctx,
                connector,
                connector.adType,
                connector.width,
                connector.height
            ).load(ConnectorCallback(connector))
        }
    }

    /**
     * Holds a strong reference to the ImageView and maps library callbacks to handler codes: 1 for
     * complete, -1 for failed and -11 for cancelled. Start events send nothing.
     */
    private class ImageLoadHandlerAdapter(
        private val handler: Handler?,
        private val imageView: ImageView
    ) : ImageLoadingListener {
        override fun onLoadingStarted(imageUri: String?, view: View?) {}

        override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
            handler?.sendEmptyMessage(-1)
        }

        override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
            handler?.sendEmptyMessage(1)
        }

        override fun onLoadingCancelled(imageUri: String?, view: View?) {
            handler?.sendEmptyMessage(-11)
        }
    }

    /**
     * Same codes as the view adapter, for loads that have no target view.
     */
    private class ImageLoadFallbackAdapter(private val handler: Handler?) : ImageLoadingListener {
        override fun onLoadingStarted(imageUri: String?, view: View?) {}

        override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
            handler?.sendEmptyMessage(-1)
        }

        override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
            handler?.sendEmptyMessage(1)
        }

        override fun onLoadingCancelled(imageUri: String?, view: View?) {
            handler?.sendEmptyMessage(-11)
        }
    }
}
