/*
 * Lays the adapter's item views out as pages of grid cells scrolled sideways, and turns touches
 * into paging or item dragging. The adapter observer rebuilds the children and the page count
 * through dataSetChanged. A horizontal move past the touch slop starts paging, which onTouchEvent
 * follows and scrollToItem settles with the Scroller. A long press consumed by the item listener
 * sets mDragIndex, after which the rest of that gesture goes to drag, which reports the drop cell.
 * mCurrentItem, mPageCount, mDragIndex and mPaging are the state these paths share.
 */
package com.valteza.fzdianda.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * Paged grid of the adapter's views. Each page lays out pageSize items, row by row, in a
 * colCount by rowCount grid, and pages sit side by side. A horizontal swipe turns the page; a
 * long press on an item lets it be dragged onto another cell of the page.
 */
public class DraggableGridViewPager extends ViewGroup {
	private static final int SCROLL_STATE_IDLE = 0;
	private static final int SCROLL_STATE_DRAGGING = 1;
	private static final int SCROLL_STATE_SETTLING = 2;

	public interface DeleteState {
		void deleteState(boolean isEnableDelete);
	}

	public interface DataChangedListener {
		void dataChange();
	}

	public interface OnPageCountChangeListener {
		/** isAdd: page index count was added; otherwise page index count was removed. */
		void pageCountChange(boolean isAdd, int count);
	}

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	public interface OnRearrangeListener {
		void onRearrange(int oldIndex, int newIndex);
	}

	private int mColCount = 3;
	private int mRowCount = 4;
	/**
	 * Kept separate from columns times rows; onLayout and cellAt use it to split children into
	 * pages.
	 */
	private int mPageSize = 12;
	/**
	 * Number of pages reported so far; dataSetChanged moves it one step at a time toward the
	 * needed count.
	 */
	private int mPageCount;
	private int mCurrentItem;
	private int mScrollState = SCROLL_STATE_IDLE;
	private Adapter mAdapter;
	private final Scroller mScroller;
	private final int mTouchSlop;
	/**
	 * mDownX and mDownY mark where the gesture started, for the slop test, the swipe distance and
	 * the drag offset; mLastX is the previous x, for step-by-step scrolling.
	 */
	private float mDownX, mDownY, mLastX;
	private boolean mPaging;
	/** Child index of the item being dragged, or -1. */
	private int mDragIndex = -1;

