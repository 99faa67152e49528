/*
 * Deletes a list of projects and their products as a background job, then posts
 * DeleteProjectSuccess with the same list on the event bus; onCancel posts DeleteProjectFailure.
 * An empty list deletes nothing and still posts success.
 */
package com.evvotor.quickshop.project.job;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.evvotor.quickshop.app.base.BaseJob;
import com.evvotor.quickshop.product.db.ProductItem;
import com.evvotor.quickshop.product.db.ProductItemDao;
import com.evvotor.quickshop.project.ProjectModel;
import com.evvotor.quickshop.project.db.ProjectItem;
import com.evvotor.quickshop.project.db.ProjectItemDao;

import java.util.List;

public class DeleteProjectJob extends BaseJob {

    private final List<ProjectModel> projectModels;

    public DeleteProjectJob(List<ProjectModel> projectModels) {
        this.projectModels = projectModels;
    }

    @Override
    public void onRun() throws Throwable {
        BaseDaoImpl<ProjectItem, Integer> projectItemDao = app.getDatabase().getProjectItemDao();
        ProductItemDao productItemDao = app.getDatabase().getProductItemDao();
        for (ProjectModel model : projectModels) {
            // Project rows are deleted one at a time by id, each with its own delete builder.
            DeleteBuilder<ProjectItem, Integer> deleteBuilder = projectItemDao.deleteBuilder();
            deleteBuilder.where().eq(ProjectItemDao.FIELD_ID, model.getId());
            deleteBuilder.delete();

            // The project's products are found by its id and removed in one batch call.
            List<ProductItem> productItems = productItemDao.queryForListId(model.getId());
            productItemDao.delete(productItems);
        }

        app.getEventBus().post(new DeleteProjectSuccess(projectModels));
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        app.getEventBus().post(new DeleteProjectFailure());
    }

    public static class DeleteProjectFailure {
    }

    public static class DeleteProjectSuccess {

        private final List<ProjectModel> projectModels;

        /**
         * Keeps the caller's list as given, so listeners see the same models the job deleted.
         */
        public DeleteProjectSuccess(List<ProjectModel> projectModels) {
            this.projectModels = projectModels;
        }

        public List<ProjectModel> getProjectModels() {
            return projectModels;
        }
    }

}
