/*
 * Renames a project and saves it with a fresh modified time, then posts a success event; a
 * cancelled run posts a failure event instead.
 */
package com.evvotor.quickshop.project.job

import android.text.TextUtils
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.base.BaseJob
import com.evvotor.quickshop.project.ProjectModel

class UpdateProjectJob(
    private val projectModel: ProjectModel,
    private val projectName: String?
) : BaseJob() {
    override fun onRun() {
        val databaseHelper = app.database
        val projectDao = databaseHelper.projectItemDao
        val project = projectModel.projectItem
        // Null or empty input never clears the name: the project gets a new numbered temporary
        // name, and the app counter advances.
        if (TextUtils.isEmpty(projectName)) {
            project.name =
                app.getString(R.string.project_temp_name, app.getAndIncrementTemporaryProjectCount())
        } else {
            project.name = projectName
        }
        project.updateModifiedTimeStamp()
        projectDao.update(project)
        app.eventBus.post(UpdateProjectSuccess())
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        app.eventBus.post(UpdateProjectFailure())
    }

    class UpdateProjectSuccess()
    class UpdateProjectFailure()
}
