/*
 * Looks up one project by id and, when it exists, posts it with the products whose list id matches
 * that project. A missing project or a cancelled run both post the same failure event.
 */
package com.evvotor.quickshop.project.job

import com.evvotor.quickshop.app.base.BaseJob
import com.evvotor.quickshop.project.ProjectModel
import com.evvotor.quickshop.project.db.ProjectItem

class GetProjectJob(private val projectId: Int) : BaseJob() {

    override fun onRun() {
        // A null result sends control to the failure branch, so callers get an event in either
        // case.
        val projectItem: ProjectItem? = app.database.projectItemDao.queryForId(projectId)

        if (projectItem != null) {
            val eventBus = app.eventBus
            val productItemDao = app.database.productItemDao
            eventBus.post(GetProjectSuccess(ProjectModel(projectItem, productItemDao.queryForListId(projectItem.id))))
        } else {
            app.eventBus.post(GetProjectFailure())
        }
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        app.eventBus.post(GetProjectFailure())
    }

    class GetProjectSuccess(val projectModel: ProjectModel)

    class GetProjectFailure
}
