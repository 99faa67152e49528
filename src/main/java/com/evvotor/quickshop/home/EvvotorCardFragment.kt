/*
 * Shows the home card screen, where tapping the card cross-fades a catalogue banner with a QR
 * code. Brightness is raised while the code shows and restored when it is hidden or the screen
 * pauses. Creation queues a catalogue download; its completion event and every resume queue a
 * catalogue list load, whose success event loads a catalogue thumbnail into the banner. While
 * resumed, a timer queues a basket check job; the resulting event can prompt the user to copy the
 * web basket into a new local project. After that copy, the remote basket delete job is queued and
 * the project details screen opens, through the host activity's MainNavigationInterface.
 */
package com.evvotor.quickshop.home

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.TealiumAnalytics
import com.evvotor.quickshop.app.setScreenBrightness
import com.evvotor.quickshop.app.setScreenBrightnessToMax
import com.evvotor.quickshop.app.base.JobQueueName
import com.evvotor.quickshop.app.location.LocationFragment
import com.evvotor.quickshop.app.permissions.PermissionsRational
import com.evvotor.quickshop.catalogue.list.job.DownloadCataloguesJob
import com.evvotor.quickshop.catalogue.list.job.LoadCatalogueListJob
import com.evvotor.quickshop.home.jobs.DeleteBasketJob
import com.evvotor.quickshop.home.jobs.GetBasketJob
import com.evvotor.quickshop.product.db.ProductItem
import com.evvotor.quickshop.project.ProjectDetailsActivity
import com.evvotor.quickshop.project.db.ProjectItem

