/*
 * Routes link taps from PDFView. A tap with a non-empty URI is posted to the fragment's LiveData;
 * otherwise the destination page index, if any, makes the same viewer jump there.
 */
package com.evvotor.quickshop.catalogue.pdf

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.link.LinkHandler
import com.github.barteksc.pdfviewer.model.LinkTapEvent

class DefaultLinkHandler constructor(private val onAnnotationsClickedLiveData: MutableLiveData<String>,
									 val pdfView: PDFView)
	: LinkHandler {

	override fun handleLinkEvent(event: LinkTapEvent) {
		val uri = event.link.uri
		val page = event.link.destPageIdx
		Log.w(TAG, "Uri: $uri | page $page")

		if (uri == null || uri.isEmpty()) {
			page?.let { handlePage(it) }
		} else {
			handleUri(uri)
		}
	}

	private fun handleUri(uri: String) {
		// postValue hands the value to the main thread, so a second tap that comes before delivery
		// replaces the first.
		onAnnotationsClickedLiveData.postValue(uri)
	}

	fun handlePage(page: Int) {
		pdfView.jumpTo(page)
	}

	companion object {
		const val TAG = "DefaultLinkHandler"
	}
}
