/*
 * Shows one product's details screen. On each start it either queues network jobs for the product
 * detail, image list, reviews and Q&A, or, when there is no connection but a catalogue is known,
 * reads one SKU row from the local database. Network results come back as EventBus events on the
 * main thread, and each handler fills its own part of the layout. A successful detail response
 * reveals the main layout, footer, ratings and image pager, while the offline fill hides the
 * ratings and pager and shows a fixed offline message. The product id and catalogue are read from
 * the fragment arguments in onViewCreated before onStart uses them, and the host activity must
 * implement ProductListFragmentListener.
 */
package com.evvotor.quickshop.product.detail

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.TextAppearanceSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.EventBusFragment
import com.evvotor.quickshop.app.JobErrorEvent
import com.evvotor.quickshop.app.SFScreenType
import com.evvotor.quickshop.app.TealiumAnalytics
import com.evvotor.quickshop.app.base.JobQueueName
import com.evvotor.quickshop.app.spannedText
import com.evvotor.quickshop.catalogue.db.Catalogue
import com.evvotor.quickshop.catalogue.db.CatalogueSku
import com.evvotor.quickshop.product.detail.job.FetchImageListJob
import com.evvotor.quickshop.product.detail.job.GetProductDetailJob
import com.evvotor.quickshop.product.detail.job.GetProductQnAJob
import com.evvotor.quickshop.product.detail.job.GetProductReviewsJob
import com.evvotor.quickshop.product.detail.job.ProductDetailResponse
import com.viewpagerindicator.CirclePageIndicator

import java.sql.SQLException
import java.util.Locale

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.unbescape.html.HtmlEscape

/**
 * Layout visibility moves from hidden, with the progress bar showing, to filled by either
 * fillProductView or fillProductViewOffline. Review, Q&A and image events update their sections
 * independently and in any order.
 */
class ProductDetailFragment: EventBusFragment() {

