/*
 * Builds its page in initView because getLayoutId stays 0, and loads an empty URL when the "url"
 * extra is absent. The plain WebViewClient keeps link taps inside this WebView.
 */
package com.github.kr328.clash

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows the page named by the "url" extra, following its links inside the app.
 */
class BrowserActivity : BaseActivity() {
    override fun initView(savedInstanceState: Bundle?) {
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
