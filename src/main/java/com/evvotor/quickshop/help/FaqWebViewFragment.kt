/*
 * Loads the help URL when the view is created and again on every resume while the network is up;
 * an offline resume only shows a dialog. A WebViewClient drives the refresh spinner: it turns on
 * when a page starts and off when the page finishes or fails, and a pull reloads the current page.
 * Any link containing tel: goes to the dialer. TnCWebViewFragment reads the public companion
 * constants.
 */
package com.evvotor.quickshop.help

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.base.BaseFragment
import com.evvotor.quickshop.app.isNetworkAvailable
import com.evvotor.quickshop.home.MainFragment
import com.evvotor.quickshop.home.MainNavigationInterface

/**
 * Shows the help page from R.string.evvotor_help_url in a WebView with pull-to-refresh. The host
 * activity must implement MainNavigationInterface or attaching fails.
 */
class FaqWebViewFragment : BaseFragment(), MainFragment {

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private var mainNavigationInterface: MainNavigationInterface? = null

    /**
     * Lazy because getString needs an attached context; the first read happens in onViewCreated,
     * when the fragment is already attached.
     */
    private val FAQ_URL: String by lazy {
        getString(R.string.evvotor_help_url)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.faq_webview_fragment, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<WebView>(R.id.faq_web_view).settings?.setJavaScriptEnabled(true)
        // Page scripts see this object as a global named by JAVASCRIPT_ANDROID_NAME; only its
        // @JavascriptInterface method log(String) is callable.
        requireView().findViewById<WebView>(R.id.faq_web_view).addJavascriptInterface(object {
            @android.webkit.JavascriptInterface
            fun log(log: String) {
            }
        }, JAVASCRIPT_ANDROID_NAME)

        requireView().findViewById<WebView>(R.id.faq_web_view).setWebViewClient(object : WebViewClient() {
            override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(webView, url, favicon)
                // isVisible is false once the fragment is hidden or its view is gone, so a late
                // callback skips requireView, which would throw.
                if (isVisible) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.faq_swipe_refresh).isRefreshing = true

                    // Matches tel: anywhere in the URL. For example, tel:123 opens the dialer with
                    // 123 filled in, without placing a call.
                    if (url?.contains(TEL_PREFIX) == true) {

                        Intent(Intent.ACTION_DIAL).apply {
                            data = Uri.parse(url)
                        }.also { callIntent ->
                            startActivityForResult(callIntent, REQUEST_CALL_EVVOTOR)
                        }
                        // The page stays; the web view can't load the tel: link itself.
                        webView?.stopLoading()
                    }
                }
            }

            override fun onPageFinished(webView: WebView?, url: String?) {
                super.onPageFinished(webView, url)
                if (isVisible) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.faq_swipe_refresh).isRefreshing = false
                }
            }

            override fun onReceivedError(webView: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(webView, request, error)
                if (isVisible) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.faq_swipe_refresh).isRefreshing = false
                }
            }
        })

        requireView().findViewById<WebView>(R.id.faq_web_view).loadUrl(FAQ_URL)

        requireView().findViewById<SwipeRefreshLayout>(R.id.faq_swipe_refresh).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Reloads whatever page is current, which may be a followed link rather than
                // FAQ_URL.
                requireView().findViewById<WebView>(R.id.faq_web_view).reload()
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // Each resume, including the one right after onViewCreated, sends the WebView back to
        // FAQ_URL and drops any page reached by navigation. Offline, the current page stays and
        // only the dialog appears.
        if (requireContext().isNetworkAvailable) {
            requireView().findViewById<WebView>(R.id.faq_web_view).loadUrl(FAQ_URL)
        }
        else {

            AlertDialog.Builder(requireActivity()).apply {
                setTitle(R.string.connection_unavailable_title)
                setMessage(getString(R.string.connection_unavailable_error))
                setPositiveButton(android.R.string.ok, null)
            }.show()
        }
    }

    override fun onPause() {
        // Halts any load in progress before the fragment leaves the foreground; onResume starts a
        // new one.
        requireView().findViewById<WebView>(R.id.faq_web_view).stopLoading()
        super.onPause()
    }

    override fun getTitle(context: Context) = getString(R.string.title_activity_faqs)
    override fun getSection() = MainNavigationInterface.Section.FAQ

    override fun onAttach(context: Context) {
        super.onAttach(context)

        mainNavigationInterface = try {
            context as MainNavigationInterface
        }
        catch (e: ClassCastException) {
            // Rethrows with a message that names this fragment, so the crash shows which fragment
            // the host failed to support.
            throw ClassCastException(
                "$this must implement MainNavigationInterface")
        }
    }

    override fun onDetach() {
        // Releases the activity reference once the fragment is detached.
        mainNavigationInterface = null
        super.onDetach()
    }

    companion object {

        private val TAG = "FAQWebView"

        private val JAVASCRIPT_ANDROID_NAME = "native"

        val TEL_PREFIX = "tel:"
        val REQUEST_CALL_EVVOTOR = 500
    }
}
