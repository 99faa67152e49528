/*
 * Hosts the shop's web pages in a WebView, reopening the page the application stored last, or else
 * a URL built from string resources. A private client sits in front of an optional outer client.
 * It sends tel: links to the dialer and blocks navigation to the stored page. It also hides the
 * view while login pages start and records each finished page's URL in the application object.
 * Every other callback is passed to the outer client when one is set.
 */
package com.evvotor.quickshop.app.base

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Message
import android.util.AttributeSet
import android.view.KeyEvent
import android.webkit.ClientCertRequest
import android.webkit.HttpAuthHandler
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.EvvotorApplication

class EvvotorWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : WebView(context, attrs, defStyleAttr) {

    /**
     * Lazy so the cast runs on first use; if the application context is not an EvvotorApplication,
     * that first access throws ClassCastException.
     */
    private val app: EvvotorApplication by lazy {
        context.applicationContext as EvvotorApplication
    }

    /**
     * Receives the callbacks forwarded by the private client; when it is null, the override and
     * intercept hooks fall back to false or null, so WebView loads the page itself.
     */
    var outerClient: WebViewClient? = null
    /**
     * While true, each finished page clears the stored page and the back history instead of saving
     * its URL.
     */
    var toClearHistory = false

    /**
     * Read by onPageStarted: starting at 0, a loginpage URL hides the view, while
     * loginConfirmationPage does so only once this reaches exactly 1.
     */
    private var loginCount = 0

    /**
     * Set when a load used the built default URL instead of resuming the stored page.
     */
    var isUrlLoadedFromDefault = false

    private var postLoginUrl: String? = null

    init {
        // Installed here so every navigation passes through the tel: and stored-page filters
        // before outerClient sees it.
        webViewClient = LoginWebViewClient()
        this.isFocusable = true
        this.isFocusableInTouchMode = true
    }

    fun loadEvvotorUrl(url: String) {
        // A null or empty stored page falls back to base + url + suffix; with base B and suffix S,
        // url "menu" loads B + "menu" + S.
        var findUrl: String? = app.lastViewWebPage
        if (findUrl.isNullOrEmpty()) {
            findUrl = "${context.getString(R.string.evvotor_base_url_website)}$url${context.getString(R.string.order_online_analytics)}"
            isUrlLoadedFromDefault = true
        }
        loadUrl(findUrl)
    }

    fun loadOrderOnlineUrl(url: String) {
        loadUrl("${context.getString(R.string.evvotor_base_url_website)}$url${context.getString(R.string.order_online_analytics)}")
    }

    fun loadDefaultUrl() {
        // Both flags are set before loadUrl so onPageFinished, running later, already sees
        // toClearHistory.
        isUrlLoadedFromDefault = true
        toClearHistory = true
        loadUrl(
            "${context.getString(R.string.evvotor_base_url_website)}" +
                "${context.getString(R.string.evvotor_online_url_analytics)}" +
                context.getString(R.string.order_online_analytics)
        )
    }

    private inner class LoginWebViewClient : WebViewClient() {
        /**
         * The request-based overload is used on newer platforms; older ones call the String
         * overload below.
         */
        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
            when {
                // Returning true consumes tel: links so WebView never tries to load them as pages.
                handleExternalProtocols(request.url?.toString()) -> return true
                else -> {
                    if (!(app.lastViewWebPage == request.url.toString())) {
                        // Also blocks a request whose URL is a substring of the stored one, e.g.
                        // stored B + "menu?x=1" blocks B + "menu".
                        if (app.lastViewWebPage.length > 0 && app.lastViewWebPage.contains(request.url.toString())) {
                            return true
                        }
                        return outerClient?.shouldOverrideUrlLoading(view, request) ?: false
                    } else {
                        return true
                    }
                }
            }
        }

