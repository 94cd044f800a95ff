// Stand-in for the WebView renderer: Robolectric's WebView never finishes a page, so this shadow
// finishes each page that loadDataWithBaseURL gets, through the WebViewClient set on the view.
package stub

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowRenderingWebView : ShadowWebView() {
    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        val view = realView as WebView
        Handler(Looper.getMainLooper()).post { webViewClient?.onPageFinished(view, baseUrl ?: "") }
    }
}