import java.sql.SQLException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.NoSuchElementException
import java.util.Timer
import java.util.TimerTask

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EvvotorCardFragment : LocationFragment(), MainFragment {

    /**
     * Reverses slideOff by fading the banner in and the QR code out; both sets are built in
     * onViewCreated, and toggleCard dereferences them with !!, so it needs the view to exist.
     */
    private var slideOn: AnimatorSet? = null
    private var slideOff: AnimatorSet? = null
    private var reveal: Animation? = null
    private var user: UserResponse.UserProfile? = null
    /**
     * Flipped by each accepted toggle; onResume and onPause read it to reapply or restore
     * brightness.
     */
    private var qrCodeVisible: Boolean = false
    /**
     * Non-null only between onResume and onPause, so at most one basket-check schedule runs.
     */
    private var timer: Timer? = null
    private var mainNavigationInterface: MainNavigationInterface? = null
    /**
     * Window brightness captured just before the QR code is shown; it stays 0 until the first
     * capture.
     */
    private var previousScreenBrightness: Float = 0.toFloat()

    /**
     * Formats only the day, so two moments on the same calendar day give equal strings; used for
     * the prompt check and project names.
     */
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

    private var inStoreRange: Boolean = false
    /**
     * Last prompt built, kept so a second one is not stacked while it is still showing.
     */
    private var webBasketPrompt: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs once per fragment creation; onDownloadCataloguesComplete reloads the list when it
        // finishes.
        downloadCatalogueList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.evvotor_card_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.catalogue_banner).setOnClickListener {
            mainNavigationInterface?.navigateToSection(MainNavigationInterface.Section.Catalogue)
        }

        requireView().findViewById<ConstraintLayout>(R.id.evvotor_collect_from_store_layout).setOnClickListener {
            mainNavigationInterface?.navigateToSection(MainNavigationInterface.Section.OrderInStoreOnBoarding)
        }

        val banner = requireView().findViewById<View>(R.id.catalogue_banner)
        val qrCode = requireView().findViewById<View>(R.id.evvotor_card_qr_code)
        // Banner alpha goes 1 to 0 while the QR code goes 0 to 1, both at the same time with the
        // default duration.
        slideOff = AnimatorSet().apply { playTogether(ObjectAnimator.ofFloat(banner, View.ALPHA, 1f, 0f), ObjectAnimator.ofFloat(qrCode, View.ALPHA, 0f, 1f)) }
        slideOn = AnimatorSet().apply { playTogether(ObjectAnimator.ofFloat(banner, View.ALPHA, 0f, 1f), ObjectAnimator.ofFloat(qrCode, View.ALPHA, 1f, 0f)) }
        requireView().findViewById<View>(R.id.evvotor_card).setOnClickListener { toggleCard() }
    }

    override fun onResume() {
        super.onResume()
        // onPause restored the old brightness, so it is raised again if the code was left showing.
        if (qrCodeVisible) {
            activity?.let {
                it.setScreenBrightnessToMax()
            }
        }

        loadCatalogueList()

        // Periodically check for a basket while the fragment is visible
        if (timer == null) {
            // Delay 0 runs the first check at once; if check_basket_seconds is 30, the period is
            // 30 * 1000L = 30000 ms. The task runs on the Timer thread and only queues a job.
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    getApp()?.getJobManager(JobQueueName.Network)?.addJobInBackground(GetBasketJob())
                }
            }, 0, resources.getInteger(R.integer.check_basket_seconds) * 1000L)
            this.timer = timer
        }
    }

    override fun onPause() {
        // qrCodeVisible is left true so the next onResume raises brightness again.
        if (qrCodeVisible) {
            activity?.let {
                it.setScreenBrightness(previousScreenBrightness)
            }
        }

        // A cancelled Timer cannot be scheduled again, so it is discarded and onResume builds a
        // new one.
        timer?.let {
            it.cancel()
            it.purge()
        }
        timer = null

        super.onPause()
    }

    private fun downloadCatalogueList() {
        getApp()?.getJobManager(JobQueueName.Network)?.addJobInBackground(DownloadCataloguesJob())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadCataloguesComplete(downloadComplete: DownloadCataloguesJob.DownloadComplete) {
        loadCatalogueList()
    }

    private fun loadCatalogueList() {
        getApp()?.getJobManager(JobQueueName.Loading)?.addJobInBackground(LoadCatalogueListJob())
    }

    /**
     * Offers to copy a web basket found by GetBasketJob into a new shopping list: one prompt at a
     * time, and none on the day the user last cancelled it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWebBasket(basket: GetBasketJob.WebBasket) {
        // Compares day-only strings, so the time of day is ignored: a cancel earlier today formats
        // the same as now and returns, while after midnight the strings differ and the prompt can
        // show.
        if (webBasketPrompt?.isShowing == true || dateFormat.format(getApp().notificationDismissedDate()) == dateFormat.format(Date())) return
        // Transfer copies the basket; Cancel stores the current moment as the dismissal date used
        // by the check above.
        webBasketPrompt = AlertDialog.Builder(requireContext())
                .setMessage(getString(R.string.web_basket_message, basket.count, basket.cost))
                .setPositiveButton(R.string.web_basket_transfer) { _, _ -> transferBasket() }
                .setNegativeButton(android.R.string.cancel) { _, _ -> getApp().dismissNotification(Date()) }
                .show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCatalogueListJobSuccess(loaded: LoadCatalogueListJob.Success) {
        try {
            // Prefers the catalogue flagged main; when the list is empty, first() throws
            // NoSuchElementException and the banner is left unchanged.
            val catalogue = loaded.catalogues.firstOrNull { it.isMain } ?: loaded.catalogues.first()
            // Cross-fades over 500 ms, keeps the decoded image in the disk cache and shows the
            // placeholder while loading.
            Glide.with(requireContext())
                    .load(catalogue.thumbnail)
                    .transition(DrawableTransitionOptions.withCrossFade(500))
                    .apply(RequestOptions()
                            .skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .placeholder(R.drawable.catalogue_placeholder))
                    .into(requireView().findViewById<ImageView>(R.id.catalogue_banner))
        } catch (e: NoSuchElementException) {
            e.printStackTrace()
        }
    }

    override fun createRational(requestCode: Int): PermissionsRational {
        when (requestCode) {
            // Only the location permission request has a rationale; any other code throws.
            REQUEST_CODE_PERMISSION_LOCATION -> return PermissionsRational(R.string.location_permissions_message, android.R.string.yes, android.R.string.no)
        }
        throw RuntimeException("Unknown permissions request")
    }

    override fun getTitle(context: Context): String {
        return context.getString(R.string.title_activity_home)
    }

    override fun getSection(): MainNavigationInterface.Section {
        return MainNavigationInterface.Section.Card
    }

    fun toggleCard() {
        // Taps during either animation are ignored, so the flag and the visible state stay in
        // step.
        if (!slideOff!!.isRunning && !slideOn!!.isRunning) {
            qrCodeVisible = !qrCodeVisible
            if (qrCodeVisible) {
                slideOff?.start()
                // Saved before raising brightness so hiding the code or pausing can put it back.
                previousScreenBrightness = activity!!.window.attributes.screenBrightness
                activity?.let {
                    it.setScreenBrightnessToMax()
                }
                // Each direction sends an analytics event naming the page now shown.
                val map = HashMap<String, String>()
                map["basicPageName"] = "Evvotor Card"
                TealiumAnalytics.trackEvent("Evvotor Card", map)
            } else {
                slideOn?.start()
                activity?.let {
                    it.setScreenBrightness(previousScreenBrightness)
                }

                val map = HashMap<String, String>()
                map["basicPageName"] = "Home Page"
                TealiumAnalytics.trackEvent("Home Page", map)
            }
        }
    }

    fun isQrCodeVisible(): Boolean {
        return qrCodeVisible
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host context must implement MainNavigationInterface; the rethrown exception
            // names this fragment.
            mainNavigationInterface = context as MainNavigationInterface
        } catch (e: ClassCastException) {
            throw ClassCastException(toString() + " must implement MainNavigationInterface")
        }
    }

    override fun onDetach() {
        // Cleared so click handlers and transfers after detach do not reach the old activity.
        mainNavigationInterface = null
        super.onDetach()
    }

    override fun requestLocationServices() {
        requestLocationServices(REQUEST_CODE_SERVICE_LOCATION, R.string.location_services_title, R.string.location_services_message)
    }

    @Throws(SQLException::class)
    private fun transferBasket() {
        // With no basket held by the app, nothing is created, deleted or opened.
        val webBasket = getApp()?.webBasket
        webBasket?.let {
            val projectItemDao = getApp().database.projectItemDao
            val productItemDao = getApp().database.productItemDao

            // One more than today's count of web projects, so with two created today the new name
            // uses 3 and today's date.
            val count = projectItemDao.queryForTodaysWebCount() + 1
            val projectName = getApp().getString(R.string.project_details_create_web_basket, if (count > 0) count.toString() else "", dateFormat.format(Date()))

            val projectItem = ProjectItem(projectName)
            // Created first because each product row stores projectItem.id.
            projectItemDao.create(projectItem)

            val products = webBasket.trolley?.products
            // One row per trolley product, each linked to the new project; a null trolley or
            // product list leaves the project empty.
            products?.map {
                val productItem = ProductItem(projectItem.id, it)
                productItemDao.create(productItem)
            }

            // The remote basket delete is queued only after the local copy is written, then the
            // new project's details open.
            getApp().getJobManager(JobQueueName.Network).addJobInBackground(DeleteBasketJob(webBasket))
            mainNavigationInterface?.navigateToActivityWithIntent(ProjectDetailsActivity.getProjectDetailsIntent(activity!!, projectItem.id))

            val map = HashMap<String, String>()
            map["basicPageType"] = "Transfer Web Basket"
            map["basicPageName"] = "Web Basket to List Page"
            TealiumAnalytics.trackEvent("Transferred Items to Basket List", map)
        }
    }

    /**
     * Location updates and errors are accepted but not acted on here.
     */
    override fun onLocationChanged(location: Location?) {
    }

    override fun onLocationError() {
    }


    companion object {

        private const val TAG = "EvvotorCard"
    }
}
