/*
 * Draws a horizontal divider beneath each visible RecyclerView row, inset from both sides by the
 * large_padding dimension. The constructor resolves the drawable and padding once, and onDraw
 * reuses that one drawable for every child, moving its bounds before each draw.
 */
package com.evvotor.quickshop.project.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evvotor.quickshop.R;

public class LineBreakItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private final int padding;

    public LineBreakItemDecoration(@NonNull Context context, @DrawableRes int resId) {
        divider = ContextCompat.getDrawable(context, resId);
        padding = context.getResources()
                .getDimensionPixelSize(R.dimen.large_padding);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Left and right insets are the same for all rows, so with a padding of 48 on a
        // 1080px-wide list the divider runs from 48 to 1032.
        final int left = padding;
        final int right = parent.getWidth() - padding;

        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The top sits halfway into the bottom margin below the child's bottom edge, using
            // integer halving. For example, a margin of 15 puts it 7px down.
            final int top = child.getBottom() + params.bottomMargin / 2;
            // The divider's height comes from the drawable's own intrinsic height, not from the
            // margin.
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
