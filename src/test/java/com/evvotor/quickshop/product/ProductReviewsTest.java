/*
 * Tests the reviews screen that opens from the product detail's review count. It checks how a
 * single review lays out its ratings, recommendation, date and author, and how scrolling to the
 * end fetches the next page. As in the Q&A test, a subscriber on the event bus records the offset
 * of each GetProductReviewsJob.Success, so the number of page requests can be checked. The paging
 * test stops StubServer so one fetch fails, restarts it, and checks that the retried page arrives
 * only once even when scroll events repeat.
 */
package com.evvotor.quickshop.product;

import static com.evvotor.quickshop.product.ProductScreens.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.evvotor.quickshop.R;
import com.evvotor.quickshop.Screens;
import com.evvotor.quickshop.StubServerTest;
import com.evvotor.quickshop.app.EvvotorApplication;
import com.evvotor.quickshop.product.detail.ProductSubDetailsActivity;
import com.evvotor.quickshop.product.detail.job.GetProductReviewsJob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProductReviewsTest extends StubServerTest {

    @Test
    public void reviewsOpenFromTheDetailWithRatingsRecommendationDateAndAuthor() {
        ProductSubDetailsActivity reviews = ProductScreens.sub("10001", R.id.product_detail_num_of_reviews);
        ViewGroup list = ProductScreens.list(reviews);
        // At least the summary row plus the three reviews.
        Screens.waitFor(() -> list.getChildCount() >= 4);

        assertEquals("Reviews (3)", reviews.getTitle().toString());
        // The summary row at index 0 comes before the reviews, which start at index 1.
        assertEquals("3 reviews. 67% of 3 reviewers recommend this product.", text(list.getChildAt(0), R.id.textView));
        View trade = list.getChildAt(1);
        assertEquals("Trade", text(trade, R.id.product_detail_review_reviewer));
        assertEquals(4f, ((RatingBar) trade.findViewById(R.id.product_detail_review_features)).getRating(), 0f);
        assertEquals("02 Mar 2024", text(trade, R.id.product_detail_review_date));
        assertEquals("By DaveP", text(trade, R.id.product_detail_review_by));
        View diy = list.getChildAt(2);
        assertEquals("DIY", text(diy, R.id.product_detail_review_reviewer));
        assertEquals(3f, ((RatingBar) diy.findViewById(R.id.product_detail_review_overall)).getRating(), 0f);
        // This review shows its performance rating while the features label is gone, whereas the
        // trade review above has a features rating.
        assertEquals(View.VISIBLE, diy.findViewById(R.id.product_detail_review_performance).getVisibility());
        assertEquals(View.GONE, diy.findViewById(R.id.product_detail_review_label_features).getVisibility());
        assertEquals("Would recommend: No", text(diy, R.id.product_detail_review_would_recommend));
        assertEquals("Works well on high pressure but hums at full flow.", text(diy, R.id.product_detail_review_text));
    }

    /** Hears the review pages the screens get. */
    public static class Pages {
        /**
         * Synchronized for the same reason as in the Q&A test: events may be delivered on the
         * job's thread.
         */
        final List<Integer> offsets = Collections.synchronizedList(new ArrayList<>());

        @Subscribe
        public void on(GetProductReviewsJob.Success page) {
            offsets.add(page.getOffset());
        }
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageOnce() throws Exception {
        Pages pages = new Pages();
        ((EvvotorApplication) RuntimeEnvironment.getApplication()).getEventBus().register(pages);
        ProductSubDetailsActivity reviews = ProductScreens.sub("10004", R.id.product_detail_num_of_reviews);
        ViewGroup list = ProductScreens.list(reviews);
        // 22 reviews make a first page of 20, which with the summary row gives 21 children.
        Screens.waitFor(() -> list.getChildCount() == 21);
        assertEquals("22 reviews. 68% of 22 reviewers recommend this product.", text(list.getChildAt(0), R.id.textView));

        // the page fails to come, then comes on the next scroll; a scroll while it is on its way asks for nothing
        StubServer.stop();
        // With the server stopped, the next-page request fails and the screen reports this in a
        // toast.
        ProductScreens.scrollToEnd(reviews);
        Screens.waitFor(() -> "Failed to load review".equals(ShadowToast.getTextOfLatestToast()));
        StubServerTest.startServer();
        // After the restart, a new scroll asks for the same page again.
        ProductScreens.scrollToEnd(reviews);
        // A second scroll notice while that page is still on its way must not start another
        // request.
        ReflectionHelpers.callInstanceMethod(reviews.findViewById(R.id.scrollView).getViewTreeObserver(), "dispatchOnScrollChanged");
        // 21 + 2 = 23: the last two reviews, from offset 20.
        Screens.waitFor(() -> list.getChildCount() == 23);
        assertEquals("Cable drum 20", text(list.getChildAt(20), R.id.product_detail_review_title));
        assertEquals("Cable drum 22", text(list.getChildAt(22), R.id.product_detail_review_title));
        // Every review is already loaded, so this scroll must add nothing. settle() allows time
        // for any stray request to show up.
        ProductScreens.scrollToEnd(reviews);
        ProductScreens.settle();
        assertEquals(23, list.getChildCount());
        // the detail's count, the first page and the next one
        assertEquals("[0, 0, 20]", pages.offsets.toString());
    }
}
