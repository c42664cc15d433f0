/*
 * Puts a StickyGridHeadersGridView inside the pull-to-refresh base class, which calls
 * createRefreshableView to build the inner grid from the same attributes.
 */
package com.valteza.comm.test.view;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

/**
 * 可下拉刷新的 StickyGridHeadersGridView
 */
public class PullToRefreshStickyGridHeadersGridView extends PullToRefreshAdapterViewBase<StickyGridHeadersGridView> {

    public PullToRefreshStickyGridHeadersGridView(Context context) {
        super(context);
    }

    public PullToRefreshStickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected StickyGridHeadersGridView createRefreshableView(Context context, AttributeSet attrs) {
        StickyGridHeadersGridView gridView = new StickyGridHeadersGridView(context, attrs);
        // The grid gets the standard android.R.id.list id, so it can be found by that id.
        gridView.setId(android.R.id.list);
        return gridView;
    }
}