    /**
     * Set from the host context in onAttach and cleared in onDetach, so it is only non-null while
     * the fragment is attached.
     */
    private var productListFragmentListener: ProductListFragmentListener? = null
    /**
     * Read from the arguments in onViewCreated. The detail, image and review jobs and both
     * sub-detail intents assert it is non-null.
     */
    private var productId: String? = null
    /**
     * Defaults to true when the extra is absent. Its only use is choosing the action text in the
     * not-found dialog.
     */
    private var fromCatalogue = false
    /**
     * Resolved once in onViewCreated. loadProduct reads it only on the offline path, and if it
     * stays null there the offline lookup is skipped.
     */
    private var catalogue: Catalogue? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.product_detail_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        //Tint the rating stars manually before API 21
        val starRating = view.findViewById<RatingBar>(R.id.product_detail_ratingbar)
        val stars = starRating.progressDrawable
        // The first two layers of the star drawable are tinted grey and the third yellow, so the
        // filled stars stand out against the empty ones.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && stars is LayerDrawable) {
            val yellow = ContextCompat.getColor(requireContext(), R.color.product_detail_star_rating)
            val grey = ContextCompat.getColor(requireContext(), R.color.grey_text)
            stars.getDrawable(0).setColorFilter(grey, PorterDuff.Mode.SRC_ATOP)
            stars.getDrawable(1).setColorFilter(grey, PorterDuff.Mode.SRC_ATOP)
            stars.getDrawable(2).setColorFilter(yellow, PorterDuff.Mode.SRC_ATOP)
        }

        // With no arguments, productId, catalogue and fromCatalogue keep their defaults and the
        // footer stays as inflated.
        val arguments = arguments
        if (arguments != null) {
            productId = arguments.getString(ProductDetailActivity.EXTRA_PRODUCT_ID)
            val catalogueId = arguments.getInt(ProductDetailActivity.EXTRA_CATALOGUE_ID)

            val app = app
            if (app != null) {
                try {
                    val database = app.database
                    val catalogueDao = database.catalogueDao
                    // getInt returns 0 when the catalogue id is absent. Any id with no matching row
                    // falls back to the main catalogue.
                    catalogue = catalogueDao.queryForId(catalogueId)
                    if (catalogue == null) {
                        catalogue = catalogueDao.queryForMain()
                    }
                } catch (e: SQLException) {
                    // A database failure only logs, so catalogue can stay null and the offline
                    // path in loadProduct then does nothing.
                    e.printStackTrace()
                }
            }

            fromCatalogue = arguments.getBoolean(ProductDetailActivity.EXTRA_FROM_CATALOGUE, true)

            val showAddToList = arguments.getBoolean(ProductDetailActivity.EXTRA_SHOW_ADD_TO_LIST, true)
            // INVISIBLE keeps the footer's space in the layout. Both fill methods later set
            // profile_footer_layout back to VISIBLE, so only the button staying INVISIBLE keeps
            // add-to-list hidden.
            if (!showAddToList) {
                val layout = view.findViewById<RelativeLayout>(R.id.profile_footer_layout)
                layout.visibility = View.INVISIBLE
                val addToListBtn = view.findViewById<Button>(R.id.product_detail_footer_add_to_list_button)
                addToListBtn.visibility = View.INVISIBLE
            }
        }

        // The content stays hidden until a fill method runs, which avoids showing empty fields
        // while jobs are pending.
        requireView().findViewById<LinearLayout>(R.id.product_detail_layout).visibility = View.INVISIBLE

        // The URL comes from the view tag that fillProductView sets when the product has a video.
        // The browser is opened, and analytics tracked, only when some installed activity can
        // handle the intent.
        requireView().findViewById<TextView>(R.id.product_detail_video_label).setOnClickListener {
            val tv = requireView().findViewById<TextView>(R.id.product_detail_video_label)
            val uri = Uri.parse(tv.tag as String)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // If the fragment is no longer attached to an activity, the click is ignored.
            val activity = activity ?: return@setOnClickListener
            if (intent.resolveActivity(activity.packageManager) != null) {
                startActivity(intent)
                TealiumAnalytics.trackView("Video Web Page",
                        SFScreenType.VIDEO, null)
            }
        }

        requireView().findViewById<Button>(R.id.product_detail_footer_add_to_list_button).setOnClickListener {
            productListFragmentListener!!.addToListClicked(productId)
        }
    }

    /**
     * Loading here rather than in onViewCreated means every return to the started state refetches
     * the product and rebuilds the views.
     */
    override fun onStart() {
        super.onStart()
        loadProduct()
    }

    /**
     * If the app is unavailable, or the device is offline and no catalogue was resolved, nothing
     * is loaded and the progress bar stays visible.
     */
    private fun loadProduct() {
        val app = app
        if (app != null) {
            if (checkConnectivity(activity)) {
                val networkJM = app.getJobManager(JobQueueName.Network)
                networkJM.addJobInBackground(GetProductDetailJob(productId!!))
                networkJM.addJobInBackground(FetchImageListJob(productId!!))
                networkJM.addJobInBackground(GetProductReviewsJob(productId!!))
                // Requests the first page of questions with the sort type mapped from index 0 and
                // fixed paging arguments.
                networkJM.addJobInBackground(GetProductQnAJob(productId,
                        GetProductQnAJob.SortType.getValueForInt(0),
                        true,
                        20,
                        0))
            } else if (catalogue != null) {
                try {
                    val database = app.database
                    // A missing SKU row gives null, which fillProductViewOffline shows as a
                    // not-found name.
                    fillProductViewOffline(database.catalogueSkuDao.queryForCode(catalogue, productId))
                } catch (e: SQLException) {
                    e.printStackTrace()
                }

            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(response: ProductDetailResponse) {

        // A result of -1 marks failure. The message distinguishes a discontinued product from an
        // unknown one, and pressing OK finishes the hosting activity.
        if (response.result == -1) {
            val msgFormat = if (response.isNoLongerAvailable) R.string.product_detail_not_available else R.string.product_detail_not_found
            val actionMsgFormat = if (fromCatalogue) R.string.product_detail_not_found_action_catalogue else R.string.product_detail_not_found_action_list
            showOkErrorDialog(this.getString(msgFormat), this.getString(actionMsgFormat)) { dialog, which -> this.activity!!.finish() }
        } else {
            val product = response.product
            fillProductView(product)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: GetProductReviewsJob.Success) {

        val response = event.reviewResponse
        // The total count is formatted into one title that is shown on both the count label and
        // the review section.
        val titleStr = this.getString(R.string.product_view_reviews, response.totalResults)
        requireView().findViewById<TextView>(R.id.product_detail_num_of_reviews).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.product_detail_num_of_reviews).text = titleStr
        requireView().findViewById<FixedProductSection>(R.id.product_review_section).setSectionTitle(titleStr)
        requireView().findViewById<FixedProductSection>(R.id.product_review_section).visibility = View.VISIBLE
        // This rating can overwrite the one set from the detail response, or be overwritten by it,
        // depending on which event arrives last.
        requireView().findViewById<RatingBar>(R.id.product_detail_ratingbar).rating = response.averageRating

        // With zero reviews the label and section are shown but not clickable, so the sub-details
        // screen never opens on an empty list.
        if (event.reviewResponse.totalResults > 0) {
            requireView().findViewById<TextView>(R.id.product_detail_num_of_reviews).setOnClickListener { onReviewSectionClicked() }
            requireView().findViewById<FixedProductSection>(R.id.product_review_section).setOnClickListener { onReviewSectionClicked() }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: GetProductQnAJob.Success) {

        val response = event.qnaResponse
        // A null response leaves the Q&A views as they were. Unlike the review handler, this one
        // does not change the section's visibility.
        if (response != null) {
            val titleStr = this.getString(R.string.product_view_qna, response.totalResults)
            requireView().findViewById<TextView>(R.id.product_detail_num_of_qna).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.product_detail_num_of_qna).text = titleStr
            requireView().findViewById<FixedProductSection>(R.id.product_qna_section).setSectionTitle(titleStr)
            if (response.totalResults > 0) {
                requireView().findViewById<TextView>(R.id.product_detail_num_of_qna).setOnClickListener { onQnASectionClicked() }
                requireView().findViewById<FixedProductSection>(R.id.product_qna_section).setOnClickListener { onQnASectionClicked() }
            }
        }
    }

    private fun onReviewSectionClicked() {

        val intent = ProductSubDetailsActivity.createIntent(this.requireContext(), ProductSubDetailsType.REVIEWS, productId!!)
        this.requireActivity().startActivity(intent)
    }

    private fun onQnASectionClicked() {

        val intent = ProductSubDetailsActivity.createIntent(this.requireContext(), ProductSubDetailsType.Q_AND_A, productId!!)
        this.requireActivity().startActivity(intent)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(response: JobErrorEvent) {
        // Handles a JobErrorEvent from any of the queued jobs, so a single failed job ends the
        // progress display even if the others succeed.
        requireView().findViewById<ProgressBar>(R.id.product_detail_progress_bar).visibility = View.GONE

        Log.e(TAG, response.messages)

        var msg = response.messages
        // An empty message is replaced with a generic English text before being prefixed with
        // "Error: ".
        if (msg.length == 0) {
            msg = "There was a problem fetching the product details."
        }
        showOkErrorDialog("Error: " + msg, this.getString(android.R.string.ok), null)
    }

    /**
     * Also resets the views that an offline fill hid, so an online fill after an offline one
     * restores the full layout.
     */
    private fun fillProductView(product: ProductDetailResponse.Product) {
        requireView().findViewById<ProgressBar>(R.id.product_detail_progress_bar).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.product_detail_layout).visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.profile_footer_layout).visibility = View.VISIBLE
        // An earlier offline fill hid these.
        requireView().findViewById<LinearLayout>(R.id.rating_layout).visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.view_pager_layout).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.line_break_below_viewpager).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.line_break_below_ratings).visibility = View.VISIBLE


        val video = product.video
        if (TextUtils.isEmpty(video)) {
            requireView().findViewById<TextView>(R.id.product_detail_video_label).visibility = View.GONE
        } else {
            // Stored in the tag so the video label's click listener can read the URL later.
            requireView().findViewById<TextView>(R.id.product_detail_video_label).tag = video
            requireView().findViewById<TextView>(R.id.product_detail_video_label).visibility = View.VISIBLE
        }

        val price = product.price
        val priceWas = product.priceWas
        val starRating = product.starRating
        val bullets = product.bullets
        val atts = product.attributes

        // HTML entities in the name are decoded first, then the name is upper-cased in the device
        // locale.
        val productNameStr = HtmlEscape.unescapeHtml(product.name).toUpperCase(Locale.getDefault())
        val codeStr = this.getString(R.string.product_detail_sku_format, productId)

        // Locate where the code placeholder lands so only the code gets the code style
        val formatStr = this.getString(R.string.product_detail_name_format, productNameStr, "%2\$s")
        val codeStart = formatStr.indexOf("%2\$s")
        val finalStr = this.getString(R.string.product_detail_name_format, productNameStr, codeStr)
        val ss = SpannableString(finalStr)
        ss.setSpan(TextAppearanceSpan(context, R.style.ProductDescriptionCode), codeStart, codeStart + codeStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


        requireView().findViewById<TextView>(R.id.product_detail_name).text = ss

        val description = product.description
        if (!TextUtils.isEmpty(description)) {
            requireView().findViewById<TextView>(R.id.product_detail_description).text = description.spannedText
        } else {
            requireView().findViewById<TextView>(R.id.product_detail_description).text = ""
        }

        if (!TextUtils.isEmpty(price)) {
            // The price string is parsed as a Float and formatted through the currency placeholder
            // string.
            val priceValue = price.toFloat()
            requireView().findViewById<TextView>(R.id.product_detail_footer_price).text = this.getString(R.string.product_footer_currency_placeholder, priceValue)
            requireView().findViewById<TextView>(R.id.product_detail_footer_vat).visibility = View.VISIBLE
            if (!TextUtils.isEmpty(priceWas)) {
                // The struck-through previous price is shown only when it is higher. For example,
                // price "8.00" with was "10.00" shows it, while was "8.00" hides it.
                if (priceWas.toFloat() > priceValue) {
                    requireView().findViewById<TextView>(R.id.product_detail_footer_rrp).text = this.getString(R.string.product_footer_currency_placeholder, priceWas.toFloat())
                    requireView().findViewById<TextView>(R.id.product_detail_footer_rrp).setPaintFlags(requireView().findViewById<TextView>(R.id.product_detail_footer_rrp).getPaintFlags() or Paint.STRIKE_THRU_TEXT_FLAG)
                } else {
                    requireView().findViewById<TextView>(R.id.product_detail_footer_rrp).visibility = View.GONE
                }
            } else {
                requireView().findViewById<TextView>(R.id.product_detail_footer_rrp).visibility = View.GONE
            }
        } else {
            // With no price, only the price text changes, and the VAT and RRP views keep their
            // inflated state.
            requireView().findViewById<TextView>(R.id.product_detail_footer_price).text = this.getString(R.string.product_footer_no_price)
        }

        if (!TextUtils.isEmpty(starRating)) {
            val ratingF = starRating.toFloat()
            requireView().findViewById<RatingBar>(R.id.product_detail_ratingbar).rating = ratingF
        }

        if (bullets != null && bullets.size > 0) {
            // Old bullets are removed first so repeated loads from onStart do not duplicate them.
            requireView().findViewById<LinearLayout>(R.id.product_detail_bullet_layout).removeAllViews()
            for (bullet in bullets) {

                val bulletView = ProductBulletView(activity)
                bulletView.fillView(bullet)
                bulletView.layoutParams = LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
                requireView().findViewById<LinearLayout>(R.id.product_detail_bullet_layout).addView(bulletView)
            }

        } else {
            requireView().findViewById<LinearLayout>(R.id.product_detail_bullet_layout).visibility = View.GONE
        }

        // The last attribute view is tracked so that only it gets setLast. initLayout runs after
        // all the children are added.
        var view: ProductAttributeView? = null
        requireView().findViewById<ExpandableProductSection>(R.id.product_specification_section).removeAllViews()
        if (atts != null && atts.size > 0) {
            for (a in atts) {
                view = ProductAttributeView(activity!!)
                view.fillView(a.name, a.value)
                requireView().findViewById<ExpandableProductSection>(R.id.product_specification_section).addView(view)
            }
            if (view != null) {
                view.setLast()
            }

            requireView().findViewById<ExpandableProductSection>(R.id.product_specification_section).initLayout()

            requireView().findViewById<ExpandableProductSection>(R.id.product_specification_section).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ExpandableProductSection>(R.id.product_specification_section).visibility = View.GONE
        }
    }

    /**
     * Shows the SKU description as the name and a fixed offline message as the description. The
     * rating, image pager, their separators and the specification section are hidden.
     */
    private fun fillProductViewOffline(catalogueSku: CatalogueSku?) {
        requireView().findViewById<ProgressBar>(R.id.product_detail_progress_bar).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.product_detail_layout).visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.profile_footer_layout).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.rating_layout).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.view_pager_layout).visibility = View.GONE
        requireView().findViewById<View>(R.id.line_break_below_viewpager).visibility = View.GONE
        requireView().findViewById<View>(R.id.line_break_below_ratings).visibility = View.GONE


        if (catalogueSku != null) {
            if (!TextUtils.isEmpty(catalogueSku.description)) {
                // The description is upper-cased in the device locale, matching the online name.
                requireView().findViewById<TextView>(R.id.product_detail_name).text = catalogueSku.description?.toUpperCase(Locale.getDefault())
            } else {
                requireView().findViewById<TextView>(R.id.product_detail_name).text = ""
            }
        } else {
            requireView().findViewById<TextView>(R.id.product_detail_name).text = this.getString(R.string.product_not_found)
        }

        requireView().findViewById<TextView>(R.id.product_detail_description).text = this.getString(R.string.product_detail_offline_message)

        requireView().findViewById<ExpandableProductSection>(R.id.product_specification_section).visibility = View.GONE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: FetchImageListJob.Success) {

        val urlList = event.imageList
        // An empty image list leaves the pager without an adapter.
        if (urlList.size > 0) {
            val adapter = ImagePagerAdapter(activity, urlList)
            requireView().findViewById<ViewPager>(R.id.product_detail_viewpager).adapter = adapter
            requireView().findViewById<CirclePageIndicator>(R.id.product_detail_circle_indicator).setViewPager(requireView().findViewById(R.id.product_detail_viewpager))
        }
    }


    /**
     * The host activity is cast to the listener here, so a host that does not implement it fails
     * at attach with a descriptive message rather than on the first click.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            productListFragmentListener = context as ProductListFragmentListener
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement ProductListFragmentListener")
        }

    }

    override fun onDetach() {
        super.onDetach()
        productListFragmentListener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Implemented by the host activity and used to pass the product id on when add-to-list is
     * pressed.
     */
    interface ProductListFragmentListener {
        fun addToListClicked(productId: String?)
    }

    /**
     * Each page is an ImageView inflated on demand and loaded by Glide. Memory and disk caching
     * are both disabled, so each instantiation fetches the image again.
     */
    private inner class ImagePagerAdapter constructor(
            private val context: Context?, private val imageUrlList: List<String>) : PagerAdapter() {

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The page object is the ImageView itself, as returned by instantiateItem.
            container.removeView(`object` as ImageView)
        }

        override fun getCount(): Int {
            return imageUrlList.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {

            val view = LayoutInflater.from(context).inflate(R.layout.product_detail_viewpager_layout, container, false) as ImageView

            val url = imageUrlList[position]
            Log.d(TAG, url)

            Glide.with(context!!)
                    .load(url)
                    .apply(RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(view)

            container.addView(view)

            return view
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {

            // Because instantiateItem returns the view itself, identity is enough to match a page
            // to its key.
            return view === `object`
        }
    }

    companion object {
        private const val TAG = "ProductDetailFragment"
    }

}
