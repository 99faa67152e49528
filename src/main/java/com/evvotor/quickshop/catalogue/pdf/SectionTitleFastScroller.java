/*
 * Vertical fast scroller that can also sync its section indicator to the list's current scroll
 * position on demand through updateUI. updateUI does nothing until the view has been laid out
 * once. After that it reads scroll progress from the library's calculator and moves the indicator
 * to it. When the adapter implements SectionIndexer, it turns that progress into an item position
 * and shows that position's section.
 */
package com.evvotor.quickshop.catalogue.pdf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SectionIndexer;

import androidx.recyclerview.widget.RecyclerView;

import xyz.danoz.recyclerviewfastscroller.calculation.progress.ScrollProgressCalculator;
import xyz.danoz.recyclerviewfastscroller.sectionindicator.SectionIndicator;
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * An implementation of {@link VerticalRecyclerViewFastScroller} that updates its
 * section indicator with the section at the current scroll position
 */
public class SectionTitleFastScroller extends VerticalRecyclerViewFastScroller {

    /**
     * Set by the first onLayout and never reset.
     */
    private boolean layoutComplete;

    public SectionTitleFastScroller(final Context context) {
        super(context);
    }

    public SectionTitleFastScroller(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionTitleFastScroller(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        layoutComplete = true;
    }

    public void updateUI(final RecyclerView recyclerView) {
        if (layoutComplete) {
            // Stays 0 without a calculator, which puts the indicator at the top and looks up the
            // section of position 0.
            float progress = 0;
            final ScrollProgressCalculator scrollProgressCalculator = getScrollProgressCalculator();
            if (scrollProgressCalculator != null) {
                progress = scrollProgressCalculator.calculateScrollProgress(recyclerView);
            }

            final SectionIndicator indicator = getSectionIndicator();
            if (indicator != null) {
                indicator.setProgress(progress);

                if (recyclerView.getAdapter() instanceof SectionIndexer) {
                    // Progress is scaled by the item count and truncated, so 40 items at progress
                    // 0.5 give position 20.
                    final int position = (int) (recyclerView.getAdapter().getItemCount() * progress);
                    final SectionIndexer sectionIndexer = (SectionIndexer) recyclerView.getAdapter();
                    final int sectionIndex = sectionIndexer.getSectionForPosition(position);
                    final Object[] sections = sectionIndexer.getSections();
                    // When the adapter returns no sections, the title is left as it was; otherwise
                    // the returned index is used directly into the array.
                    if (sections != null) {
                        indicator.setSection(sections[sectionIndex]);
                    }
                }
            }
        }
    }
}
