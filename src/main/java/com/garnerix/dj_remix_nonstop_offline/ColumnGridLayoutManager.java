package com.garnerix.dj_remix_nonstop_offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, on tablets, raises the span count so that the column width comes closest
 * to the portrait width divided by the minimum span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The reference is weak and is reset on detach, so this manager holds no strong reference to
     * its RecyclerView.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * Tracks the last setSpanCount value. That value is used as the minimum when the count is
     * recomputed; the recomputed count is set past the override, so it does not replace it.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Compute the number of spans to use given the minimum span count.
     * The number of spans will be increased when that would get the
     * column width closest to the column width for portrait mode.
     *
     * @param minSpans The minimum number of spans.
     * @return The number of spans to use.
     */
    protected final int computeSpanCount(int minSpans) {
        // At most nine counts are tried: minSpans through minSpans + 8.
        int maxSpanLimit = minSpans + 9;
        Context context;
        int spans = minSpans;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            // The width is 0 before the first layout pass. Until the listener runs, minSpans is
            // returned.
            if (recyclerView.getWidth() == 0) {
                // Not laid out yet; recompute once the width is known.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new SpanCountUpdater(recyclerView));
            } else {
                context = recyclerView.getContext();
                if (!ScreenUtils.isTablet(context)) {
                    recyclerView.getWidth();
                } else {
                    int width = recyclerView.getWidth();
                    int prevDiff = Integer.MAX_VALUE;
                    int minDiff = Integer.MAX_VALUE;
                    int portraitWidth = ScreenUtils.getPortraitWidth(context);
                    // minSpans must be at least 1, or this division throws ArithmeticException.
                    // Example: portrait 800, minSpans 2 gives a target of 400. At width 1280: i=2
                    // gives 640 (diff 240), i=3 gives 426 (diff 26), i=4 gives 320 (diff 80,
                    // rising), so 3 is chosen.
                    int requestedWidth = portraitWidth / minSpans;
                    for (int i = minSpans; i < maxSpanLimit; i++) {
                        int currentWidth = width / i;
                        int currentDiff = Math.abs(currentWidth - requestedWidth);
                        if (currentDiff < minDiff) {
                            minDiff = currentDiff;
                            spans = i;
                        } else {
                            // width / i shrinks as i grows, so the difference falls and then
                            // rises. The first rise ends the search.
                            if (currentDiff > prevDiff) {
                                break;
                            }
                        }
                        prevDiff = currentDiff;
                    }
                }
            }
        }
        // minSpans is returned unchanged when there is no RecyclerView, no width yet, or the
        // device is not a tablet.
        return spans;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // The reference must be stored before computeSpanCount, which reads it.
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Recompute the span count now that the RecyclerView is known.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * One-shot listener that recomputes the span count after the first layout gives the
     * RecyclerView a width.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // The listener removes itself first, so it runs once and does not fire on every later
            // layout.
            View view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                /*
                 * Jelly Bean deprecated this method and changed the
                 * method name
                 */
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
