/*
 * Deletes one product as a background job, then refreshes its project's modified time and posts
 * DeleteProductSuccess with the product on the app's event bus; onCancel posts
 * DeleteProductFailure instead.
 */
package com.evvotor.quickshop.project.job;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.evvotor.quickshop.app.DatabaseHelper;
import com.evvotor.quickshop.app.base.BaseJob;
import com.evvotor.quickshop.product.db.ProductItem;
import com.evvotor.quickshop.project.db.ProjectItem;

public class DeleteProductJob extends BaseJob {

    private final ProductItem product;

    public DeleteProductJob(ProductItem product) {
        this.product = product;
    }

    @Override
    public void onRun() throws Throwable {
        DatabaseHelper database = app.getDatabase();

        // The project id is read from the in-memory product, so it is still known after the row is
        // deleted.
        int projectId = product.getProjectId();
        database.getProductItemDao().deleteById(product.getId());

        // Update the project that contained the deleted product modified time stamp
        BaseDaoImpl<ProjectItem, Integer> projectItemDao = database.getProjectItemDao();
        ProjectItem projectItem = projectItemDao.queryForId(projectId);
        projectItem.updateModifiedTimeStamp();
        // The new timestamp reaches the table only through this update call.
        projectItemDao.update(projectItem);

        // Listeners receive the same product object that was passed to the constructor.
        app.getEventBus().post(new DeleteProductSuccess(product));
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        app.getEventBus().post(new DeleteProductFailure());
    }

    public static class DeleteProductFailure {
    }

    public static class DeleteProductSuccess {

        private final ProductItem product;

        DeleteProductSuccess(ProductItem product) {
            this.product = product;
        }

        public ProductItem getProduct() {
            return product;
        }
    }

}
