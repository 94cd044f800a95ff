package app.adview

import android.webkit.WebChromeClient

/**
 * The chrome client of an AdWebView's WebView.
 */
class AdChromeClient(private val adWebView: AdWebView) : WebChromeClient()
