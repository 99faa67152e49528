/*
 * Shows the terms and conditions page in a WebView with pull-to-refresh. It reuses the FAQ layout
 * and its view IDs, and FaqWebViewFragment's tel: prefix and request code. The page loads in
 * onViewCreated and again on every resume while online. A WebViewClient turns the spinner on when
 * a page starts and off when it finishes or fails, and sends tel: links to the dialer. The host
 * activity is held from onAttach to onDetach.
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

class TnCWebViewFragment : BaseFragment() ,MainFragment{

    private var mainNavigationInterface: MainNavigationInterface? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates the FAQ layout; every faq_* ID below refers to a view in it.
        return inflater.inflate(R.layout.faq_webview_fragment, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // JavaScript is enabled so page scripts run and can reach the object registered below.
        requireView().findViewById<WebView>(R.id.faq_web_view).settings?.setJavaScriptEnabled(true)
        // Exposed to page scripts as a global named by JAVASCRIPT_ANDROID_NAME; only log(String),
        // marked @JavascriptInterface, is callable from JavaScript.
        requireView().findViewById<WebView>(R.id.faq_web_view).addJavascriptInterface(object {
            @android.webkit.JavascriptInterface
            fun log(log: String) {
            }
        }, JAVASCRIPT_ANDROID_NAME)

        requireView().findViewById<WebView>(R.id.faq_web_view).setWebViewClient(object : WebViewClient() {
            override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(webView, url, favicon)
                // The fragment stops being visible when it is hidden or has no view, so this check
                // keeps requireView from throwing in callbacks that arrive late.
                if (isVisible) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.faq_swipe_refresh).isRefreshing = true

                    // Matches tel: anywhere in the URL. For example, tel:123 opens the dialer with
                    // 123 filled in.
                    if (url?.contains(FaqWebViewFragment.TEL_PREFIX) == true) {

                        val callIntent = Intent(Intent.ACTION_DIAL).apply {
                            data = Uri.parse(url)
                        }
                        startActivityForResult(callIntent, FaqWebViewFragment.REQUEST_CALL_EVVOTOR)
                        webView?.stopLoading()
                    }
                }
            }

            override fun onPageFinished(webView: WebView?, url: String?) {
                super.onPageFinished(webView, url)
                if (isVisible) {
                    // Ends the spinner that onPageStarted turned on.
                    requireView().findViewById<SwipeRefreshLayout>(R.id.faq_swipe_refresh).isRefreshing = false
                }
            }

            override fun onReceivedError(webView: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(webView, request, error)
                if (isVisible) {
                    // Also ends the spinner on a load error, so a failed page does not leave it
                    // running.
                    requireView().findViewById<SwipeRefreshLayout>(R.id.faq_swipe_refresh).isRefreshing = false
                }
            }
        })

        // TERMS_URL is lazy and resolved on this first use, after
        // attach.
        requireView().findViewById<WebView>(R.id.faq_web_view).loadUrl(TERMS_URL)

        requireView().findViewById<SwipeRefreshLayout>(R.id.faq_swipe_refresh).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Reloads the page currently shown, not necessarily TERMS_URL.
                requireView().findViewById<WebView>(R.id.faq_web_view).reload()
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, including the first, and reloads TERMS_URL each time. When offline,
        // only a dialog appears and the current page is kept.
        if (requireContext().isNetworkAvailable) {
            requireView().findViewById<WebView>(R.id.faq_web_view).loadUrl(TERMS_URL)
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
        // Halts any load in progress when the fragment leaves the foreground; the next onResume
        // starts a fresh one.
        requireView().findViewById<WebView>(R.id.faq_web_view).stopLoading()
        super.onPause()
    }

    override fun getTitle(context: Context) = getString(R.string.title_activity_tnc)
    override fun getSection() = MainNavigationInterface.Section.TnC

    override fun onAttach(context: Context) {
        super.onAttach(context)

        mainNavigationInterface = try {
            context as MainNavigationInterface
        }
        catch (e: ClassCastException) {
            // Replaces the cast failure with one whose message names this fragment.
            throw ClassCastException(
                "$this must implement MainNavigationInterface")
        }
    }

    override fun onDetach() {
        // Releases the activity reference after detach.
        mainNavigationInterface = null
        super.onDetach()
    }

    private val TAG = "TnCWebView"

    /**
     * Global name under which page scripts reach the object added in onViewCreated, as in
     * native.log(...).
     */
    private val JAVASCRIPT_ANDROID_NAME = "native"

    /**
     * The base website string followed directly by the terms path string, with no separator added,
     * so one of the two resources must supply the slash between them.
     */
    private val TERMS_URL: String by lazy {
        getString(R.string.evvotor_base_url_website) + getString(R.string.evvotor_terms_and_conditions)
    }
}
