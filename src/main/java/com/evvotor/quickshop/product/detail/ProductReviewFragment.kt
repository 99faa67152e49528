/*
 * Shows either a product's reviews or its questions and answers in one scrollable section, loading
 * 20 results at a time as the user scrolls to the bottom. Pages are requested as background
 * network jobs. Their results come back as event-bus events, which are handled on the main thread:
 * a response with offset 0 rebuilds the section, and any later offset appends to it. The fields
 * pageOffset, loadMore and loading are shared between the request methods and the handlers. Each
 * request advances pageOffset by pageLimit and sets loading, each success handler clears loading,
 * and an error steps the offset back one page. Choosing a Q&A sort restarts paging, and sort index
 * 1 takes a separate two-step answers-then-questions path.
 */
package com.evvotor.quickshop.product.detail

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.widget.LinearLayoutCompat

import com.birbit.android.jobqueue.JobManager
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.EventBusFragment
import com.evvotor.quickshop.app.JobErrorEvent
import com.evvotor.quickshop.app.TealiumAnalytics
import com.evvotor.quickshop.app.base.JobQueueName
import com.evvotor.quickshop.app.isNetworkAvailable
import com.evvotor.quickshop.product.detail.job.GetProductAnswersJob
import com.evvotor.quickshop.product.detail.job.GetProductQnAJob
import com.evvotor.quickshop.product.detail.job.GetProductReviewsJob
import com.evvotor.quickshop.product.detail.job.ReviewResponse
import com.evvotor.quickshop.product.detail.job.ReviewResponse.ReviewResult

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements the sort listener so that the ProductQnASortByHeader views it adds can report the
 * user's choice back through sortBySelected.
 */
class ProductReviewFragment: EventBusFragment(), ProductQnASortByHeader.ProductQnASortByListener {
    /**
     * Decides which job loadReviews queues. If it is null or any other value, no job is queued,
     * but the offset still advances and loading is still set.
     */
    private var type: ProductSubDetailsType? = null
    /**
     * sortBySelected may append ",HasAnswers" to this id. Later paged requests from loadReviews
     * then send the suffixed id as well.
     */
    private var productId: String = ""
    /**
     * Answers from GetProductAnswersJob, kept until the unpaged question list arrives so they can
     * set its order. If this is still null when that list arrives, the section is hidden.
     */
    private var answerListFromHelpfulAnswers: List<ReviewResult>? = null
    /**
     * -1 means no sort has been chosen yet. loadReviews and both header setups treat it as index
     * 0.
     */
    private var sortIndexSelected = -1

    // Paging impl
    private val pageLimit = 20
    /**
     * Offset of the next page to request, not of the last page received. After the first request
     * it is already 20.
     */
    private var pageOffset = 0
    /**
     * Cleared when a page comes back with fewer than pageLimit results, or once the answers path
     * is taken. Only sortBySelected sets it back to true.
     */
    private var loadMore = true
    /**
     * True from queuing a page until its answer, so scrolling meanwhile asks for nothing more.
     */
    private var loading = false

