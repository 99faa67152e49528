/*
 * A background job that reads one catalogue row by id and posts the result on the event bus. If
 * the job is cancelled, it posts a Failed marker instead, which CatalogueFragment handles.
 */
package com.evvotor.quickshop.catalogue.pdf

import com.evvotor.quickshop.app.base.BaseJob

class LoadCatalogueTask internal constructor(private val catalogueId: Int) : BaseJob() {
	override fun onRun() {
		val catalogue = app.database.catalogueDao.queryForId(catalogueId)
		app.eventBus.post(catalogue)
	}

	override fun onCancel(cancelReason: Int, throwable: Throwable?) {
		app.eventBus.post(Failed())
	}

	class Failed
}
