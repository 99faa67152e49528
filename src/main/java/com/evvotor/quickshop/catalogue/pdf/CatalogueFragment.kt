/*
 * Shows a locally stored PDF catalogue in a horizontally swiping page viewer. Once the view exists
 * it queues a LoadCatalogueTask on the Loading job queue and waits on the event bus for either the
 * Catalogue or a Failed marker. Either answer hides the loader; a Catalogue also sets up PDFView
 * and decides whether the contents button is enabled. Link taps arrive through DefaultLinkHandler:
 * page links jump in place, while URI links come back through a LiveData observed here and open
 * product details. Results from the contents, search and product detail screens either jump to a
 * page or start an add-to-project flow.
 */
package com.evvotor.quickshop.catalogue.pdf

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.github.barteksc.pdfviewer.util.Constants
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.EventBusFragment
import com.evvotor.quickshop.app.base.BaseActivity
import com.evvotor.quickshop.app.base.JobQueueName
import com.evvotor.quickshop.app.setVectorDrawableStart
import com.evvotor.quickshop.catalogue.db.Catalogue
import com.evvotor.quickshop.product.detail.ProductDetailActivity
import com.evvotor.quickshop.project.ProjectListChoiceActivity
import com.github.barteksc.pdfviewer.PDFView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.sql.SQLException

/**
 * Fragment to display the reader for a PDF catalogue
 */
class CatalogueFragment : EventBusFragment() {

	private val productUriPrefix: String by lazy { getString(R.string.evvotor_catalogue_pdf_url_prefix_product) }

	private val pageUriPrefix: String by lazy { getString(R.string.evvotor_catalogue_pdf_url_prefix_page) }

	/**
	 * DefaultLinkHandler fills this with postValue. Because it is observed in onCreate, each URI
	 * is delivered on the main thread while this fragment is at least started.
	 */
	private val onAnnotationsClickedLiveData = MutableLiveData<String>()

