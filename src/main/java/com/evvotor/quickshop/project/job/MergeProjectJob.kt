/*
 * Combines several projects into a new one named projectName. Each source product is copied into
 * the new project, unless an equal product was already copied, in which case its quantity is added
 * to that copy. Source products and projects are deleted, and a success event carries the source
 * models and the new model.
 */
package com.evvotor.quickshop.project.job

import com.evvotor.quickshop.app.base.BaseJob
import com.evvotor.quickshop.product.db.ProductItem
import com.evvotor.quickshop.project.ProjectModel
import com.evvotor.quickshop.project.db.ProjectItem
import com.evvotor.quickshop.project.db.ProjectItemDao

class MergeProjectJob(
        private val mergedModels: MutableList<ProjectModel>,
        private val projectName: String) : BaseJob() {

    override fun onRun() {
        val projectItemDao = app.database.projectItemDao
        val productItemDao = app.database.productItemDao
        val newProject = ProjectItem(projectName)
        // Must run before the loop because each copy is built from newProject.id.
        projectItemDao.create(newProject)

        val products: MutableList<ProductItem> = mutableListOf()
        mergedModels.forEach { model ->
            productItemDao.queryForListId(model.id).forEach { product ->
                if (products.contains(product)) {
                    val existProduct = products[products.indexOf(product)]
                    // For example, equal products with quantities 2 and 3 leave one copy holding
                    // 5.
                    existProduct.quantity += product.quantity
                    productItemDao.update(existProduct)
                } else {
                    val mergeProduct = ProductItem(newProject.id, product)
                    productItemDao.create(mergeProduct)
                    products.add(mergeProduct)
                }
                // Every source product is deleted, whether it was copied or folded into an
                // existing copy.
                productItemDao.delete(product)
            }

            //After mapping old products to a new project, we delete old data
            val projectDeleteBuilder = projectItemDao.deleteBuilder()
            // Removes the source project row by id once all of its products have been moved.
            projectDeleteBuilder.where().eq(ProjectItemDao.FIELD_ID, model.id)
            projectDeleteBuilder.delete()
        }

        //Once all deletion and creation is done post a success event
        app.eventBus.post(MergeProjectSuccess(mergedModels, ProjectModel(newProject, products)))
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        app.eventBus.post(MergeProjectFailure())
    }

    class MergeProjectSuccess(
            val mergedModels: MutableList<ProjectModel>,
            val newModel: ProjectModel)

    class MergeProjectFailure()
}
