/*
 * A RecyclerView scroll listener that posts a page request on an EventBus once the last item comes
 * into view. After a request is posted, isRefreshing blocks any further post until the caller
 * reports back through notifyLoadNextPage or notifiyNoMorePages. The page number starts at 0 and
 * advances only in notifyLoadNextPage, so a request is repeated for the same page until that call.
 */
package com.evvotor.quickshop.app.view;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import org.greenrobot.eventbus.EventBus;

public class EndlessScrollListener extends RecyclerView.OnScrollListener{
    //variable to check if the data is loading
    private boolean isRefreshing;
    private boolean isLoading = false;

    private boolean hasMorePages = true;

    //pageNumber
    private int pageNumber = 0;

    //bus on which page load requests are posted
    private final EventBus eventBus;

    public EndlessScrollListener(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int firstVisibleItemPosition;
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // The number of laid-out child views, not the number of adapter items.
        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();

        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] firstVisibleItemPositions =
                    ((StaggeredGridLayoutManager) layoutManager)
                            .findFirstVisibleItemPositions(null);
            // For staggered grids, only the first span's first visible position is used; 0 if none
            // is reported.
            firstVisibleItemPosition = (firstVisibleItemPositions != null && firstVisibleItemPositions.length > 0) ? firstVisibleItemPositions[0] : 0;
        } else if(layoutManager instanceof LinearLayoutManager) {
            firstVisibleItemPosition =
                    ((LinearLayoutManager) layoutManager)
                            .findFirstVisibleItemPosition();
        } else {
            // Any other layout manager is unsupported, and the first scroll throws.
            throw new RuntimeException("Unknown Layout Manager");
        }

        // Example: 10 items, first visible 6 and 4 visible gives 6 + 4 >= 10, so page pageNumber
        // is requested. isLoading resets to false once the condition fails, but only isRefreshing
        // guards the post.
        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && !isLoading && hasMorePages) {
            isLoading = true;
            if(!isRefreshing) {
                isRefreshing = true;
                eventBus.post(new PageLoadRequired(pageNumber));
            }
        } else {
            isLoading = false;
        }
    }

    /**
     * Stops all further requests until notifyLoadNextPage sets hasMorePages true again.
     */
    public void notifiyNoMorePages() {
        isRefreshing = false;
        hasMorePages = false;
    }

    public void notifyLoadNextPage() {
        isRefreshing = false;
        hasMorePages = true;
        // Advances so that the next request asks for the following page.
        pageNumber++;
    }

    public static class PageLoadRequired {

        private final int pageNumber;

        private PageLoadRequired(int pageNumber) {
            this.pageNumber = pageNumber;
        }

        public int getPageNumber() {
            return pageNumber;
        }
    }
}
