package one.adconnection.sdk

import android.view.View

/**
 * The app's native ad layout and the ids of its views; NativeAdView fills them. Description, main
 * image and button are optional.
 */
class NativeAdViewBinder @JvmOverloads constructor(
    private val layoutId: Int,
    private val titleId: Int,
    private val iconImageId: Int,
    private val descriptionId: Int = View.NO_ID,
    private val mainImageId: Int = View.NO_ID,
    private val buttonId: Int = View.NO_ID
) {
    fun getLayoutId(): Int = layoutId

    fun getTitleId(): Int = titleId

    fun getIconImageId(): Int = iconImageId

    fun getDescriptionId(): Int = descriptionId

    fun getMainImageId(): Int = mainImageId

    fun getButtonId(): Int = buttonId
}
