// Stand-in for the fast scroller library (served only for the old support library), for androidx: a track with a handle that follows and drags a RecyclerView.
package xyz.danoz.recyclerviewfastscroller.vertical;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import xyz.danoz.recyclerviewfastscroller.calculation.progress.ScrollProgressCalculator;
import xyz.danoz.recyclerviewfastscroller.sectionindicator.SectionIndicator;

public class VerticalRecyclerViewFastScroller extends FrameLayout {

    private static final int TRACK_COLOR = 0x33000000;
    private static final int HANDLE_COLOR = 0xFF616161;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleHeight;
    private final ScrollProgressCalculator scrollProgressCalculator = recyclerView -> {
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        return range > 0 ? Math.min(1f, (float) recyclerView.computeVerticalScrollOffset() / range) : 0;
    };
    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            progress = scrollProgressCalculator.calculateScrollProgress(recyclerView);
            invalidate();
        }
    };
    private RecyclerView recyclerView;
    private SectionIndicator<?> sectionIndicator;
    private float progress;

    public VerticalRecyclerViewFastScroller(Context context) {
        this(context, null);
    }

    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The handle height is fixed at 40dp and the track and handle colors are fixed, unlike the
        // library, which takes them from layout attributes.
        handleHeight = 40 * getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public RecyclerView.OnScrollListener getOnScrollListener() {
        return onScrollListener;
    }

    /**
     * The indicator is only stored and handed back: nothing here moves it or sets its section,
     * unlike the library, which updates it as the list scrolls.
     */
    public void setSectionIndicator(SectionIndicator<?> sectionIndicator) {
        this.sectionIndicator = sectionIndicator;
    }

    public SectionIndicator<?> getSectionIndicator() {
        return sectionIndicator;
    }

    public ScrollProgressCalculator getScrollProgressCalculator() {
        return scrollProgressCalculator;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float top = progress * (getHeight() - handleHeight);
        paint.setColor(TRACK_COLOR);
        canvas.drawRect(width * 3 / 8, 0, width * 5 / 8, getHeight(), paint);
        paint.setColor(HANDLE_COLOR);
        canvas.drawRect(width / 4, top, width * 3 / 4, top + handleHeight, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float travel = getHeight() - handleHeight;
            progress = travel > 0 ? Math.max(0, Math.min(1, (event.getY() - handleHeight / 2) / travel)) : 0;
            int itemCount = recyclerView.getAdapter().getItemCount();
            if (itemCount > 0) {
                recyclerView.scrollToPosition(Math.min((int) (progress * itemCount), itemCount - 1));
            }
            invalidate();
        }
        return true;
    }
}
