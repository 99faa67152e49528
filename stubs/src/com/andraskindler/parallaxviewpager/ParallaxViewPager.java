// Stand-in for the unserved parallaxviewpager library: a ViewPager whose background scrolls at a quarter of the pages' speed.
package com.andraskindler.parallaxviewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class ParallaxViewPager extends ViewPager {

    private static final float BACKGROUND_SPEED = 0.25f;

    private final Drawable backdrop;

    public ParallaxViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        backdrop = getBackground();
        setBackground(null);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (backdrop != null && getAdapter() != null) {
            int scrollRange = Math.max(0, getAdapter().getCount() - 1) * getWidth();
            int left = (int) (getScrollX() * (1 - BACKGROUND_SPEED));
            backdrop.setBounds(left, 0, left + getWidth() + (int) (scrollRange * BACKGROUND_SPEED), getHeight());
            backdrop.draw(canvas);
        }
        super.onDraw(canvas);
    }
}
