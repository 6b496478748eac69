package com.zendatia.berywambeatbox;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * An extension of Android's {@link GridLayoutManager} that facilitates column resizing in
 * on-screen {@link RecyclerView} widgets.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The reference is weak so the layout manager does not keep a detached RecyclerView alive. It
     * is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int columnCount;

    /**
     * Sets the current span count and saves it internally for use later to facilitate column
     * resizing.
     * @param spanCount the span count.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The computed counts bypass this, so each computation starts from the count given here.
        this.columnCount = spanCount;
    }

    /**
     * @param context the Context.
     * @param spanCount the span count for the grid layout.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Invoked when the customized grid layout is attached to a {@link RecyclerView} widget, and is
     * used to compute a preferred column count for the included widget column.
     * @param recyclerView the attached {@link RecyclerView}.
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        this.recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(computeSpanCount(this.columnCount));
    }

    /**
     * Invoked when the customized grid layout is detached from the {@link RecyclerView} widget for
     * which it computed a preferred column count.
     * @param recyclerView the attached {@link RecyclerView}.
     * @param recycler a {@link RecyclerView.Recycler}.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     *
     * @param defaultColumnCount the column count to start from.
     * @return the number of column view items that fit best within the widget's area.
     */
    protected final int computeSpanCount(int defaultColumnCount) {
        int columnCount = defaultColumnCount;
        final RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return columnCount;
        }

        // Width is 0 before the first layout pass. The default is used meanwhile, and the listener
        // recomputes once measurement is available.
        if (recyclerView.getWidth() == 0) {
            // View measurements have not yet been computed. Add a GlobalLayoutListener that will
            // fire again.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GlobalLayoutListener(recyclerView));
            return columnCount;
        }

        Context context = recyclerView.getContext();
        if (DeviceUtils.isTablet(context)) {
            // Arrive at the number of columns by dividing the area width with a sane column width.
            int areaWidth = recyclerView.getWidth();
            // defaultColumnCount must be at least 1 here, since it divides the screen width and is
            // the first divisor below.
            int idealColumnWidth = DeviceUtils.getScreenWidth(context) / defaultColumnCount;

            int minDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;
            int spanCount = defaultColumnCount;
            // The loop tries default through default+8 columns and keeps the one whose column
            // width is closest to the ideal; ties keep the smaller count. Example: screen 1200 and
            // default 3 give an ideal of 400. In a 1600-wide area, 3 columns give 533 (diff 133),
            // 4 give 400 (diff 0) and 5 give 320 (diff 80), so the loop stops and picks 4.
            for (int i = 0; i < 9; ++i) {
                int newSpanCount = defaultColumnCount + i;
                int diff = Math.abs((areaWidth / newSpanCount) - idealColumnWidth);
                if (diff < minDiff) {
                    minDiff = diff;
                    spanCount = newSpanCount;
                } else if (diff > lastDiff) {
                    // Stop once the differences start to grow again.
                    break;
                }
                lastDiff = diff;
            }
            columnCount = spanCount;
        } else {
            // On phones, we just return defaultColumnCount.
        }

        return columnCount;
    }

    /**
     * An OnGlobalLayoutListener that fires when the measurement of the recyclerView
     * {@link View} can be obtained.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Measuring the recyclerView View is now possible.
            View view = this.recyclerView;
            // removeOnGlobalLayoutListener exists from Jelly Bean on, and older versions only have
            // the deprecated name. The listener removes itself before setSpanCount, which requests
            // a new layout, so it runs only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
