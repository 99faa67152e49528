/*
 * Loads every stored product item in the DAO's date-sorted order, turns each into a prediction
 * item and posts the list as a sticky event. A cancelled run posts a failure event instead.
 */
package com.evvotor.quickshop.project.job

import com.evvotor.quickshop.app.base.BaseJob
import com.evvotor.quickshop.product.PredictionItem
import com.evvotor.quickshop.product.predictionItem

class GetPredictionItemsJob() : BaseJob() {

    override fun onRun() {
        val predictionItems: MutableList<PredictionItem> = mutableListOf()
        app.database.productItemDao.queryForAllSortByDate().forEach {
            predictionItems.add(it.predictionItem)
        }
        // A sticky post lets a subscriber that registers after the job has run still receive the
        // latest list.
        app.eventBus.postSticky(GetPredictionItemsSuccess(predictionItems))
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        app.eventBus.post(GetPredictionItemsFailure())
    }

    data class GetPredictionItemsSuccess(val predictionProducts: MutableList<PredictionItem>)

    class GetPredictionItemsFailure()
}
