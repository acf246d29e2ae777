package com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Layout manager with dynamic span count
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Amount of columns
     */
    protected int columns;

    /**
     * Reference to the {@link RecyclerView}.
     */
    protected WeakReference<RecyclerView> recyclerRef;

    /**
     * @param context The current context.
     * @param columns The number of columns.
     */
    public ColumnGridLayoutManager(final Context context, final int columns) {
        super(context, columns);

        // Until the view is attached, computeSpanCount has no RecyclerView and returns the
        // requested count unchanged.
        recyclerRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(final int cols) {
        final RecyclerView recycler = recyclerRef.get();
        if (recycler == null) {
            return cols;
        }
        // Before the first layout the width is 0. The listener recomputes once, after layout, and
        // then removes itself.
        if (recycler.getWidth() == 0) {
            // Layout hasn't occurred yet
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdateListener(recycler));
            return cols;
        }
        final Context context = recycler.getContext();
        if (ScreenUtils.useAdaptiveColumns(context)) {
            final int currentWidth = recycler.getWidth();
            int newCount = cols;
            final int maxDeviation = 9;
            // The target column width is what cols columns would get across the full screen width.
            final int basicWidth = ScreenUtils.getScreenWidth(context) / cols;
            int minDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;

            // Pick the column count whose column width is closest to the basic width
            for (int i = 0; i < maxDeviation; i++) {
                int quant = cols + i;
                // Integer division, so the column width is rounded down.
                final int absDiff = Math.abs((currentWidth / quant) - basicWidth);
                if (absDiff < minDiff) {
                    minDiff = absDiff;
                    newCount = quant;
                } else if (absDiff > prevDiff) {
                    break;
                }
                prevDiff = absDiff;
            }
            return newCount;
        }
        return cols;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view,
                                     final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Remembered so that reattaching or a later layout recomputes from the count asked for;
        // the computed count is applied through super.setSpanCount and does not replace it.
        columns = spanCount;
    }

    /**
     * Listener to update span count once the layout has occurred.
     */
    protected final class SpanCountUpdateListener implements
            ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Host RecyclerView.
         */
        private RecyclerView recyclerView;

        /**
         * @param recyclerView Host RecyclerView.
         */
        public SpanCountUpdateListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16; older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
        }
    }
}