    /**
     * If arguments are present, both the type and the product id must be in them: casting a
     * missing type or applying !! to a missing id throws. If arguments are absent, type stays null
     * and loadReviews queues nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            type = args.getSerializable(ProductSubDetailsActivity.EXTRA_SUB_DETAILS_TYPE) as ProductSubDetailsType
            productId = args.getString(ProductSubDetailsActivity.EXTRA_SUB_DETAILS_PRODUCT_ID)!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.product_review_fragment, container, false)

        // Registered before the first page is queued: its answer may come before onStart registers.
        if (!app.eventBus.isRegistered(this)) app.eventBus.register(this)
        // loadReviews needs only the context and app, not the view, so the first page can be
        // queued here before onViewCreated runs.
        loadReviews()

        return rootView
    }

    private fun setupPaging() {
        // Registered once, in setupPaging, which onViewCreated calls. The listener looks the views
        // up again by id on every scroll event.
        requireView().findViewById<ScrollView>(R.id.scrollView).viewTreeObserver.addOnScrollChangedListener(object: ViewTreeObserver.OnScrollChangedListener {
            override fun onScrollChanged() {
                val scrollView = requireView().findViewById<ScrollView>(R.id.scrollView)
                // Takes the ScrollView's last child as the end of the content. Example: child
                // bottom 2000, view height 800, scrollY 1200 gives a diff of 0, which requests the
                // next page.
                val bottomDetector = scrollView.getChildAt(scrollView.childCount - 1)
                val diff = bottomDetector.bottom - (scrollView.height + scrollView.scrollY)

                Log.i("paging", "Diff: " + diff.toString())
                // Only an exact 0 triggers a load, and only while loadMore is still true and no
                // page is on its way.
                if (diff == 0 && loadMore && !loading) {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                    loadReviews()
                }
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The section stays hidden and the spinner stays visible until a handler decides what to
        // show.
        requireView().findViewById<ExpandableProductSection>(R.id.product_review_section).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        setupPaging()
    }

    /**
     * When offline, nothing happens at all, so neither the offset nor loading changes. When
     * online, the offset advances by a page even if type matches no branch or there is no job
     * manager. Example: the first call requests offset 0 and leaves pageOffset at 20.
     */
    private fun loadReviews() {
        if (context!!.isNetworkAvailable) {
            val jobManager: JobManager? = app?.getJobManager(JobQueueName.Network)

            when (type) {
                ProductSubDetailsType.REVIEWS -> {
                    jobManager?.addJobInBackground(GetProductReviewsJob(productId, pageLimit, pageOffset))
                }
                ProductSubDetailsType.Q_AND_A -> {
                    // Uses the chosen sort for Q&A paging, clamping -1 to index 0.
                    jobManager?.addJobInBackground(GetProductQnAJob(productId, GetProductQnAJob.SortType.getValueForInt(maxOf(sortIndexSelected, 0)), true, pageLimit, pageOffset))
                }
                else -> {
                }
            }
            pageOffset += pageLimit
            loading = true
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(response: GetProductReviewsJob.Success) {
        loading = false
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        val reviewResponse = response.reviewResponse

        if (response.offset > 0) {
            if (response.reviewResponse.totalResults > 0) {
                for (result in reviewResponse.results) {
                    ProductReviewView(context!!).let {
                        it.fillView(result)
                        requireView().findViewById<ExpandableProductSection>(R.id.product_review_section).addView(it)
                    }
                }
            }
        } else {
            requireView().findViewById<ExpandableProductSection>(R.id.product_review_section).visibility = View.VISIBLE
            requireView().findViewById<ExpandableProductSection>(R.id.product_review_section).removeAllViews()

            if (response.reviewResponse.totalResults > 0) {
                ProductReviewsHeader(context!!).let {
                    val percentage =
                            Math.round((reviewResponse.recommendedCount * 100f) / reviewResponse.totalResults)
                    // totalResults is passed twice because the format string is given two counts
                    // before the percentage.
                    it.setOverviewText(getString(R.string.product_reviews_overview, reviewResponse.totalResults, reviewResponse.totalResults, percentage))
                    requireView().findViewById<ExpandableProductSection>(R.id.product_review_section).addView(it)
                }

                for (result in reviewResponse.results) {
                    ProductReviewView(context!!).let {
                        it.fillView(result)
                        requireView().findViewById<ExpandableProductSection>(R.id.product_review_section).addView(it)
                    }
                }

                activity?.title = getString(R.string.product_reviews_title, reviewResponse.totalResults)
                requireView().findViewById<ExpandableProductSection>(R.id.product_review_section).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ExpandableProductSection>(R.id.product_review_section).visibility = View.GONE
                Toast.makeText(context, "Got NO product reviews :-(", Toast.LENGTH_SHORT).show()
            }
        }

        // A full page of exactly 20 leaves loadMore true, so the next scroll to the bottom can
        // request a page that comes back empty.
        if (response.reviewResponse.results.size < pageLimit) {
            loadMore = false
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(response: GetProductQnAJob.Success) {
        loading = false
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        val qnaResponse = response.qnaResponse

        if (response.offset > 0) {
            if (response.qnaResponse != null && response.qnaResponse.totalResults > 0) {
                for (result in qnaResponse.results) {
                    val question: ExpandableQnAQuestion =
                            createAnswerView(result, qnaResponse.includes.answers
                                    ?: hashMapOf())
                    requireView().findViewById<ExpandableProductSection>(R.id.product_review_section).addView(question)
                    // toggle() is called on every question as soon as it is added, both when
                    // appending and when rebuilding.
                    question.toggle()
                }
            }
        } else {
            requireView().findViewById<ExpandableProductSection>(R.id.product_review_section).visibility = View.VISIBLE
            requireView().findViewById<ExpandableProductSection>(R.id.product_review_section).removeAllViews()

            if (response.qnaResponse != null && response.qnaResponse.totalResults > 0) {
                ProductQnASortByHeader(context!!, this).let {
                    activity?.title = getString(R.string.product_qna_title, response.qnaResponse.totalResults)
                    // Shows the saved sort choice, with -1 shown as index 0.
                    it.setSelection(if (sortIndexSelected == -1) 0 else sortIndexSelected)
                    requireView().findViewById<ExpandableProductSection>(R.id.product_review_section).addView(it)

                    for (result in qnaResponse.results) {
                        val question: ExpandableQnAQuestion =
                                createAnswerView(result, qnaResponse.includes.answers
                                        ?: hashMapOf())
                        requireView().findViewById<ExpandableProductSection>(R.id.product_review_section).addView(question)
                        question.toggle()
                    }

                    requireView().findViewById<ExpandableProductSection>(R.id.product_review_section).hideSectionTitle(true)
                    requireView().findViewById<ExpandableProductSection>(R.id.product_review_section).visibility = View.VISIBLE
                }
            } else {
                requireView().findViewById<ExpandableProductSection>(R.id.product_review_section).visibility = View.GONE
                Toast.makeText(context, "Got NO product Q&A's", Toast.LENGTH_SHORT).show()
            }
        }

        if (response.qnaResponse.results.size < pageLimit) {
            loadMore = false
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(response: GetProductAnswersJob.Success) {
        loading = false
        if (response.qnaResponse == null || response.qnaResponse.totalResults <= 0) {
            requireView().findViewById<ExpandableProductSection>(R.id.product_review_section).visibility = View.GONE
            Toast.makeText(context, "Got NO product Q&A's", Toast.LENGTH_SHORT).show()
        } else {
            answerListFromHelpfulAnswers = response.qnaResponse.results
            app?.getJobManager(JobQueueName.Network)?.addJobInBackground(GetProductQnAJob(productId, GetProductQnAJob.SortType.MOST_RECENT_QUESTION.value, false, 100, 0))
            loadMore = false
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(response: GetProductQnAJob.NoLimitSuccess) {
        loading = false
        requireView().findViewById<ExpandableProductSection>(R.id.product_review_section).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<ExpandableProductSection>(R.id.product_review_section).removeAllViews()

        if (response.qnaResponse != null && response.qnaResponse.totalResults > 0 && answerListFromHelpfulAnswers != null) {
            activity?.title = getString(R.string.product_qna_title, response.qnaResponse.totalResults)

            ProductQnASortByHeader(context!!, this).let {
                it.setSelection(if (sortIndexSelected == -1) 0 else sortIndexSelected)
                requireView().findViewById<ExpandableProductSection>(R.id.product_review_section).addView(it)
            }

            val answers = response.qnaResponse.includes.answers
            // Questions are shown once each, in the order of their first stored answer. An answer
            // whose questionId has no matching question is skipped. If several questions match,
            // findLast uses the last one.
            for (result in answerListFromHelpfulAnswers!!.distinctBy { it.questionId }) {
                val question: ReviewResult? = response.qnaResponse.results.findLast { result.questionId == it.id }
                if (question != null) {
                    val answerMap = answers ?: hashMapOf()
                    val questionView = createAnswerView(question, answerMap)
                    requireView().findViewById<ExpandableProductSection>(R.id.product_review_section).addView(questionView)
                    questionView.toggle()
                }
            }

            requireView().findViewById<ExpandableProductSection>(R.id.product_review_section).hideSectionTitle(true)
            requireView().findViewById<ExpandableProductSection>(R.id.product_review_section).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ExpandableProductSection>(R.id.product_review_section).visibility = View.GONE
            Toast.makeText(context, "Got NO product Q&A's", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds one question view in this order: an info view for the question, then one answer view
     * for each id in answerIds that is found in answerMap, in answerIds order. Ids with no entry
     * in the map are skipped. Clicking the question calls toggleSpecification.
     */
    private fun createAnswerView(result: ReviewResult, answerMap: Map<String, ReviewResult>): ExpandableQnAQuestion {
        val question = ExpandableQnAQuestion(context!!)
        question.fillView(result)
        question.layoutParams = LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
        question.setOnClickListener {
            question.toggleSpecification()
        }

        ProductQnAQuestionInfoView(context!!).let {
            it.layoutParams = LinearLayoutCompat.LayoutParams(
                    LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
            it.setReviewInfo(result)
            question.addView(it)
        }

        // Holds the most recently added answer view, so that only the final one gets setLast.
        var last: ProductQnAAnswerView? = null
        result.answerIds.forEach {
            val answer: ReviewResult? = answerMap[it]

            if (answer!= null) {
                last = ProductQnAAnswerView(context!!)
                last!!.layoutParams = LinearLayoutCompat.LayoutParams(
                        LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
                last!!.fillView(answer)
                question.addView(last)
            }
        }
        // Skipped when none of the answer ids were found in the map.
        if (last != null) last!!.setLast()

        return question
    }

    /**
     * Requests the first page of the new sort directly, without going through loadReviews, so no
     * network check is made here.
     */
    override fun sortBySelected(index: Int) {
        val jobManager: JobManager? = app?.getJobManager(JobQueueName.Network)

        sortIndexSelected = index
        pageOffset = 0
        loadMore = true
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        // Index 1 goes through GetProductAnswersJob and the unpaged question fetch. Every other
        // index requests a paged Q&A list with the sort value for that index.
        // The HasAnswers filter rides on the product id only while sort 4 is chosen
        productId = productId.removeSuffix(",HasAnswers")
        if (index != 1) {
            // Example: with id "123", choosing index 4 sends "123,HasAnswers". Choosing index 2
            // afterwards strips the suffix back to "123".
            if (index == 4) productId += ",HasAnswers"
            jobManager?.addJobInBackground(GetProductQnAJob(productId, GetProductQnAJob.SortType.getValueForInt(index), true, pageLimit, pageOffset))

            // Analytics are sent only for the paged sorts, not for index 1.
            val event = hashMapOf<String, Any>(
                    "basicPageType" to "Product Page",
                    "basicPageName" to "Product Q and A Sort Page"
            )
            TealiumAnalytics.trackEvent("Product Q and A Sort Page", event)
        } else {
            jobManager?.addJobInBackground(GetProductAnswersJob(productId, GetProductQnAJob.SortType.getValueForInt(index)))
        }

        // Both paths leave pageOffset at 20. On the index 1 path, the answers handler later clears
        // loadMore, so this offset is not used for paging there.
        pageOffset += pageLimit
        loading = true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(response: JobErrorEvent) {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        // The offset steps back over the page that failed, so the next scroll to the bottom asks
        // for it again; loadMore is left unchanged.
        if (loading) {
            pageOffset -= pageLimit
            loading = false
        }
        Toast.makeText(context, "Failed to load review", Toast.LENGTH_SHORT).show()
    }

    override fun onDestroyView() {
        // Adds nothing to the base class's handling.
        super.onDestroyView()
    }
}
