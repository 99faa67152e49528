/*
 * Pulls every list row after the first upward by 22dp, converted to pixels, so consecutive rows
 * overlap.
 */
package com.evvotor.quickshop.project.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class OverlapItemDecoration extends RecyclerView.ItemDecoration {
    private static final int VERTICAL_OVERLAP_IN_DP = 22;
    private final Context context;

    public OverlapItemDecoration(Context context) {
        this.context = context;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Position 0 keeps its place; views with no adapter position, which
        // getChildAdapterPosition reports as -1, also get no offset.
        if (parent.getChildAdapterPosition(view) > 0) {
            // A negative top offset makes the row start above the previous row's bottom edge.
            outRect.set(0, -dpToPx(VERTICAL_OVERLAP_IN_DP), 0, 0);
        }
    }

    private int dpToPx(int dp) {
        Resources r = context.getResources();
        // Scales by the logical density, dpi bucket over 160. For example, 320 gives 22 × 2 = 44px.
        return Math.round(dp * ((float) r.getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }
}
