package com.evvotor.quickshop.product;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvotor.quickshop.R;
import com.evvotor.quickshop.Screens;
import com.evvotor.quickshop.product.detail.ProductDetailActivity;
import com.evvotor.quickshop.product.detail.ProductSubDetailsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Opens the product screens as their callers do and lets them settle. */
final class ProductScreens {
    private ProductScreens() {
    }

    static ActivityController<ProductDetailActivity> detail(String productId, boolean fromCatalogue) {
        return Robolectric.buildActivity(ProductDetailActivity.class, ProductDetailActivity.createIntent(
                RuntimeEnvironment.getApplication(), productId, 0, fromCatalogue)).setup();
    }

    /** Opens the detail, taps its review or Q&A count once it shows, and starts what it asks for. */
    static ProductSubDetailsActivity sub(String productId, int countId) {
        ActivityController<ProductDetailActivity> detail = detail(productId, true);
        TextView count = detail.get().findViewById(countId);
        Screens.waitFor(() -> count.getVisibility() == View.VISIBLE && count.hasOnClickListeners());
        count.performClick();
        detail.pause().stop();
        return Screens.launch(ProductSubDetailsActivity.class, shadowOf(detail.get()).getNextStartedActivity());
    }

    static ViewGroup list(Activity sub) {
        return sub.findViewById(R.id.product_section_layout_holder);
    }

    /** Scrolls to the end; the frame that would follow tells the tree's scroll listeners. */
    static void scrollToEnd(Activity sub) {
        ScrollView scroll = sub.findViewById(R.id.scrollView);
        Screens.waitFor(() -> true);
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom() - scroll.getHeight());
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    /** Runs the looper a while, for answers that should not come. */
    static void settle() {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            Screens.waitFor(() -> true);
        }
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
