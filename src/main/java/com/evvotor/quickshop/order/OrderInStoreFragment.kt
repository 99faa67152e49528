/*
 * Shows the in-store ordering QR code and a project summary, loading both through background jobs
 * whose results arrive as EventBus events on the main thread. onStart calls loadQRCode while no
 * barcode JSON is held. loadQRCode queues OrderQrCodeJob and ProjectSummariesJob on the Loading
 * queue, passing the project id and a list of message ids. Success handlers keep the JSON and show
 * the bitmap, or hand the summary to the adapter, which renders it as one row. onSaveInstanceState
 * stores the JSON and message ids, and onActivityCreated queues a QR job from the saved JSON and
 * restores the ids.
 */
package com.evvotor.quickshop.order

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.BaseViewHolder
import com.evvotor.quickshop.app.EventBusFragment
import com.evvotor.quickshop.app.base.JobQueueName
import com.evvotor.quickshop.dialog.showError
import com.evvotor.quickshop.order.job.OrderQrCodeJob
import com.evvotor.quickshop.order.job.ProjectSummariesJob
import com.evvotor.quickshop.project.BaseAdapter

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class OrderInStoreFragment : EventBusFragment() {

    enum class ViewType {
        Summary,
        Voucher
    }

    companion object {
        private const val KEY_PROJECT_IDS: String = "PROJECT_IDS"
        private const val KEY_MESSAGE_ID: String = "MESSAGE_ID"
        private const val KEY_MESSAGE_IDS: String = "MESSAGE_IDS"
        private const val KEY_BARCODE_JSON: String = "BARCODE_JSON"

        /**
         * loadQRCode reads this value with getInt, so an instance built by the message-id factory
         * gets project id 0.
         */
        fun newInstance(projectId: Int) : OrderInStoreFragment {
            val result = OrderInStoreFragment()
            val arguments = Bundle()

            arguments.putInt(KEY_PROJECT_IDS, projectId)
            result.arguments = arguments

            return result
        }

        /**
         * loadQRCode moves this id into messageIds and removes it from the arguments, so it is
         * read only once.
         */
        fun newInstance(messageId: String) : OrderInStoreFragment {
            val result = OrderInStoreFragment()
            val arguments = Bundle()

            arguments.putString(KEY_MESSAGE_ID, messageId)
            result.arguments = arguments

            return result
        }
    }

    /**
     * This list is passed to both jobs. It is built in loadQRCode or restored in
     * onActivityCreated.
     */
    private var messageIds: ArrayList<String>? = null
    /**
     * This is set only by onQrCodeSuccess. While it is non-null, onStart does not reload.
     */
    private var qrCodeJSON: String? = null
    /**
     * The adapter is lazy, so requireContext is first called in onViewCreated, when the fragment
     * is attached.
     */
    private val adapter: ProjectSummaryAdapter by lazy {
        ProjectSummaryAdapter(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.order_in_store_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.order_summary_recycler_view)

        recyclerView.adapter = adapter
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only non-null values are written, so onActivityCreated uses containsKey to tell whether
        // there is anything to restore.
        if (qrCodeJSON != null) {
            outState.putString(KEY_BARCODE_JSON, qrCodeJSON)
        }

        if (messageIds != null) {
            outState.putStringArrayList(KEY_MESSAGE_IDS, messageIds)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val app = getApp()

        if (app != null && savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_BARCODE_JSON)) {
                // If the key is present but its value is null, "{}" is passed to the job.
                val json = savedInstanceState.getString(KEY_BARCODE_JSON) ?: "{}"

                // The QR code is rebuilt from the saved JSON rather than from the project id. The
                // result arrives through onQrCodeSuccess.
                app.getJobManager(JobQueueName.Loading).addJobInBackground(OrderQrCodeJob(json))
            }

            if (savedInstanceState.containsKey(KEY_MESSAGE_IDS)) {
                messageIds = savedInstanceState.getStringArrayList(KEY_MESSAGE_IDS)
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Fields survive a stop and start, so coming back to a screen that already shows its code
        // does not queue new jobs.
        if (qrCodeJSON == null) {
            loadQRCode()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onQrCodeSuccess(success: OrderQrCodeJob.OrderQrCodeJobSuccess) {
        qrCodeJSON = success.barcodeJson

        // requireView throws if the view has been destroyed when the event arrives.
        requireView().findViewById<ImageView>(R.id.qr_code).setImageBitmap(success.image)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onQrCodeFailure(failure: OrderQrCodeJob.OrderQrCodeJobFailure) {
        showError("Failed to create Qr code", true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSummarySuccess(success: ProjectSummariesJob.ProjectSummariesSuccess) {
        // The adapter's setter refreshes the list when the value is non-null.
        adapter.projectSummary = success.summary
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSummaryFailure(failure: ProjectSummariesJob.ProjectSummariesFailure) {
        showError("Failed to get project details", true)
    }

    private fun loadQRCode() {
        val projectId = arguments?.getInt(KEY_PROJECT_IDS) ?: 0
        val messageId = arguments?.getString(KEY_MESSAGE_ID)

        // A message id from the arguments becomes a one-element list. Later calls find the key
        // removed and keep this list.
        if (!TextUtils.isEmpty(messageId)) {
            arguments!!.remove(KEY_MESSAGE_ID)

            messageIds = ArrayList(1)
            messageIds!!.add(messageId!!)
        } else if (messageIds == null) {
            messageIds = ArrayList()
        }

        val app = getApp()

        // If getApp returns null, neither job is queued and nothing is shown.
        app?.getJobManager(JobQueueName.Loading)?.addJobInBackground(OrderQrCodeJob(projectId, messageIds!!))

        app?.getJobManager(JobQueueName.Loading)?.addJobInBackground(ProjectSummariesJob(projectId, messageIds!!))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The two TextViews are looked up on the first fillView call and cached for later rebinds.
     */
    inner class SummaryViewHolder(inflater: LayoutInflater, viewGroup: ViewGroup) : BaseViewHolder<ProjectSummariesJob.ProjectSummary>(inflater, viewGroup, R.layout.view_holder_order_summary) {
        var title: TextView? = null
        var info: TextView? = null

        override fun fillView(model: ProjectSummariesJob.ProjectSummary?) {
            super.fillView(model)

            if (title == null) {
                title = itemView.findViewById(R.id.summary_title)
                info = itemView.findViewById(R.id.summary_info)
            }

            if (title != null) {
                title!!.text = model?.title
            }

            if (info != null) {
                // The info text is formatted from the completed count and the product count.
                info!!.text = itemView.context?.getString(R.string.order_in_store_number_format_text, model?.completedCount, model?.productCount)
            }
        }
    }

    inner class ProjectSummaryAdapter(context: Context) : BaseAdapter<ProjectSummariesJob.ProjectSummary>(context) {
        /**
         * Setting null stores the value without notifying, so rows already shown stay on screen
         * until the next refresh.
         */
        var projectSummary: ProjectSummariesJob.ProjectSummary? = null
            set(value) {
                field = value

                if (value != null) {
                    this.notifyDataSetChanged()
                }
            }

        override fun getItemViewType(position: Int): Int {
            return ViewType.Summary.ordinal
        }

        /**
         * This adds one row once a summary is set. For example, a base count of 0 with a summary
         * gives 1.
         */
        override fun getItemCount(): Int {
            return super.getItemCount() + if (projectSummary == null) 0 else 1
        }

        /**
         * A SummaryViewHolder is created whatever view type is requested.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(viewGroup.context)

            return SummaryViewHolder(inflater, viewGroup)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            // Only position 0 is filled, and only while a summary is set. Other positions are left
            // unbound.
            if (position == 0 && projectSummary != null) {
                (viewHolder as SummaryViewHolder).fillView(projectSummary)
            }
        }
    }
}