	private DeleteState mDeleteState;
	private DataChangedListener mDataChangedListener;
	private OnPageCountChangeListener mOnPageCountChangeListener;
	private OnPageChangeListener mOnPageChangeListener;
	private OnRearrangeListener mOnRearrangeListener;
	private AdapterView.OnItemClickListener mOnItemClickListener;
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataSetChanged();
		}

		@Override
		public void onInvalidated() {
			dataSetChanged();
		}
	};

	private final OnClickListener mItemClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The child index is the adapter position, because dataSetChanged adds the views in
			// adapter order.
			int i = indexOfChild(v);
			if (i >= 0 && mOnItemClickListener != null) {
				mOnItemClickListener.onItemClick(null, v, i, mAdapter.getItemId(i));
			}
		}
	};

	/** A long press turns delete mode on; one the listener consumes starts a drag of that item. */
	private final OnLongClickListener mItemLongClick = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			int i = indexOfChild(v);
			if (i >= 0 && mDeleteState != null) {
				mDeleteState.deleteState(true);
			}
			if (i < 0 || mOnItemLongClickListener == null
					|| !mOnItemLongClickListener.onItemLongClick(null, v, i,
							mAdapter.getItemId(i))) {
				return false;
			}
			// From here on, onInterceptTouchEvent sends the rest of the gesture to drag.
			mDragIndex = indexOfChild(v);
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			invalidate();
			return true;
		}
	};

	public DraggableGridViewPager(Context context) {
		this(context, null);
	}

	public DraggableGridViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setChildrenDrawingOrderEnabled(true);
	}

	public void setColCount(int colCount) {
		mColCount = colCount;
		requestLayout();
	}

	public void setRowCount(int rowCount) {
		mRowCount = rowCount;
		requestLayout();
	}

	public void setPageSize(int pageSize) {
		// The page count is only recomputed in dataSetChanged, not here.
		mPageSize = pageSize;
		requestLayout();
	}

	public int getPageSize() {
		return mPageSize;
	}

	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		dataSetChanged();
	}

	/** Drags are tracked in this view's own coordinates, so the background is left as it is. */
	public void setBookShelfBg(LinearLayout bookShelfBg) {
	}

	/** Not needed: drag positions come from this view's own coordinates. */
	public void setStatusBarHeight(int statusBarHeight) {
	}

	/** Not needed: drag positions come from this view's own coordinates. */
	public void setContentView(View contentView) {
	}

	/** A long press on an item enters delete mode; a tap on the empty part of the grid leaves it. */
	public void setDeleteState(DeleteState deleteState) {
		mDeleteState = deleteState;
	}

	public void setOnDataChangedListener(DataChangedListener listener) {
		mDataChangedListener = listener;
	}

	public void setOnPageCountChangeListener(OnPageCountChangeListener listener) {
		mOnPageCountChangeListener = listener;
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mOnPageChangeListener = listener;
	}

	public void setOnRearrangeListener(OnRearrangeListener listener) {
		mOnRearrangeListener = listener;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setOnItemLongClickListener(
			AdapterView.OnItemLongClickListener listener) {
		mOnItemLongClickListener = listener;
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int item) {
		// Jumps without animation; values out of range are clamped to the existing pages.
		scrollToItem(item, false);
	}

	/**
	 * Rebinds the children in place (the adapter gets the old child as convertView, so a child
	 * being touched stays attached), then reports added or removed pages one by one.
	 */
	private void dataSetChanged() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View old = i < getChildCount() ? getChildAt(i) : null;
			// Passing the old child as convertView lets the adapter reuse it; a different view
			// replaces it at the same index.
			View v = mAdapter.getView(i, old, this);
			if (v != old) {
				if (old != null) {
					removeViewAt(i);
				}
				addView(v, i);
			}
			v.setOnClickListener(mItemClick);
			v.setOnLongClickListener(mItemLongClick);
		}
		if (getChildCount() > count) {
			removeViews(count, getChildCount() - count);
		}
		if (mDragIndex >= count) {
			mDragIndex = -1;
		}
		// Ceiling division: 13 items at 12 per page give 2 pages, and 0 items give 0 pages.
		int pages = (count + mPageSize - 1) / mPageSize;
		while (mPageCount < pages) {
			mPageCount++;
			if (mOnPageCountChangeListener != null) {
				// Each added page is reported with its own index: growing from 1 to 3 pages
				// reports 1, then 2.
				mOnPageCountChangeListener.pageCountChange(true, mPageCount - 1);
			}
		}
		while (mPageCount > pages) {
			mPageCount--;
			if (mOnPageCountChangeListener != null) {
				// Removal reports the index of the page that went away: shrinking from 3 to 1 page
				// reports 2, then 1.
				mOnPageCountChangeListener.pageCountChange(false, mPageCount);
			}
		}
		if (mCurrentItem >= mPageCount) {
			// If the current page no longer exists, jumps to the last remaining page, or to page 0
			// when none are left.
			scrollToItem(mPageCount - 1, false);
		}
		if (mDataChangedListener != null) {
			mDataChangedListener.dataChange();
		}
		requestLayout();
	}

	private int cellWidth() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / mColCount;
	}

	private int cellHeight() {
		return (getHeight() - getPaddingTop() - getPaddingBottom()) / mRowCount;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Every child gets exactly one cell's size; Math.max keeps the size from going negative
		// when the padding exceeds the view.
		int cw = MeasureSpec.makeMeasureSpec(Math.max(0, (width - getPaddingLeft()
				- getPaddingRight()) / mColCount), MeasureSpec.EXACTLY);
		int ch = MeasureSpec.makeMeasureSpec(Math.max(0, (height - getPaddingTop()
				- getPaddingBottom()) / mRowCount), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(cw, ch);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l, cw = cellWidth(), ch = cellHeight();
		for (int i = 0; i < getChildCount(); i++) {
			int k = i % mPageSize;
			// Example with 3 columns and 12 per page: child 14 is slot 2 of page 1, so x is one
			// page width plus left padding plus 2 cells, in the first row.
			int x = i / mPageSize * w + getPaddingLeft() + k % mColCount * cw;
			int y = getPaddingTop() + k / mColCount * ch;
			getChildAt(i).layout(x, y, x + cw, y + ch);
		}
		// Keeps the current page in view after a relayout, except during a swipe or animation,
		// where it would make the page jump.
		if (mScroller.isFinished() && !mPaging) {
			scrollTo(mCurrentItem * w, 0);
		}
	}

	/** Draws the dragged child last, above the others. */
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		if (mDragIndex < 0 || mDragIndex >= childCount) {
			return i;
		}
		// Example with 5 children while index 1 is dragged: the drawing order is 0, 2, 3, 4, 1, so
		// the dragged child is drawn last.
		if (i == childCount - 1) {
			return mDragIndex;
		}
		return i < mDragIndex ? i : i + 1;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Records the start of every gesture; returning true here takes the gesture only if a
			// drag is already active.
			down(ev);
			return mDragIndex >= 0;
		}
		// Reached while a child holds the gesture: after a long press the rest of it drags.
		if (mDragIndex >= 0) {
			drag(ev);
			return true;
		}
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && startPaging(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			down(ev);
			// Claims the gesture when no child took the down, as on an empty cell, so that the
			// later up can leave delete mode.
			return true;
		}
		if (mDragIndex >= 0) {
			drag(ev);
			return true;
		}
		if (action == MotionEvent.ACTION_MOVE) {
			if (mPaging || startPaging(ev)) {
				// Clamped to the first and last page: with 3 pages and a width of 1080, scrollX
				// stays within 0..2160.
				int max = Math.max(0, mPageCount - 1) * getWidth();
				// Moves the content against the finger: a finger moving 20 px left scrolls 20 px
				// right.
				int x = (int) (getScrollX() + mLastX - ev.getX());
				scrollTo(Math.max(0, Math.min(max, x)), 0);
				mLastX = ev.getX();
			}
		} else if (action == MotionEvent.ACTION_UP) {
			if (mPaging) {
				// A swipe longer than a quarter of the width turns the page: at width 1080, moving
				// left more than 270 px goes to the next page, and anything shorter snaps back.
				float d = mDownX - ev.getX(), turn = getWidth() / 4f;
				scrollToItem(mCurrentItem + (d > turn ? 1 : d < -turn ? -1 : 0), true);
			} else if (mDeleteState != null) {
				// A tap that was not a swipe leaves delete mode.
				mDeleteState.deleteState(false);
			}
			mPaging = false;
		} else if (action == MotionEvent.ACTION_CANCEL) {
			if (mPaging) {
				scrollToItem(mCurrentItem, true);
			}
			mPaging = false;
		}
		return true;
	}

	private void down(MotionEvent ev) {
		mDownX = mLastX = ev.getX();
		mDownY = ev.getY();
		mPaging = false;
	}

	private boolean startPaging(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		// Needs a move past the touch slop that is more horizontal than vertical, so vertical
		// gestures are left to the parents.
		if (dx <= mTouchSlop || dx <= Math.abs(ev.getY() - mDownY)) {
			return false;
		}
		mPaging = true;
		mLastX = ev.getX();
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		setScrollState(SCROLL_STATE_DRAGGING);
		return true;
	}

	/** Moves the dragged child with the finger; on release it reports the cell it was dropped on. */
	private void drag(MotionEvent ev) {
		View v = getChildAt(mDragIndex);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE) {
			// The offset is measured from the down point, which the long-pressed gesture left in
			// mDownX and mDownY.
			v.setTranslationX(ev.getX() - mDownX);
			v.setTranslationY(ev.getY() - mDownY);
		} else if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL) {
			int from = mDragIndex;
			int to = action == MotionEvent.ACTION_UP ? cellAt(ev.getX(), ev.getY()) : -1;
			v.setTranslationX(0);
			v.setTranslationY(0);
			// Cleared before the listener runs, so a data change the listener triggers lays out
			// with no drag in progress.
			mDragIndex = -1;
			invalidate();
			if (to >= 0 && to != from && mOnRearrangeListener != null) {
				mOnRearrangeListener.onRearrange(from, to);
			}
		}
	}

	/** The item index of the current page's cell under (x, y), or -1 if there is none. */
	private int cellAt(float x, float y) {
		int cw = cellWidth(), ch = cellHeight();
		if (x < getPaddingLeft() || y < getPaddingTop() || cw <= 0 || ch <= 0) {
			return -1;
		}
		// Example with 300 px cells and no padding: the point (650, 320) is column 2, row 1, which
		// is slot 5 with 3 columns.
		int col = (int) (x - getPaddingLeft()) / cw, row = (int) (y - getPaddingTop()) / ch;
		int k = row * mColCount + col;
		if (col >= mColCount || row >= mRowCount || k >= mPageSize) {
			return -1;
		}
		// Slots past the last item map to the last item, so a drop on an empty cell of the page
		// moves the item to the end.
		return Math.min(mCurrentItem * mPageSize + k, getChildCount() - 1);
	}

	private void scrollToItem(int item, boolean smooth) {
		// Clamped to 0..pageCount-1; with no pages, min gives -1 and max brings it back to 0.
		item = Math.max(0, Math.min(item, mPageCount - 1));
		int dx = item * getWidth() - getScrollX();
		if (smooth && dx != 0) {
			// Animates from the current scroll by the remaining distance; computeScroll advances
			// the animation frame by frame.
			mScroller.startScroll(getScrollX(), 0, dx, 0);
			setScrollState(SCROLL_STATE_SETTLING);
			postInvalidateOnAnimation();
		} else {
			mScroller.abortAnimation();
			scrollTo(item * getWidth(), 0);
			setScrollState(SCROLL_STATE_IDLE);
		}
		// The listener hears only real page changes, not snap-backs.
		if (item != mCurrentItem) {
			mCurrentItem = item;
			if (mOnPageChangeListener != null) {
				mOnPageChangeListener.onPageSelected(item);
			}
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidateOnAnimation();
		} else if (mScrollState == SCROLL_STATE_SETTLING) {
			setScrollState(SCROLL_STATE_IDLE);
		}
	}

	private void setScrollState(int state) {
		if (mScrollState != state) {
			mScrollState = state;
			if (mOnPageChangeListener != null) {
				mOnPageChangeListener.onPageScrollStateChanged(state);
			}
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int w = getWidth();
		if (mOnPageChangeListener != null && w > 0) {
			// Splits the scroll into a page and an offset: l = 1620 at width 1080 gives page 1,
			// offset 0.5 and 540 px.
			mOnPageChangeListener.onPageScrolled(l / w, l % w / (float) w, l % w);
		}
	}
}
