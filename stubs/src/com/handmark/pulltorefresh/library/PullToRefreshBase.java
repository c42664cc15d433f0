// Stand-in for handmark Android-PullToRefresh PullToRefreshBase: a vertical layout around the
// refreshable view; dragging it past its start (or end) and releasing calls the listener and shows
// a progress bar until onRefreshComplete.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * The library also has MANUAL_REFRESH_ONLY and the PULL_DOWN_TO_REFRESH and PULL_UP_TO_REFRESH
     * aliases, which this stub lacks.
     */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T mRefreshableView;
    private final ProgressBar mHeader;
    private final ProgressBar mFooter;
    private final int mTouchSlop;
    private final float mPullThreshold;
    /**
     * The ptrMode XML attribute is ignored here, unlike in the library, so the mode stays
     * PULL_FROM_START until setMode.
     */
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> mListener;
    private boolean mRefreshing;
    private float mDownY;
    // 1 while pulling from the start, -1 from the end, 0 otherwise.
    private int mPullDirection;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A fixed 64dp pull starts a refresh here, while the library uses the size of its header
        // or footer.
        mPullThreshold = 64 * getResources().getDisplayMetrics().density;
        mHeader = newIndicator(context);
        mRefreshableView = createRefreshableView(context, attrs);
        // It is built from this view's XML attributes, so a hidden wrapper must not hide it too.
        mRefreshableView.setVisibility(VISIBLE);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        mFooter = newIndicator(context);
    }

    private ProgressBar newIndicator(Context context) {
        ProgressBar bar = new ProgressBar(context);
        bar.setVisibility(GONE);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        addView(bar, params);
        return bar;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mListener = listener;
    }

    public final void onRefreshComplete() {
        mRefreshing = false;
        mHeader.setVisibility(GONE);
        mFooter.setVisibility(GONE);
    }

    private int pullDirection(float dy) {
        if (dy > mTouchSlop && (mMode == Mode.PULL_FROM_START || mMode == Mode.BOTH) && isReadyForPullStart()) {
            return 1;
        }
        if (dy < -mTouchSlop && (mMode == Mode.PULL_FROM_END || mMode == Mode.BOTH) && isReadyForPullEnd()) {
            return -1;
        }
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing, touches pass through to the wrapped view here, but by default the
        // library intercepts them so the view cannot scroll.
        if (mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mPullDirection = 0;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            mPullDirection = pullDirection(ev.getY() - mDownY);
        }
        return mPullDirection != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        float dy = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (mPullDirection == 0) {
                    mPullDirection = pullDirection(dy);
                }
                mRefreshableView.setTranslationY(Math.max(0, dy * mPullDirection) / 2 * mPullDirection);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mRefreshableView.setTranslationY(0);
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && mPullDirection != 0
                        && dy * mPullDirection > mPullThreshold) {
                    startRefresh(mPullDirection);
                }
                mPullDirection = 0;
                break;
        }
        return true;
    }

    private void startRefresh(int direction) {
        mRefreshing = true;
        (direction > 0 ? mHeader : mFooter).setVisibility(VISIBLE);
        if (mListener != null) {
            if (direction > 0) {
                mListener.onPullDownToRefresh(this);
            } else {
                mListener.onPullUpToRefresh(this);
            }
        }
    }
}
