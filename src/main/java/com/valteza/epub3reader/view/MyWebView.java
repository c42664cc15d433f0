/*
 * Extends WebView with a scroll-position SeekBar, tap detection, text-selection hooks and overlay
 * icons for comments and bookmarks. Scrolling moves the SeekBar, dragging the SeekBar scrolls the
 * page, and the two directions are kept apart by the fromUser and startTrackingTouch checks. Each
 * one fades the bar in and restarts a one-second hide timer. Action modes started here are wrapped
 * so that their start and end toggle the edit flag and the host's SelectionController. While the
 * edit flag is set, canScrollVer and canScrollHor report true.
 */
package com.valteza.epub3reader.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyWebView extends WebView{
	
	
	public final static String TAG = "MyWebView";
	/**
	 * Host hook called when a wrapped action mode is created and when it is destroyed. It must be
	 * set through setSelectionController before any selection starts, because it is called without
	 * a null check.
	 */
	public static interface SelectionController{
		void showSelectionController();
		void dismissSelectionController();
	}

	public MyWebView(Context context) {
		super(context);
		this.init(context);
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
	}

	public MyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(context);
	}
	
	boolean init = false;
	private void init(Context context){
		if(init==false){
			init = true;
		}
	}
	
	SeekBar seekBar;
	boolean startTrackingTouch = false;
	/**
	 * Delayed message 0 drives auto-hide. Every sender first removes pending messages, so only the
	 * latest timer fires, and the bar hides 1000 ms after the last scroll or drag.
	 */
	Handler hideSeekBar = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(seekBar!=null){
				hideSeekBar();
			}
			
		}
		
	};
	
	private AlphaAnimation mHideAnimation = null;
	private AlphaAnimation mShowAnimation = null;
	
	/**
	 * Once the fade-out ends, alpha is left at 0 and the view is marked INVISIBLE. showSeekBar's
	 * visibility check then lets a later scroll fade the bar back in.
	 */
	Animation.AnimationListener mHideAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			Log.d(TAG, "onAnimationEnd");
			seekBar.setAlpha(0);
			seekBar.clearAnimation();
			seekBar.setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * The view's own alpha is already 1 by this point, so clearing the filled-after animation
	 * leaves the bar fully visible.
	 */
	Animation.AnimationListener mShowAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			seekBar.clearAnimation();
		}
	};
	
	/**
	 * Stops any fade-in and lazily builds a 300 ms fade-out. While a fade-out runs the bar is
	 * still VISIBLE, so a repeated call restarts it. After it ends the bar is INVISIBLE and the
	 * call does nothing.
	 */
	private void hideSeekBar(){
		Log.d(TAG, "hideSeekBar");
		if(mShowAnimation!=null){
			mShowAnimation.cancel();
		}
		
		if (mHideAnimation == null) { 
            mHideAnimation = new AlphaAnimation(1.0f, 0.0f); 
            mHideAnimation.setDuration(300); 
            mHideAnimation.setFillAfter(true); 
            mHideAnimation.setAnimationListener(mHideAnimationListener);
        }
		if(seekBar.getVisibility()!=View.INVISIBLE){
			mHideAnimation.cancel();
	        seekBar.startAnimation(mHideAnimation);
		}
	}
	
	
	/**
	 * Makes the bar visible and fully opaque before starting the 300 ms fade-in. It only acts when
	 * the bar is not already VISIBLE.
	 */
	private void showSeekBar(){
		Log.d(TAG, "showSeekBar");
		if(mHideAnimation!=null){
			mHideAnimation.cancel();
		}
		
		if (mShowAnimation == null) { 
			mShowAnimation = new AlphaAnimation(0.0f, 1.0f); 
			mShowAnimation.setDuration(300); 
			mShowAnimation.setFillAfter(true); 
			mShowAnimation.setAnimationListener(mShowAnimationListener);
        }
		
		if(seekBar.getVisibility()!=View.VISIBLE){
			seekBar.setVisibility(View.VISIBLE);
			seekBar.setAlpha(1);
			mShowAnimation.cancel();
			seekBar.startAnimation(mShowAnimation);
		
		}
	}
	
	
	/**
	 * Treats progress as 0 to 255 over the scrollable height. startTrackingTouch stays true during
	 * a drag, so onScrollChanged leaves the progress alone while the user holds the thumb.
	 */
	public void setSeekBar(SeekBar seekBar){
		this.seekBar = seekBar;
		
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				startTrackingTouch = false;
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				startTrackingTouch = true;
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser){//是由用户拖动的而不是由于滚动带动的
					int x = computeHorizontalScrollOffset();
					// Example: content range 2000, view height 800, progress 128 gives
					// 1200*128/255 = 602 with integer division. The horizontal offset is kept.
					int y = (computeVerticalScrollRange()-getHeight())*progress/255;
					scrollTo(x, y);
					//隐藏
					hideSeekBar.removeMessages(0);
					hideSeekBar.sendEmptyMessageDelayed(0, 1000);
				}
			}
		});
	}
	

	public void applyAfterMoveFix(){}
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		Log.d(TAG, String.format("onScrollChanged(%s, %s, %s, %s)", l, t, oldl, oldt));
		super.onScrollChanged(l, t, oldl, oldt);
		

		int dis = Math.abs(t-oldt);
		if(dis>1){

			// Skipping the case where the range equals the height avoids a division by zero below.
			// Example: offset 600, range 2000, height 800 gives 600*255/1200 = 127.
			if(seekBar!=null && startTrackingTouch==false && computeVerticalScrollRange()!=getHeight()){
				//滚动的时候如果有seekBar，就对seekBar的位置进行定位。
				seekBar.setProgress((computeVerticalScrollOffset())*255/(computeVerticalScrollRange()-getHeight()));
				showSeekBar();
				//隐藏
				hideSeekBar.removeMessages(0);
				hideSeekBar.sendEmptyMessageDelayed(0, 1000);
			}
			
		}
		
	}
	
	/**
	 * Logs every item title. Calling it before and after the super call shows what the superclass
	 * added to the menu.
	 */
	private void print(ContextMenu menu){
		for (int i = 0; i < menu.size(); i++) {
			Log.d(TAG, "i="+i+";"+menu.getItem(i).getTitle());
		}
	}
	
	@Override
	public boolean showContextMenu(float x, float y) {
		Log.d(TAG, "showContextMenu");
		return super.showContextMenu(x, y);
	}
	
	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		Log.d(TAG, "onCreateContextMenu");
		print(menu);
		super.onCreateContextMenu(menu);
		print(menu);
	}
	
	@Override
	public boolean showContextMenuForChild(View originalView, float x, float y) {
		Log.d(TAG, "showContextMenuForChild");
		return super.showContextMenuForChild(originalView, x, y);
	}
	@Override
	public boolean showContextMenu() {
		Log.d(TAG, "showContextMenu");
		return super.showContextMenu();
	}
	@Override
	public void createContextMenu(ContextMenu menu) {
		Log.d(TAG, "createContextMenu");
		print(menu);
		super.createContextMenu(menu);
		print(menu);
	}
	
	
	@Override
	public boolean showContextMenuForChild(View originalView) {
		Log.d(TAG, "showContextMenuForChild");
		return super.showContextMenuForChild(originalView);
	}
	
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		Log.d(TAG, "startActionMode(ActionMode.Callback callback)");
		actionMode = super.startActionMode(new MyCallBack2(callback));
		return actionMode;
		
	}
	ActionMode actionMode;
	/**
	 * Finishing the mode runs the wrapper's onDestroyActionMode, which clears edit and dismisses
	 * the controller. The reference is then dropped, so a second call does nothing.
	 */
	public void endSelectionMode(){
		if(actionMode!=null){
			actionMode.finish();
			actionMode = null;
		}
	}
	
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback, int type) {
		Log.d(TAG, "startActionMode(ActionMode.Callback callback, int type)");
		// A callback that is already a MyCallBack2 is passed through, so it is never wrapped
		// twice.
		actionMode = super.startActionMode(callback instanceof MyCallBack2 ? callback : new MyCallBack2(callback), type);
		return actionMode;
	}
	
	@Override
	public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback) {
		Log.d(TAG, "startActionModeForChild(View originalView, ActionMode.Callback callback)");
		return super.startActionModeForChild(originalView, callback);
	}
	
	@Override
	public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback, int type) {
		Log.d(TAG, "startActionModeForChild(View originalView, ActionMode.Callback callback, int type)");
		return super.startActionModeForChild(originalView, callback, type);
	}
	
	ClickHandler clickHandler;
	/**
	 * Counts a gesture as a tap when the largest x or y drift from the down point stays under 4 px
	 * and up comes within 1000 ms of down. Example: down at (100,100), move to (102,103), up at
	 * (101,101) after 300 ms gives a drift of 3, so onClick fires. Despite its name, min_distance
	 * holds a maximum.
	 */
	class ClickHandler{
		OnClickListener onClickListener;
		float start_x;
		float start_y;
		long time;
		final float judder = 4;
		float min_distance = 0;
		ClickHandler(OnClickListener onClickListener){
			this.onClickListener = onClickListener;
		}
		
		void handle(MotionEvent event){
			if(event.getAction()==MotionEvent.ACTION_DOWN){
					start_x = event.getX();
					start_y = event.getY();
					time = SystemClock.elapsedRealtime();
					min_distance = 0;
			}
			
			if(event.getAction()==MotionEvent.ACTION_MOVE){
				min_distance = Math.max(Math.abs(event.getX()-start_x), min_distance);
				min_distance = Math.max(Math.abs(event.getY()-start_y), min_distance);
			}
			
			if(event.getAction()==MotionEvent.ACTION_UP){
				min_distance = Math.max(Math.abs(event.getX()-start_x), min_distance);
				min_distance = Math.max(Math.abs(event.getY()-start_y), min_distance);
				if(min_distance<judder && SystemClock.elapsedRealtime()-time<1000 && onClickListener!=null){
					onClickListener.onClick(MyWebView.this);
					Log.d(TAG, "ClickHandler");
				}
			}
		}
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(clickHandler!=null){
			clickHandler.handle(event);
		}
		
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			//先滚动1像素再滚回原位，触发重绘
			int temp_ScrollY = getScrollY(); 
			scrollTo(getScrollX(), temp_ScrollY+1); 
			scrollTo(getScrollX(), temp_ScrollY); 
		}
		
		return super.onTouchEvent(event);
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		clickHandler = new ClickHandler(l);
	}
	
	/**
	 * In edit mode both directions always count as scrollable. Otherwise a zero scrollable range
	 * returns false, and forward scrolling stops 1 px early. Example: range 1200 at offset 1199
	 * returns false.
	 */
	public boolean canScrollVer(int direction) {
		if(edit){
			return true;
		}
		final int offset = computeVerticalScrollOffset();
		final int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
		if (range == 0) return false;
		if (direction < 0) {
			return offset > 0;
		} else {
			return offset < range - 1;
		}
	}
    
    public boolean canScrollHor(int direction) {
    	if(edit){
			return true;
		}
		final int offset = computeHorizontalScrollOffset();
		final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
		if (range == 0) return false;
		if (direction < 0) {
			return offset > 0;
		} else {
			return offset < range - 1;
		}
	}
    

	
	
	/**
	 * Set while a wrapped action mode is alive, through showSelectionController and
	 * dismissSelectionController.
	 */
	private boolean edit = false;
	public boolean edit() {
		return edit;
	}
	
	public void edit(boolean edit) {
		this.edit = edit;
	}
	
	
	SelectionController selectionController;
	public void setSelectionController(SelectionController selectionController) {
		this.selectionController = selectionController;
	}
	
	private void showSelectionController() {
		edit = true;
		selectionController.showSelectionController();
    }
	
	private void dismissSelectionController() {
		edit = false;
		selectionController.dismissSelectionController();
    }
	

	/**
	 * Every view in this list must have an entry in locations, because the comparator and
	 * updateComment read it without a null check.
	 */
	List<ImageView> imageViews = new ArrayList<ImageView>();
	
	Map<ImageView, Location> locations = new HashMap<ImageView, Location>();
	/**
	 * Sorts top to bottom, then left to right within a row.
	 */
	Comparator comparator = new Comparator<ImageView>() {
		@Override
		public int compare(ImageView lhs, ImageView rhs) {
			Location location0 = locations.get(lhs);
			Location location1 = locations.get(rhs);
			int compare = 0;
			if(location0.y>location1.y){
				compare = 1;
			}
			else if(location0.y==location1.y){
				if(location0.x>location1.x) compare = 1;
				else if(location0.x==location1.x) compare = 0;
				else compare = -1;
			}else{
				compare = -1;
			}
			return compare;
		}
	};
	
	/**
	 * Returns the live list, so callers see and can alter later changes.
	 */
	public List<ImageView> getCommentViews() {
		return imageViews;
	}
	
	/**
	 * The view is always placed at the right edge. x only affects sort order.
	 */
	public void addComment(ImageView imageView, int x, int y, int width, int height){
		imageViews.add(imageView);
		locations.put(imageView, new Location(x, y, width, height));
		updateComment();
	}
	

	
	public void removeComment(ImageView imageView){
		imageViews.remove(imageView);
		locations.remove(imageView);
		this.removeView(imageView);
		updateComment();
	}
	
	
	/**
	 * Stacks comment icons down the right edge without overlap. Each icon goes at its own y, or
	 * just below the previous one if that is lower. Example: icons at y=100 and y=120, both 40
	 * high, land at 100 and 140. With a view width of 800 and an icon width of 30, x is 800-30-5 =
	 * 765.
	 */
	private void updateComment(){
		int min_y = 0;
		Collections.sort(imageViews, comparator);
		for (ImageView imageView : imageViews) {
			Location location = locations.get(imageView);
			int measure_x = this.getWidth()-location.width-5;
			location.measure_x = measure_x;
			int measure_y = 0;
			if(location.y>=min_y){
				measure_y = location.y;
			}else{
				measure_y = min_y;
			}
			location.measure_y = measure_y;
			min_y = measure_y+location.height;
			LayoutParams layoutParams = (LayoutParams) imageView.getLayoutParams();
			// A view with no layout params or not attached here has not been added yet. Otherwise it
			// is only moved, and layout is only requested when its position actually changed.
			if(layoutParams==null || imageView.getParent()!=this){
				layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, location.measure_x, location.measure_y);
				this.addView(imageView, layoutParams);
			}else{
				if(layoutParams.x!=location.measure_x || layoutParams.y!=location.measure_y){
					layoutParams.x = location.measure_x;
					layoutParams.y = location.measure_y;
					this.requestLayout();
				}
			}
			
		}
	}
	
	/**
	 * x, y, width and height are the requested placement. measure_x and measure_y are the resolved
	 * position written by updateComment.
	 */
	class Location{
		int x;
		int y;
		int width;
		int height;
		int measure_x;
		int measure_y;
		public Location(int x, int y, int width, int height) {
			super();
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
	}
	
	@Override
	public void removeAllViews() {
		imageViews.clear();
		locations.clear();
		super.removeAllViews();
		System.gc();
	}
	
	/**
	 * Detaches only comment icons. Other children, such as bookmarks, stay.
	 */
	public void removeAllComments(){
		for (ImageView imageView : imageViews) {
			this.removeView(imageView);
		}
		imageViews.clear();
		locations.clear();
		System.gc();
	}

	
	
	
	List<ImageView> bookmarkViews = new ArrayList<ImageView>();
	public List<ImageView> getBookmarkViews() {
		return bookmarkViews;
	}
	
	/**
	 * Places the bookmark flush with the right edge at the given y, with no sorting or stacking.
	 * Only y and width affect placement.
	 */
	public void addBookmark(ImageView imageView, int x, int y, int width, int height){
		bookmarkViews.add(imageView);
		int dp_x = this.getWidth()-width;
		int dp_y = y;
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, dp_x, dp_y);
		this.addView(imageView, layoutParams);
	}
	
	public void removeBookmark(ImageView imageView){
		bookmarkViews.remove(imageView);
		this.removeView(imageView);
	}
	
	public void removeAllBookmarks(){
		for (ImageView imageView : bookmarkViews) {
			this.removeView(imageView);
		}
		bookmarkViews.clear();
		System.gc();
	}
	

	//销毁后不再执行脚本或加载页面
	boolean destroy = false; 
	/**
	 * After destroy the script is dropped silently, and resultCallback is never invoked.
	 */
	@TargetApi(19)
	@Override
	public void evaluateJavascript(String script,ValueCallback<String> resultCallback) {
		if(!destroy){
			super.evaluateJavascript(script, resultCallback);
		}
	};
	
	@Override
	public void loadUrl(String url) {
		if(!destroy){
			super.loadUrl(url);
		}
	}
	
	@Override
	public void destroy() {
		destroy = true;
		super.destroy();
	}
	
	
	
	/**
	 * Tries the public selectText method through reflection, then emulateShiftHeld. If both fail,
	 * it dispatches a synthetic left-shift key-down and shows a toast. getMethod finds only public
	 * methods, so a missing or hidden method falls through to the next attempt.
	 */
	public void startTextSelection() {
		try{
			Method selectText = WebView.class.getMethod("selectText");
			selectText.invoke(this);
			Log.d(TAG, "startTextSelection1");
		}catch(Exception e){
			try{
				Method emulateShiftHeld = WebView.class.getMethod("emulateShiftHeld");
				emulateShiftHeld.invoke(this);
				Log.d(TAG, "startTextSelection2");
			}catch(Exception e2){
				KeyEvent shiftPressEvent = new KeyEvent(0,0, KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_SHIFT_LEFT,0,0);
				shiftPressEvent.dispatch(this);
				Toast.makeText(getContext(), "startTextSelection", 1).show();
				
			}
		};
		
	}
	
	
	/**
	 * Delegating wrapper. On create it shows the controller before delegating, then blanks the
	 * title and clears the menu, so the bar shows no items while the delegate's result is still
	 * returned. On destroy it dismisses the controller before delegating.
	 */
	class MyCallBack2 implements ActionMode.Callback{
		ActionMode.Callback mCallback;
		
		public MyCallBack2(ActionMode.Callback callback) {
			this.mCallback = callback;
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			Log.d(TAG, "onCreateActionMode");
			showSelectionController();
			boolean result = mCallback.onCreateActionMode(mode, menu);
			mode.setTitle("");
			mode.getMenu().clear();
			return result; 
		}
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			Log.d(TAG, "onPrepareActionMode");
			return mCallback.onPrepareActionMode(mode, menu);
		}
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			Log.d(TAG, "onActionItemClicked");
			return mCallback.onActionItemClicked(mode, item);
		}
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			Log.d(TAG, "onDestroyActionMode");
			dismissSelectionController();
			mCallback.onDestroyActionMode(mode);
		}
		
	};
	
	/**
	 * Stand-alone callback with no delegate. It keeps the mode alive with whatever menu it is
	 * given, handles no item clicks, and toggles the selection controller like MyCallBack2.
	 */
	class MyCallBack implements ActionMode.Callback{
		ActionMode.Callback mCallback;
		
		public MyCallBack(ActionMode.Callback callback) {
			this.mCallback = callback;
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			Log.d(TAG, "onCreateActionMode");
			showSelectionController();
			return true; 
		}
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			Log.d(TAG, "onPrepareActionMode");
			return true;
		}
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			Log.d(TAG, "onActionItemClicked");
			return false;
		}
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			Log.d(TAG, "onDestroyActionMode");
			dismissSelectionController();
		}
		
	};
	
}