	private var catalogue: Catalogue? = null
	/**
	 * Looked up again on every access, so it only works between onCreateView and onDestroyView;
	 * outside that window requireView throws.
	 */
	private val pdfView: PDFView get() = requireView().findViewById(R.id.pdfView)

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.catalogue_pdf_fragment, container, false)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		onAnnotationsClickedLiveData.observe(this, Observer { url ->
			url?.let {
				// Takes the text after the last slash as the product id, so a URI ending in /12345
				// gives 12345. With no slash, lastIndexOf returns -1 and the whole URI is used.
				val productId = url.substring(url.lastIndexOf("/") + 1, url.length)
				startActivityForResult(
						ProductDetailActivity.createIntent(requireContext(), productId, catalogue!!.id, true), REQUEST_PRODUCT_DETAIL)
			}
		})
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		val activity = activity as BaseActivity
		activity.setSupportActionBar(requireView().findViewById(R.id.toolbar) as Toolbar)
		val actionBar = activity.supportActionBar
		actionBar?.setDisplayHomeAsUpEnabled(true)

		val contentsButton = requireView().findViewById<TextView>(R.id.catalogue_contents)
		contentsButton.setVectorDrawableStart(R.drawable.ic_icon_list_sml)

		val searchButton = requireView().findViewById<TextView>(R.id.catalogue_search)
		searchButton.setVectorDrawableStart(R.drawable.ic_icon_search_sml)

		// newInstance always puts this key, so the value is the activity's catalogue id, or -1
		// when the intent had none.
		val catalogueId = arguments?.getInt(CatalogueActivity.EXTRA_CATALOGUE_ID)

		// Registered before the load is queued: its answer may come before onStart registers.
		if (!getApp().eventBus.isRegistered(this)) getApp().eventBus.register(this)
		// Load our catalogue
		getApp().getJobManager(JobQueueName.Loading)
				.addJobInBackground(LoadCatalogueTask(catalogueId!!))

		contentsButton.setOnClickListener {
			startActivityForResult(CatalogueContentsActivity.intentForCatalogue(context, catalogueId),
					REQUEST_CODE_CONTENTS)
		}

		// Reuses REQUEST_CODE_CONTENTS, so onActivityResult reads a search result with
		// CatalogueContentsActivity.getPageFromData, the same way as a contents choice.
		searchButton.setOnClickListener {
			startActivityForResult(CatalogueSearchActivity.createIntentForCatalogue(context, catalogueId),
					REQUEST_CODE_CONTENTS)
		}
	}

	/**
	 * Receives the Catalogue posted by LoadCatalogueTask. A null catalogue skips the viewer setup,
	 * so only the loader and the contents button are updated.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onCatalogueLoaded(catalogue: Catalogue?) {
		this.catalogue = catalogue
		val activity = activity as BaseActivity
		val progressBar = requireView().findViewById<ProgressBar>(R.id.catalogue_pdf_reader_loader)
		progressBar.visibility = View.GONE

		catalogue?.let {
			this.catalogue = it
			val pdfFile = it.getLocalPDFFile(context)
			// A missing local file marks the row NotDownloaded and closes the activity without
			// loading the viewer. If the update throws, finish is skipped.
			if (!pdfFile.exists()) {
				val database = app.database
				it.state = Catalogue.State.NotDownloaded
				try {
					database.catalogueDao.update(it)
					activity.finish()
					return@let
				} catch (e: SQLException) {
					e.printStackTrace()
				}

			}
			// Sets library-wide Constants before loading, so every PDFView in the process shares
			// this zoom limit. The part size scales with it: 5 × 80 = 400.
			val numMax = 5
			Constants.Pinch.MAXIMUM_ZOOM = numMax.toFloat()
			Constants.PART_SIZE = (numMax * 80).toFloat()

			pdfView.maxZoom = numMax.toFloat()
			// Opens the file with page-snapping horizontal swipes and starts at the page extra
			// minus one, so a page extra of 1 opens index 0.
			pdfView.fromFile(File(pdfFile.absolutePath))
					.enableAnnotationRendering(true)
					.enableAntialiasing(true)
					.linkHandler(DefaultLinkHandler(onAnnotationsClickedLiveData, pdfView))
					.swipeHorizontal(true)
					.pageSnap(true)
					.autoSpacing(true) // add dynamic spacing to fit each page on its own on the screen
					.pageFitPolicy(FitPolicy.BOTH) // mode to fit pages in the view
					.enableDoubletap(true)
					.spacing(10) // in dp
					.defaultPage(arguments!!.getInt(CatalogueActivity.EXTRA_PAGE_ID) - 1)
					.load()
		}

		val contentsButton = requireView().findViewById<TextView>(R.id.catalogue_contents)
		// Contents stay enabled only for a loaded catalogue that has categories or sections; a
		// null catalogue gives false.
		val enabled = catalogue?.let { it.hasCategories() || it.hasSections() } ?: false
		contentsButton.isEnabled = enabled
	}

	/**
	 * This overload shares its name with the Catalogue one. EventBus picks the subscriber by the
	 * type of the posted event, so the Failed marker from onCancel lands here.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onCatalogueLoaded(failure: LoadCatalogueTask.Failed) {
		val progressBar = requireView().findViewById<ProgressBar>(R.id.catalogue_pdf_reader_loader)
		progressBar.visibility = View.GONE

		val contentsButton = requireView().findViewById<TextView>(R.id.catalogue_contents)
		contentsButton.isEnabled = false
	}

	/**
	 * Takes a 1-based page number, so page 4 jumps to index 3. No jump is made when the viewer is
	 * already on that index.
	 */
	private fun goToPage(pageNumber: Int) {
		val pageIndex = pageNumber - 1
		if (pdfView.getCurrentPage() != pageIndex)
		// Jump after a short delay
			Handler().postDelayed({ pdfView.jumpTo(pageIndex) }, 10)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_CONTENTS && data != null) {
				goToPage(CatalogueContentsActivity.getPageFromData(data))
			} else if (requestCode == REQUEST_PRODUCT_DETAIL && data != null && data.hasExtra(ProductDetailActivity.EXTRA_PRODUCT_ID)) {

				val productId = data.getStringExtra(ProductDetailActivity.EXTRA_PRODUCT_ID)
				// A non-empty product id returned from the detail screen starts the add-to-project
				// chooser. Its REQUEST_ADD_TO_PROJECT result is not handled in this method.
				if (!TextUtils.isEmpty(productId)) {
					startActivityForResult(ProjectListChoiceActivity.addToProjectIntent(activity!!, productId),
							REQUEST_ADD_TO_PROJECT)
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data)
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	companion object {
		@JvmStatic
		fun newInstance(catalogueId: Int = -1, pageId: Int = -1): CatalogueFragment {
			val fragment = CatalogueFragment()

			val bundle = Bundle()
			bundle.putInt(CatalogueActivity.EXTRA_CATALOGUE_ID, catalogueId)
			bundle.putInt(CatalogueActivity.EXTRA_PAGE_ID, pageId)
			fragment.arguments = bundle

			return fragment
		}

		val REQUEST_PRODUCT_DETAIL = 100
		val REQUEST_CODE_CONTENTS = 200
		val REQUEST_ADD_TO_PROJECT = 300
	}

}
