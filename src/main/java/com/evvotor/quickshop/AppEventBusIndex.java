/*
 * Maps each subscriber class to a precomputed list of its handler methods, so EventBus can find
 * handlers without scanning every method by reflection. A static initialiser builds one
 * SimpleSubscriberInfo per class, with one SubscriberMethodInfo per handler giving the method
 * name, event type, delivery thread and, for some, priority and stickiness. Each entry goes into
 * the shared map through putIndex. getSubscriberInfo is the single read path EventBus uses when a
 * class registers. The map is only written during class initialisation, so every lookup afterwards
 * only reads it.
 */
package com.evvotor.quickshop;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/** Index of subscriber classes and their event handler methods, used by EventBus instead of reflection. */
public class AppEventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by the exact subscriber class. A subclass is not found under its own key; it reaches
     * its parent's entry only through EventBus's superclass walk, which the true flag on every
     * entry turns on.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        // A HashMap keeps one value per key, so registering the same class twice would silently
        // keep only the later entry. Each class below appears once.
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // The two trailing arguments, priority 0 and sticky true, make onGetPredictionItems
        // sticky. If a GetPredictionItemsSuccess was posted with postSticky before this view
        // registers, the latest such event is delivered as soon as registration happens. Methods
        // are looked up by name plus parameter type, so renaming a handler or changing its event
        // type means editing this entry too.
        putIndex(new SimpleSubscriberInfo(com.evvotor.quickshop.project.AddProductView.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onCreateProductSuccess", com.evvotor.quickshop.project.job.CreateProductJob.CreateProductSuccess.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onCreateProductFailure", com.evvotor.quickshop.project.job.CreateProductJob.CreateProductFailure.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onGetPredictionItems", com.evvotor.quickshop.project.job.GetPredictionItemsJob.GetPredictionItemsSuccess.class, ThreadMode.MAIN, 0, true),
        }));

        // Both handlers share the name onEventMainThread and are told apart only by their
        // parameter type. Each pair is one overload on the subscriber class.
        putIndex(new SimpleSubscriberInfo(com.evvotor.quickshop.introduction.IntroductionActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", com.evvotor.quickshop.offline.OfflineConfigResponse.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", com.evvotor.quickshop.app.JobErrorEvent.class, ThreadMode.MAIN),
        }));

        // Every entry but EvvotorApplication's uses ThreadMode.MAIN, so handlers run on the Android
        // main thread. They may touch views but must not block.
        putIndex(new SimpleSubscriberInfo(com.evvotor.quickshop.project.ProjectListFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onGetProjectsSuccess", com.evvotor.quickshop.project.job.GetProjectListJob.GetProjectListSuccess.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onGetProjectsFailure", com.evvotor.quickshop.project.job.GetProjectListJob.GetProjectListFailure.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onCreateProjectSuccess", com.evvotor.quickshop.project.job.CreateProjectJob.CreateProjectSuccess.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onCreateProjectFailure", com.evvotor.quickshop.project.job.CreateProjectJob.CreateProjectFailure.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMergeProjectSuccess", com.evvotor.quickshop.project.job.MergeProjectJob.MergeProjectSuccess.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMergeProjectFailure", com.evvotor.quickshop.project.job.MergeProjectJob.MergeProjectFailure.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onCopyProjectSuccess", com.evvotor.quickshop.project.job.CopyProjectJob.CopyProjectSuccess.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onCopyProjectFailure", com.evvotor.quickshop.project.job.CopyProjectJob.CopyProjectFailure.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDeleteProjectSuccess", com.evvotor.quickshop.project.job.DeleteProjectJob.DeleteProjectSuccess.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDeleteProjectFailure", com.evvotor.quickshop.project.job.DeleteProjectJob.DeleteProjectFailure.class, ThreadMode.MAIN),
        }));

        // This fragment and EvvotorCardFragment both list DownloadCataloguesJob.DownloadComplete
        // and LoadCatalogueListJob.Success. A single post therefore reaches both when both are
        // registered. The four DownloadCatalogueJob events cover a single download's start,
        // progress, completion and error.
        putIndex(new SimpleSubscriberInfo(com.evvotor.quickshop.catalogue.list.CatalogueListFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onCatalogueListJobSuccess", com.evvotor.quickshop.catalogue.list.job.LoadCatalogueListJob.Success.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onCatalogueListJobFailed", com.evvotor.quickshop.catalogue.list.job.LoadCatalogueListJob.Failure.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDownloadCataloguesComplete", com.evvotor.quickshop.catalogue.list.job.DownloadCataloguesJob.DownloadComplete.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDownloadCatalogueStarted", com.evvotor.quickshop.catalogue.list.job.DownloadCatalogueJob.CatalogueDownloadStarted.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDownloadCatalogueComplete", com.evvotor.quickshop.catalogue.list.job.DownloadCatalogueJob.CatalogueDownloadComplete.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDownloadCatalogueProgress", com.evvotor.quickshop.catalogue.list.job.DownloadCatalogueJob.CatalogueDownloadProgress.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDownloadCatalogueError", com.evvotor.quickshop.catalogue.list.job.DownloadCatalogueJob.CatalogueDownloadError.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onCatalogueDeleted", com.evvotor.quickshop.catalogue.list.job.DeleteCataloguesJob.CatalogueDeleted.class, ThreadMode.MAIN),
        }));

        // onNearestStoreByTimeFound is sticky, so this view gets the most recent
        // NearestStoreByTime even if it was posted before registration. The failure handler is not
        // sticky and only sees failures posted while the view is registered.
        putIndex(new SimpleSubscriberInfo(com.evvotor.quickshop.project.view.SelectedStoreView.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onNearestStoreByTimeFailed", com.evvotor.quickshop.home.jobs.NearestStoreByTimeJob.NearestStoreByTimeFailure.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onNearestStoreByTimeFound", com.evvotor.quickshop.home.jobs.NearestStoreByTimeJob.NearestStoreByTime.class, ThreadMode.MAIN, 0, true),
        }));

        // Two independent request pairs, QR code and project summaries, each with a success and a
        // failure event.
        putIndex(new SimpleSubscriberInfo(com.evvotor.quickshop.order.OrderInStoreFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onQrCodeSuccess", com.evvotor.quickshop.order.job.OrderQrCodeJob.OrderQrCodeJobSuccess.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onQrCodeFailure", com.evvotor.quickshop.order.job.OrderQrCodeJob.OrderQrCodeJobFailure.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSummarySuccess", com.evvotor.quickshop.order.job.ProjectSummariesJob.ProjectSummariesSuccess.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSummaryFailure", com.evvotor.quickshop.order.job.ProjectSummariesJob.ProjectSummariesFailure.class, ThreadMode.MAIN),
        }));

        // Both handlers are overloads of onCatalogueLoaded. One takes the Catalogue model itself
        // as the event, so any post of a Catalogue instance on the bus is delivered here, not only
        // posts from LoadCatalogueTask.
        putIndex(new SimpleSubscriberInfo(com.evvotor.quickshop.catalogue.pdf.CatalogueFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onCatalogueLoaded", com.evvotor.quickshop.catalogue.db.Catalogue.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onCatalogueLoaded", com.evvotor.quickshop.catalogue.pdf.LoadCatalogueTask.Failed.class, ThreadMode.MAIN),
        }));

        // Success and failure of the catalogue search arrive through two onEventMainThread
        // overloads chosen by event type.
        putIndex(new SimpleSubscriberInfo(com.evvotor.quickshop.catalogue.pdf.CatalogueSearchActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", com.evvotor.quickshop.catalogue.pdf.jobs.SearchCatalogueJob.SearchCatalogueSuccess.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", com.evvotor.quickshop.catalogue.pdf.jobs.SearchCatalogueJob.SearchCatalogueFailure.class, ThreadMode.MAIN),
        }));

        // Besides the catalogue events shared with CatalogueListFragment, this fragment alone
        // listens for GetBasketJob.WebBasket.
        putIndex(new SimpleSubscriberInfo(com.evvotor.quickshop.home.EvvotorCardFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onDownloadCataloguesComplete", com.evvotor.quickshop.catalogue.list.job.DownloadCataloguesJob.DownloadComplete.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onCatalogueListJobSuccess", com.evvotor.quickshop.catalogue.list.job.LoadCatalogueListJob.Success.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onWebBasket", com.evvotor.quickshop.home.jobs.GetBasketJob.WebBasket.class, ThreadMode.MAIN),
        }));

        // NoSubscriberEvent is posted by EventBus itself when an event finds no handler, if the
        // bus is configured to send it, so this handler observes unhandled posts. Because the
        // superclass flag is set, a subclass that registers also inherits these two handlers
        // through the superclass walk.
        putIndex(new SimpleSubscriberInfo(com.evvotor.quickshop.app.EventBusFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onJobFail", com.evvotor.quickshop.app.base.BaseJob.JobFailed.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onNoSubscriberEvent", org.greenrobot.eventbus.NoSubscriberEvent.class, ThreadMode.MAIN),
        }));

        // Listens for the same OfflineConfigResponse as IntroductionActivity, so while both are
        // registered both receive it.
        putIndex(new SimpleSubscriberInfo(com.evvotor.quickshop.home.HomeActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", com.evvotor.quickshop.offline.OfflineConfigResponse.class, ThreadMode.MAIN),
        }));

        // onGetPredictionItems is sticky here as in AddProductView, so both views replay the
        // latest prediction result on registration. The two onCataloguePage overloads split page
        // success from failure by parameter type.
        putIndex(new SimpleSubscriberInfo(com.evvotor.quickshop.project.EditableProductView.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onStockCheckSuccess", com.evvotor.quickshop.project.job.CheckProductStockJob.CheckProductStockSuccess.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onGetPredictionItems", com.evvotor.quickshop.project.job.GetPredictionItemsJob.GetPredictionItemsSuccess.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onCataloguePage", com.evvotor.quickshop.project.job.GetCataloguePageJob.CataloguePageSuccess.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onCataloguePage", com.evvotor.quickshop.project.job.GetCataloguePageJob.CataloguePageFailure.class, ThreadMode.MAIN),
        }));

        // All five handlers are onEventMainThread overloads. GetProductReviewsJob.Success,
        // GetProductQnAJob.Success and JobErrorEvent are also handled by ProductReviewFragment, so
        // one post updates both fragments when both are registered.
        putIndex(new SimpleSubscriberInfo(com.evvotor.quickshop.product.detail.ProductDetailFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", com.evvotor.quickshop.product.detail.job.ProductDetailResponse.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", com.evvotor.quickshop.product.detail.job.GetProductReviewsJob.Success.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", com.evvotor.quickshop.product.detail.job.GetProductQnAJob.Success.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", com.evvotor.quickshop.app.JobErrorEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", com.evvotor.quickshop.product.detail.job.FetchImageListJob.Success.class, ThreadMode.MAIN),
        }));

        // These entries use the two-argument constructor, which leaves the thread mode at POSTING
        // with priority 0 and no stickiness. The handlers therefore run synchronously on whatever
        // thread posts the download event, before post returns. They see the same
        // CatalogueDownloadComplete and CatalogueDownloadError events that CatalogueListFragment
        // receives on the main thread.
        putIndex(new SimpleSubscriberInfo(com.evvotor.quickshop.app.EvvotorApplication.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", com.evvotor.quickshop.catalogue.list.job.DownloadCatalogueJob.CatalogueDownloadComplete.class),
            new SubscriberMethodInfo("onEvent", com.evvotor.quickshop.catalogue.list.job.DownloadCatalogueJob.CatalogueDownloadError.class),
        }));

        // Success and failure of loading catalogue contents map to two onEventMainThread
        // overloads.
        putIndex(new SimpleSubscriberInfo(com.evvotor.quickshop.catalogue.pdf.CatalogueContentsActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", com.evvotor.quickshop.catalogue.pdf.jobs.LoadCatalogueContentsJob.Success.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", com.evvotor.quickshop.catalogue.pdf.jobs.LoadCatalogueContentsJob.Failure.class, ThreadMode.MAIN),
        }));

        // The three FindStoresJob outcomes all go to overloads of onFindStoreResults. Error, empty
        // result and found stores are distinguished only by event class. StoreModel is itself an
        // event type here, so any posted StoreModel reaches onStoreModel.
        putIndex(new SimpleSubscriberInfo(com.evvotor.quickshop.store.StoreListFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onFindStoreResults", com.evvotor.quickshop.store.locations.FindStoresJob.FindError.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onFindStoreResults", com.evvotor.quickshop.store.locations.FindStoresJob.NoResults.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onFindStoreResults", com.evvotor.quickshop.store.locations.FindStoresJob.StoresFound.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onJobEventError", com.evvotor.quickshop.app.JobErrorEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onStoreModel", com.evvotor.quickshop.store.StoreModel.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onGetStoreDetailFailed", com.evvotor.quickshop.store.jobs.GetStoreDetailJob.GetStoreDetailFailure.class, ThreadMode.MAIN),
        }));

        // Adds GetProductAnswersJob.Success and GetProductQnAJob.NoLimitSuccess to the events
        // shared with ProductDetailFragment, all through onEventMainThread overloads.
        putIndex(new SimpleSubscriberInfo(com.evvotor.quickshop.product.detail.ProductReviewFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", com.evvotor.quickshop.product.detail.job.GetProductReviewsJob.Success.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", com.evvotor.quickshop.product.detail.job.GetProductQnAJob.Success.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", com.evvotor.quickshop.product.detail.job.GetProductAnswersJob.Success.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", com.evvotor.quickshop.product.detail.job.GetProductQnAJob.NoLimitSuccess.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", com.evvotor.quickshop.app.JobErrorEvent.class, ThreadMode.MAIN),
        }));

        // onNearestStoreFound is not sticky, unlike the same event's handler in SelectedStoreView.
        // This fragment only gets a NearestStoreByTime posted while it is registered. Each product
        // and project job contributes a success and a failure handler, so a new job type needs
        // both entries added here.
        putIndex(new SimpleSubscriberInfo(com.evvotor.quickshop.project.ProjectDetailsFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onFindStoreResults", com.evvotor.quickshop.store.locations.FindStoresJob.FindError.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onFindStoreResults", com.evvotor.quickshop.store.locations.FindStoresJob.NoResults.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onFindStoreResults", com.evvotor.quickshop.store.locations.FindStoresJob.StoresFound.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onNearestStoreFound", com.evvotor.quickshop.home.jobs.NearestStoreByTimeJob.NearestStoreByTime.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onCheckProductSuccess", com.evvotor.quickshop.project.job.CheckProductStockJob.CheckStockSuccess.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onGetProjectsSuccess", com.evvotor.quickshop.project.job.GetProjectJob.GetProjectSuccess.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onGetProjectsFailure", com.evvotor.quickshop.project.job.GetProjectJob.GetProjectFailure.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onCreateProductSuccess", com.evvotor.quickshop.project.job.CreateProductJob.CreateProductSuccess.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onCreateProductFailure", com.evvotor.quickshop.project.job.CreateProductJob.CreateProductFailure.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUpdateProductSuccess", com.evvotor.quickshop.project.job.UpdateProductJob.UpdateProductSuccess.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUpdateProductFailure", com.evvotor.quickshop.project.job.UpdateProductJob.UpdateProductFailure.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMergeProductSuccess", com.evvotor.quickshop.project.job.MergeProductJob.MergeProductSuccess.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMergeProductFailure", com.evvotor.quickshop.project.job.MergeProductJob.MergeProductFailure.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUpdateProjectSuccess", com.evvotor.quickshop.project.job.UpdateProjectJob.UpdateProjectSuccess.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUpdateProjectFailure", com.evvotor.quickshop.project.job.UpdateProjectJob.UpdateProjectFailure.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDeleteProductSuccess", com.evvotor.quickshop.project.job.DeleteProductJob.DeleteProductSuccess.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDeleteProductFailure", com.evvotor.quickshop.project.job.DeleteProductJob.DeleteProductFailure.class, ThreadMode.MAIN),
        }));
    }

    /**
     * Derives the key from the info itself, so the class passed to SimpleSubscriberInfo is always
     * the key it is stored under.
     */
    private static void putIndex(SubscriberInfo info) {
        // A later put for the same class replaces the earlier value instead of merging handler
        // lists.
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    /**
     * EventBus calls this once per class in a subscriber's hierarchy during registration. It
     * starts with the registering class and, because of the true superclass flag, repeats for each
     * parent.
     */
    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // Lookup is by exact class identity; an unlisted subclass or interface gets no match here.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        // A non-null result gives EventBus the full handler list for that class. It still resolves
        // each named method on the class, and an entry naming a method that does not exist fails
        // at registration.
        if (info != null) {
            return info;
        } else {
            // Null tells EventBus this index knows nothing about the class. EventBus then asks any
            // other index it was given or falls back to finding annotated methods by reflection
            // for that class.
            return null;
        }
    }
}
