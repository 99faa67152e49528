/*
 * Creates an empty project under the first free default name and posts its model. Cancellation
 * posts a failure event instead. The name comes from the projectName getter, which queries all
 * projects each time it is read.
 */
package com.evvotor.quickshop.project.job

import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.base.BaseJob
import com.evvotor.quickshop.project.ProjectModel
import com.evvotor.quickshop.project.db.ProjectItem

class CreateProjectJob : BaseJob() {

    class CreateProjectSuccess(val model: ProjectModel)
    class CreateProjectFailure

    override fun onRun() {
        val projectItemDao = app.database.projectItemDao
        val projectItem = ProjectItem(projectName)
        projectItemDao.create(projectItem)

        val projectModel = ProjectModel(projectItem, ArrayList())

        app.eventBus.post(CreateProjectSuccess(projectModel))
    }

    private val projectName: String
        get() {
            // Get the next default Project name
            val projectDao = app.database.projectItemDao
            val projectItems = projectDao.queryForAll()
            var projectOrdinal = 1
            var foundUnusedName = false
            // Each pass bumps the ordinal on every name that matches the current one, and the loop
            // stops after a pass with no match. Example: with names for ordinals 2 then 1, pass
            // one ends at 2, pass two at 3, and pass three finds no match, so 3 is used. With no
            // projects the loop is skipped and the result is 1.
            while (!foundUnusedName && projectItems.size > 0) {
                // Check if a project name already exists with current name
                var i = 0
                var containsName = false
                for (projectItem in projectItems) {
                    if (projectItem.name == app.getString(R.string.project_temp_name, projectOrdinal)) {
                        projectOrdinal++
                        containsName = true
                    } else if (i == projectItems.size - 1 && !containsName) {
                        foundUnusedName = true
                    }
                    i++
                }
            }

            return app.getString(R.string.project_temp_name, projectOrdinal)
        }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        app.eventBus.post(CreateProjectFailure())
    }
}
