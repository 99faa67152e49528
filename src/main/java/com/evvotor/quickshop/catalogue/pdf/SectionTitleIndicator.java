/*
 * Section indicator for the fast scroller that shows each section as a plain string title,
 * forwarded straight to setTitleText. It inflates the app's section_indicator_with_title layout in
 * place of the library's default.
 */
package com.evvotor.quickshop.catalogue.pdf;

import android.content.Context;
import android.util.AttributeSet;

import com.evvotor.quickshop.R;

public class SectionTitleIndicator extends xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator<String> {

    public SectionTitleIndicator(final Context context) {
        super(context);
    }

    public SectionTitleIndicator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionTitleIndicator(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSection(final String section) {
        setTitleText(section);
    }

    private static final int DEFAULT_TITLE_INDICATOR_LAYOUT = R.layout.section_indicator_with_title;

    @Override
    protected int getDefaultLayoutId() {
        return DEFAULT_TITLE_INDICATOR_LAYOUT;
    }
}
