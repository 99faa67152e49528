/*
 * Duplicates a project under a new name. A new project row is created and each source product row
 * is copied into it. Success is then posted, or failure if the job is cancelled.
 */
package com.evvotor.quickshop.project.job

import com.evvotor.quickshop.app.base.BaseJob
import com.evvotor.quickshop.product.db.ProductItem
import com.evvotor.quickshop.project.ProjectModel
import com.evvotor.quickshop.project.db.ProjectItem

class CopyProjectJob(
    private val copiedModel: ProjectModel, private val projectName: String
) : BaseJob() {

    class CopyProjectSuccess(val newModel: ProjectModel, val copiedModel: ProjectModel)
    class CopyProjectFailure

    override fun onRun() {
        val projectItemDao = app.database.projectItemDao
        val projectItem = ProjectItem(projectName)
        projectItemDao.create(projectItem)

        val productItemDao = app.database.productItemDao
        for (productItem in productItemDao.queryForListId(copiedModel.id)) {
            productItemDao.create(ProductItem(projectItem.id, productItem))
        }

        // The product list is read back from the database by the new id, so the model holds the
        // copies as stored rather than the source rows.
        val newProjectModel = ProjectModel(
            projectItem,
            productItemDao.queryForListId(projectItem.id),
            projectName
        )

        app.eventBus.post(CopyProjectSuccess(newProjectModel, copiedModel))
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        app.eventBus.post(CopyProjectFailure())
    }
}
