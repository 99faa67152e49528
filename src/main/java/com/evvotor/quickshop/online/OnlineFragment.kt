/*
 * Hosts a web catalogue inside an EvvotorWebView, with back, forward and refresh buttons,
 * swipe-to-refresh and a floating add button. onViewCreated turns on JavaScript, installs the
 * inner WebViewClient, disables the navigation buttons and shows the spinner before loading the
 * first page, and setupViews then attaches the click handlers. The client hides the add button
 * when a page starts, then re-enables buttons when it finishes, based on the web view's history
 * and its isUrlLoadedFromDefault flag. On product pages the add button carries the product code in
 * its tag, and tapping it opens ProjectListChoiceActivity for a result.
 */
package com.evvotor.quickshop.online

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.EventBusFragment
import com.evvotor.quickshop.app.base.EvvotorWebView
import com.evvotor.quickshop.app.setVectorDrawableStart
import com.evvotor.quickshop.dialog.showError
import com.evvotor.quickshop.project.ProjectListChoiceActivity
import java.util.Locale

class OnlineFragment : EventBusFragment() {

    companion object {
        private const val TAG = "OnlineFragment"

        private const val JAVASCRIPT_ANDROID_NAME = "native"

        private const val REQUEST_PICK = 100
        private const val REQUEST_ADD_TO_PROJECT = 300
        private const val REQUEST_CALL_EVVOTOR = 500
    }

    /**
     * Set in onCreate, which runs before onViewCreated starts any load, so the non-null assertion
     * in onPageFinished always finds a value. It is compared with the URL path, not the full URL,
     * so the resource must hold a path prefix.
     */
    private var productPrefixUrl: String? = null
    private var basketUrlString: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        productPrefixUrl =
            getString(R.string.evvotor_catalogue_online_url_product_prefix)
        basketUrlString = getString(R.string.evvotor_online_url_basket)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.catalogue_online_fragment, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val homeButton = requireView().findViewById<TextView>(R.id.online_web_home)!!
        homeButton.setVectorDrawableStart(R.drawable.ic_arrow_back_white)
        val onlineWebView = requireView().findViewById<EvvotorWebView>(R.id.catalogue_online_web_view)!!
        val settings = onlineWebView.settings
        settings.javaScriptEnabled = true

        // Assigned before the first loadEvvotorUrl call so the client's start and finish handlers
        // also cover that first page.
        requireView().findViewById<EvvotorWebView>(R.id.catalogue_online_web_view)!!.outerClient = EvvotorWebViewClient()

