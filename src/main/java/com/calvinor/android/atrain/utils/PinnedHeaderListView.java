/*
 * ListView that paints a header view pinned at its top, driven by an adapter implementing
 * PinnedHeaderAdapter. onMeasure caches the header's size, and onLayout places the header and
 * calls configurePinnedHeader for the first visible position. dispatchDraw paints the header over
 * the rows while headerVisible is set. The adapter's header state decides whether the header is
 * hidden, fully shown, or pushed up and faded.
 */
package com.calvinor.android.atrain.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedHeaderListView extends ListView {

    private View pinnedHeader;

    private boolean headerVisible;

    private int headerWidth;

    private int headerHeight;

    private PinnedHeaderAdapter sectionAdapter;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeaderView(View view) {

        pinnedHeader = view;

        if (pinnedHeader != null) {
            setFadingEdgeLength(0);
        } else {
            headerVisible = false;
        }

        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);

        // For an adapter without the interface, sectionAdapter is cleared, so
        // configurePinnedHeader does nothing and the header stays hidden.
        if (adapter instanceof PinnedHeaderAdapter) {
            sectionAdapter = (PinnedHeaderAdapter) adapter;
        } else {
            sectionAdapter = null;
            headerVisible = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (pinnedHeader != null) {
            // The header is measured with the list's own specs, so headerWidth and headerHeight
            // are ready before onLayout.
            measureChild(pinnedHeader, widthMeasureSpec, heightMeasureSpec);
            headerWidth = pinnedHeader.getMeasuredWidth();
            headerHeight = pinnedHeader.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (pinnedHeader != null) {
            int width = headerWidth;
            int height = headerHeight;

            pinnedHeader.layout(0, 0, width, height);
            configurePinnedHeader(getFirstVisiblePosition());
        }
    }

    public final void configurePinnedHeader(int el) {

        if (pinnedHeader == null || sectionAdapter == null) {
            return;
        }

        switch (sectionAdapter.getHeaderState(el)) {

        case PinnedHeaderAdapter.HEADER_GONE:
            headerVisible = false;
            break;

        case PinnedHeaderAdapter.HEADER_FULL:
            // The full state passes alpha 255 and moves the header back to y 0 only if it has
            // moved away from there.
            sectionAdapter.configureHeader(pinnedHeader, el, 255);
            if (pinnedHeader.getTop() != 0) {
                pinnedHeader.layout(0, 0, headerWidth, headerHeight);
            }

            headerVisible = true;
            break;

        case PinnedHeaderAdapter.HEADER_PUSHED_UP: {

            View view = getChildAt(0);
            int headerBottom = view.getBottom();
            int childHeight = view.getHeight();
            int pinnedHeaderHeight = pinnedHeader.getHeight();
            int y;
            int alpha;

            // Example: with a header 40 px tall and the first child's bottom at 30, y = -10 and
            // alpha = 255 * 30 / 40 = 191, so the header slides up 10 px and fades. Once that
            // bottom is at or below 40, the header stays at 0 and fully opaque.
            if (headerBottom < pinnedHeaderHeight) {
                y = (headerBottom - pinnedHeaderHeight);
                alpha = 255 * (pinnedHeaderHeight + y) / pinnedHeaderHeight;
            } else {
                y = 0;
                alpha = 255;
            }

            sectionAdapter.configureHeader(pinnedHeader, el, alpha);

            if (pinnedHeader.getTop() != y) {
                pinnedHeader.layout(0, y, headerWidth, headerHeight + y);
            }

            headerVisible = true;
            break;
        }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (headerVisible) {
            // The header is drawn after the children, so it paints on top of the rows.
            drawChild(canvas, pinnedHeader, getDrawingTime());
        }
    }

    /**
     * getHeaderState returns one of the three constants for a position. configureHeader fills the
     * header for that position, and its third argument receives an alpha from 0 to 255.
     */
    public interface PinnedHeaderAdapter {

        // 固定头未显示
        static final int HEADER_GONE = 0;
        // 固定头全显示
        static final int HEADER_FULL = 1;
        // 固定头滑出屏幕
        static final int HEADER_PUSHED_UP = 2;

        int getHeaderState(int position);

        void configureHeader(View header, int position, int touch);
    }
}
