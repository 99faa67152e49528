/*
 * Counts a project's products and how many are complete, pairs those counts with the project's
 * name, and posts the result on the app event bus; if the job is cancelled, it posts a failure
 * event instead.
 */
package com.evvotor.quickshop.order.job

import com.evvotor.quickshop.app.base.BaseJob
import com.evvotor.quickshop.product.db.ProductItem

class ProjectSummariesJob(
    private val projectId: Int,
    private val messageIds: List<String>
) : BaseJob() {
    data class ProjectSummary(
        val title: String,
        val productCount: Int,
        val completedCount: Int
    )
    class ProjectSummariesFailure()
    class ProjectSummariesSuccess(val summary: ProjectSummary?)


    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        app.eventBus.post(ProjectSummariesFailure())
    }

    override fun onRun() {
        val projectTitle: String? = app.database.projectItemDao.queryForId(projectId)?.name

        val projectData: List<ProductItem> = app.database
            .productItemDao
            .queryForListId(projectId)

        // If the project has no row or no name, this still posts a success event, but its summary
        // is null, so listeners must handle null.
        val projectSummary = if (projectTitle != null)
            ProjectSummary(
                title = projectTitle,
                productCount = projectData.size,
                completedCount = projectData.filter { it.isProductComplete }.size
            ) else null

        app.eventBus.post(ProjectSummariesSuccess(projectSummary))
    }
}
