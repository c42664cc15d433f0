// Stand-in for jfeinstein10 SlidingMenu: the menu view lies behind the activity's content, which
// toggle/showContent (or a horizontal swipe, or a tap on the open content) slide aside and back.
// Moves are immediate, not animated.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Unlike the library, the content does not follow the finger during a swipe; onTouchEvent acts
 * only when the finger lifts, opening the menu after a rightward swipe past the touch slop and
 * closing it on any lift while the menu is open.
 */
public class SlidingMenu extends FrameLayout {
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    public interface CanvasTransformer {
        void transformCanvas(Canvas canvas, float percentOpen);
    }

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private final int mTouchSlop;
    private final float mMarginWidth;
    private int mBehindOffset;
    private int mTouchMode = TOUCHMODE_MARGIN;
    private boolean mFadeEnabled = true;
    private boolean mOpen;
    private float mDownX;
    private CanvasTransformer mTransformer;
    private OnOpenListener mOpenListener;
    private OnCloseListener mCloseListener;

    public SlidingMenu(Activity activity) {
        super(activity);
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        mMarginWidth = 48 * getResources().getDisplayMetrics().density;
        mBehind = new FrameLayout(activity) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                canvas.save();
                if (mTransformer != null) {
                    mTransformer.transformCanvas(canvas, percentOpen());
                }
                super.dispatchDraw(canvas);
                canvas.restore();
            }
        };
        mBehind.setVisibility(INVISIBLE);
        mAbove = new FrameLayout(activity);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Moves the activity's content view into this layout, above the menu. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = contentParent.getChildAt(0);
        if (content != null) {
            contentParent.removeView(content);
            mAbove.addView(content);
        }
        contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int res) {
        mBehind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(res, mBehind, true);
    }

    /** The width of content that stays in view while the menu is open. */
    public void setBehindOffset(int px) {
        mBehindOffset = px;
        ((LayoutParams) mBehind.getLayoutParams()).rightMargin = px;
        mBehind.requestLayout();
        if (mOpen) {
            moveContent(getWidth() - px);
        }
    }

    public void setBehindOffsetRes(int res) {
        setBehindOffset(getResources().getDimensionPixelSize(res));
    }

    public void setTouchModeAbove(int mode) {
        mTouchMode = mode;
    }

    public void setFadeEnabled(boolean enabled) {
        mFadeEnabled = enabled;
    }

    public void setBehindCanvasTransformer(CanvasTransformer transformer) {
        mTransformer = transformer;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }

    public void toggle(boolean animate) {
        if (mOpen) {
            showContent(animate);
        } else {
            showMenu();
        }
    }

    public void showContent(boolean animate) {
        if (!mOpen) {
            return;
        }
        mOpen = false;
        moveContent(0);
        mBehind.setVisibility(INVISIBLE);
        if (mCloseListener != null) {
            mCloseListener.onClose();
        }
    }

    /**
     * The library's showMenu is public; here it is private, so callers open the menu only through
     * toggle or a swipe.
     */
    private void showMenu() {
        mOpen = true;
        mBehind.setVisibility(VISIBLE);
        moveContent(getWidth() - mBehindOffset);
        if (mOpenListener != null) {
            mOpenListener.onOpen();
        }
    }

    private void moveContent(float x) {
        mAbove.setTranslationX(x);
        mBehind.setAlpha(mFadeEnabled ? 0.3f + 0.7f * percentOpen() : 1f);
        mBehind.invalidate();
    }

    private float percentOpen() {
        int range = getWidth() - mBehindOffset;
        return range > 0 ? Math.min(1f, mAbove.getTranslationX() / range) : (mOpen ? 1f : 0f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mOpen) {
            moveContent(w - mBehindOffset);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            // A touch on the content left in view while the menu is open closes the menu.
            return mOpen && ev.getX() >= mAbove.getTranslationX();
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = ev.getX() - mDownX;
            return mOpen ? dx < -mTouchSlop
                    : dx > mTouchSlop && (mTouchMode == TOUCHMODE_FULLSCREEN || mDownX < mMarginWidth);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            if (mOpen) {
                showContent(true);
            } else if (ev.getX() - mDownX > mTouchSlop
                    && (mTouchMode == TOUCHMODE_FULLSCREEN || mDownX < mMarginWidth)) {
                showMenu();
            }
        }
        return true;
    }
}
