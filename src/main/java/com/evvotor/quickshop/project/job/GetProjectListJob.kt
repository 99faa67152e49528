/*
 * Builds a model for each stored project, pairing it with its products. It sorts the models in
 * reverse of their natural order, posts them, and then sends list statistics to analytics. A
 * cancelled run posts a failure event.
 */
package com.evvotor.quickshop.project.job

import com.evvotor.quickshop.app.TealiumAnalytics
import com.evvotor.quickshop.app.base.BaseJob
import com.evvotor.quickshop.project.ProjectModel
import com.evvotor.quickshop.project.db.ProjectItem

import java.util.Collections

class GetProjectListJob() : BaseJob() {

    override fun onRun() {
        val projectModels: MutableList<ProjectModel> = mutableListOf()

        val projectItemDao = app.database.projectItemDao
        val projectItems: List<ProjectItem> = projectItemDao.queryForAll()

        val productItemDao = app.database.productItemDao
        if (!projectItems.isEmpty()) {
            projectItems.forEach {
                // Inserting at index 0 reverses the query order; after the stable sort below, this
                // only decides the order of models that compare equal.
                projectModels.add(0, ProjectModel(it, productItemDao.queryForListId(it.id)))
            }
        }

        // reverseOrder relies on ProjectModel's own compareTo, giving a descending order.
        Collections.sort(projectModels, Collections.reverseOrder())
        app.eventBus.post(GetProjectListSuccess(projectModels))

        //Send current list stats to Tealium
        TealiumAnalytics.sendListStats()
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        app.eventBus.post(GetProjectListFailure())
    }

    class GetProjectListSuccess(val projectModels: MutableList<ProjectModel>)

    class GetProjectListFailure()
}