        val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)!!
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                requireView().findViewById<EvvotorWebView>(R.id.catalogue_online_web_view)!!.reload()
            }
        })
        val backButton = requireView().findViewById<ImageButton>(R.id.online_web_back)!!
        // The back, forward and refresh buttons start disabled, and onPageFinished enables them
        // once the history of the loaded page is known.
        backButton.isEnabled= false

        val forwardButton = requireView().findViewById<ImageButton>(R.id.online_web_forward)!!
        forwardButton.isEnabled= false

        val refreshButton = requireView().findViewById<ImageButton>(R.id.online_web_refresh)!!
        refreshButton.isEnabled= false

        val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)!!
        // The spinner is shown before the load starts, and onPageFinished or onReceivedError turns
        // it off.
        refreshLayout.isRefreshing = true


        val url = getString(R.string.evvotor_online_url_analytics)
        onlineWebView.loadEvvotorUrl(url)
        registerForContextMenu(requireView().findViewById<EvvotorWebView>(R.id.catalogue_online_web_view)!!)

        setupViews()
    }

    private fun setupViews() {
        requireView().findViewById<TextView>(R.id.online_web_home)!!.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                activity?.finish()
            }
        })

        requireView().findViewById<ImageButton>(R.id.online_web_back)!!.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                // Pages reached from the default URL only step back through history. Other pages
                // step back if they can, and otherwise load the default URL, so back always leads
                // toward the default page. onBackPressed repeats these rules.
                if (requireView().findViewById<EvvotorWebView>(R.id.catalogue_online_web_view)!!.isUrlLoadedFromDefault) {
                    if (requireView().findViewById<EvvotorWebView>(R.id.catalogue_online_web_view)!!.canGoBack()) {
                        requireView().findViewById<EvvotorWebView>(R.id.catalogue_online_web_view)!!.goBack()
                    }
                } else {
                    if (!requireView().findViewById<EvvotorWebView>(R.id.catalogue_online_web_view)!!.canGoBack()) {
                        requireView().findViewById<EvvotorWebView>(R.id.catalogue_online_web_view)!!.loadDefaultUrl()
                    } else {
                        requireView().findViewById<EvvotorWebView>(R.id.catalogue_online_web_view)!!.goBack()
                    }
                }
            }
        })
        requireView().findViewById<ImageButton>(R.id.online_web_refresh)!!.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                requireView().findViewById<EvvotorWebView>(R.id.catalogue_online_web_view)!!.reload()
            }
        })
        requireView().findViewById<ImageButton>(R.id.online_web_forward)!!.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                if (requireView().findViewById<EvvotorWebView>(R.id.catalogue_online_web_view)!!.canGoForward()) {
                    requireView().findViewById<EvvotorWebView>(R.id.catalogue_online_web_view)!!.goForward()
                }
            }
        })
        requireView().findViewById<FloatingActionButton>(R.id.online_add_item_fab)!!.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                // The tag is a String only after onPageFinished sets it. onPageStarted clears it
                // and also hides the button, so a click cannot meet a null tag. For example, a tag
                // of "ab12" is sent as "AB12", using the default locale.
                val intent = ProjectListChoiceActivity.addToProjectIntent(requireActivity(),
                    requireView().findViewById<FloatingActionButton>(R.id.online_add_item_fab)!!.tag.let { it as String }.uppercase(Locale.getDefault())
                )
                startActivityForResult(intent, REQUEST_ADD_TO_PROJECT)
            }
        })
    }

    /**
     * Returns true when the web view handled back. It returns false only when the page came from
     * the default URL and has no history, which leaves the caller to handle back.
     */
    fun onBackPressed(): Boolean {
        val webView = requireView().findViewById<EvvotorWebView>(R.id.catalogue_online_web_view)!!
        return if (webView.isUrlLoadedFromDefault) {
            if (webView.canGoBack()) {
                webView.goBack()
                true
            } else {
                false
            }
        } else {
            if (!webView.canGoBack()) {
                webView.loadDefaultUrl()
            } else {
                webView.goBack()
            }
            true
        }
    }

    override fun onPause() {
        // Stops any load that is still running, so page callbacks do not keep arriving while the
        // fragment is paused.
        requireView().findViewById<EvvotorWebView>(R.id.catalogue_online_web_view)!!.stopLoading()
        super.onPause()
    }

    /**
     * The menu gets no items. The handler only logs the hit-test type of the spot that was
     * long-pressed.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        val webView = requireView().findViewById<EvvotorWebView>(R.id.catalogue_online_web_view)!!
        val result = webView.hitTestResult
        val type = result.type
        Log.i(TAG, type.toString())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    private inner class JavascriptInterface {
        @Suppress("UNUSED_PARAMETER")
        @android.webkit.JavascriptInterface
        fun log(log: String) {

        }
    }

    private inner class EvvotorWebViewClient : WebViewClient() {

        /**
         * Resets the UI for every new load. It shows the spinner, disables refresh, and hides and
         * untags the add button, so no product code from the previous page can be added.
         */
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.let {
                it.isRefreshing = true
            }
            requireView().findViewById<ImageButton>(R.id.online_web_refresh)?.let {
                if (it.isEnabled) {
                    it.isEnabled = false
                }
            }
            requireView().findViewById<FloatingActionButton>(R.id.online_add_item_fab)?.let {
                it.tag = null
            }
            requireView().findViewById<FloatingActionButton>(R.id.online_add_item_fab)?.visibility = View.GONE
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // When the fragment is not visible the callback changes nothing, so button states are
            // refreshed only by a load that finishes while the fragment is visible.
            if (isVisible) {
                Log.d(TAG, url)
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)!!.isRefreshing = false
                val webView = requireView().findViewById<EvvotorWebView>(R.id.catalogue_online_web_view)!!
                // Forward is only ever enabled here and never disabled, so it stays on after one
                // forward step has become possible.
                if (webView.canGoForward()) {
                    requireView().findViewById<ImageButton>(R.id.online_web_forward)!!.isEnabled = true
                }
                // Back is disabled only when the page came from the default URL and has no
                // history. In that case lastViewWebPage is also cleared.
                if (webView.isUrlLoadedFromDefault) {
                    if (webView.canGoBack()) {
                        requireView().findViewById<ImageButton>(R.id.online_web_back)!!.isEnabled = true
                    } else {
                        app.lastViewWebPage = null
                        requireView().findViewById<ImageButton>(R.id.online_web_back)!!.isEnabled = false
                    }
                } else {
                    requireView().findViewById<ImageButton>(R.id.online_web_back)!!.isEnabled = true
                }
                // A pending toClearHistory request is used up once. It forces back off even if the
                // lines above enabled it.
                if (webView.toClearHistory) {
                    webView.toClearHistory = false
                    requireView().findViewById<ImageButton>(R.id.online_web_back)!!.isEnabled = false
                }
                val refreshButton = requireView().findViewById<ImageButton>(R.id.online_web_refresh)!!
                if (!refreshButton.isEnabled) {
                    refreshButton.isEnabled = true
                }

                val uri = Uri.parse(url)
                val host = uri.authority
                val path = uri.path
                val productId = uri.lastPathSegment
                // On product pages the add button is tagged with the product code
                if (path?.startsWith(productPrefixUrl!!) == true) {
                    requireView().findViewById<FloatingActionButton>(R.id.online_add_item_fab)!!.tag = productId
                    requireView().findViewById<FloatingActionButton>(R.id.online_add_item_fab)!!.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Stops the spinner and shows the description in an error dialog. The refresh button stays
         * disabled from onPageStarted until a later page finishes, but swipe-to-refresh still
         * reloads.
         */
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.let {
                it.isRefreshing = false
            }
            Log.e(TAG, "OnReceivedError: $description")
            showError(description, true)
        }
    }
}
