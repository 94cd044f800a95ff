package one.adconnection.sdk

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The container that AdConnector shows its ads in; an app puts it in its layout or creates it in
 * code, then hands it to bindAdBannerView.
 */
class AdBanner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs)
