/*
 * Lets an OkHttp client and WebViews share one cookie store. Cookies from HTTP responses go into
 * the process-wide WebView CookieManager, and requests read them back from it, so a session
 * started in either place is visible to the other.
 */
package com.evvotor.quickshop.app

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import java.util.Collections

/**
 * Shares cookies between a WebView and an OkHttp3 client
 *
 * @constructor Creates a new instance of WebViewCookieHandler
 */
class WebViewCookieHandler : CookieJar {
    private val webViewCookieManager: CookieManager = CookieManager.getInstance()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>?) {
        val urlString = url.toString()
        cookies?.forEach { webViewCookieManager.setCookie(urlString, it.toString()) }
    }

    override fun loadForRequest(url: HttpUrl): MutableList<Cookie> {
        val cookies = webViewCookieManager.getCookie(url.toString())

        return if (cookies != null && cookies.isNotEmpty()) {
            // The manager returns all cookies as one "a=1; b=2" string. Pieces that fail to parse
            // are dropped.
            cookies.split(";")
                .dropLastWhile { it.isEmpty() }
                .mapNotNull { Cookie.parse(url, it) }
                .toMutableList()
        } else {
            Collections.emptyList()
        }
    }
}