        /**
         * Hidden login starts skip outerClient entirely; visibility comes back in onPageFinished.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            val urlPart = url ?: ""
            if (((urlPart.contains("loginpage") && loginCount <= 1) || (urlPart.contains("loginConfirmationPage") && loginCount == 1))) {
                this@EvvotorWebView.visibility = INVISIBLE
                super.onPageStarted(view, url, favicon)
                return
            } else {
                outerClient?.onPageStarted(view, url, favicon)
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            url?.let {
                if (toClearHistory) {
                    app.lastViewWebPage = null
                    clearHistory()

                } else {
                    // The stored URL is what both shouldOverrideUrlLoading overloads compare
                    // against, so a link to the page just shown is blocked.
                    app.lastViewWebPage = it
                }
            }
            // Runs for every finished page, undoing any hiding done in onPageStarted.
            this@EvvotorWebView.visibility = VISIBLE
            outerClient?.onPageFinished(view, url)
        }

        /**
         * Only tel: is handled; FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not
         * an Activity.
         */
        private fun handleExternalProtocols(url: String?): Boolean {
            url?.let {
                //handle only telephone number
                if (it.startsWith(TEL_PREFIX)) {
                    val dialIntent = Intent(Intent.ACTION_DIAL)
                    dialIntent.data = Uri.parse(it)
                    dialIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(dialIntent)
                    return true
                }
            }

            return false
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            when {
                handleExternalProtocols(url) -> return true
                // Unlike the request overload, only an exact match with the stored page blocks
                // here; a null url becomes the text "null".
                !(app.lastViewWebPage == url.toString()) -> return outerClient?.shouldOverrideUrlLoading(view, url) ?: false
                else -> return true
            }
        }

        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            // A null request yields the text "null", which is not tel: and falls through.
            // This runs on a background thread, where WebView methods may not be called.
            if (handleExternalProtocols(request?.url.toString())) {
                // stopLoading is posted to the view's thread, and null lets WebView go on with its
                // own fetch.
                view?.post { view.stopLoading() }
                return null
            }
            return outerClient?.shouldInterceptRequest(view, request)
        }

        override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
            if (handleExternalProtocols(url)) {
                view?.post { view.stopLoading() }
                return null
            }
            return outerClient?.shouldInterceptRequest(view, url)
        }

        /**
         * This and the remaining overrides only forward to outerClient; with none set they do
         * nothing, and the Boolean ones return false.
         */
        override fun onLoadResource(view: WebView?, url: String?) {
            outerClient?.onLoadResource(view, url)
        }

        override fun onPageCommitVisible(view: WebView?, url: String?) {
            outerClient?.onPageCommitVisible(view, url)
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            outerClient?.onReceivedError(view, request, error)
        }

        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            outerClient?.onReceivedHttpError(view, request, errorResponse)
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            outerClient?.onReceivedSslError(view, handler, error)
        }

        override fun onFormResubmission(view: WebView?, dontResend: Message?, resend: Message?) {
            outerClient?.onFormResubmission(view, dontResend, resend)
        }

        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            outerClient?.doUpdateVisitedHistory(view, url, isReload)
        }

        override fun onReceivedClientCertRequest(view: WebView?, request: ClientCertRequest?) {
            outerClient?.onReceivedClientCertRequest(view, request)
        }

        override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?) {
            outerClient?.onReceivedHttpAuthRequest(view, handler, host, realm)
        }

        override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {
            return outerClient?.shouldOverrideKeyEvent(view, event) ?: false
        }

        override fun onUnhandledKeyEvent(view: WebView?, event: KeyEvent?) {
            outerClient?.onUnhandledKeyEvent(view, event)
        }

        override fun onScaleChanged(view: WebView?, oldScale: Float, newScale: Float) {
            outerClient?.onScaleChanged(view, oldScale, newScale)
        }

        override fun onReceivedLoginRequest(view: WebView?, realm: String?, account: String?, args: String?) {
            outerClient?.onReceivedLoginRequest(view, realm, account, args)
        }

        override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
            return outerClient?.onRenderProcessGone(view, detail) ?: false
        }

    }

    companion object {
        /**
         * Matched with case-sensitive startsWith, so "TEL:" links are not diverted.
         */
        private var TEL_PREFIX = "tel:"
    }
}
