/*
 * A reader settings menu shown as a full-screen popup over a parent view. It offers a brightness
 * slider, font and background dropdown lists, word-size stepping and a page-mode toggle.
 * show(callBack) stores the callback, reads the saved preferences through SPUtils and replays each
 * one through a change method. Each change method updates its widget, notifies the callback and
 * saves the value only when the callback returns true. The dropdowns are built on first use, and
 * one touch interceptor shared by the popups closes the whole menu on a press outside its panels,
 * with isShow tracking visibility.
 */
package com.valteza.epub3reader.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.valteza.epub3reader.R;
import com.valteza.epub3reader.Setting;
import com.valteza.epub3reader.utils.SPUtils;

/**
 * Serves as the click listener for every menu control and as the touch interceptor of each popup
 * it creates.
 */
public class MenuPanelPop implements OnClickListener, OnTouchListener {
	
	/**
	 * SharedPreferences keys for the four saved settings; init reads them and the change methods
	 * write them.
	 */
	public static final String BACKGROUND="Background";
	public static final String FONT="Font";
	public static final String WORD_SIZE="WordSize";
	public static final String PAGE_MODE="PageMode";
	
	private SeekBar seekBar;
	private View contentView;
	private ImageView iv_pageMode_hor,iv_pageMode_ver;
	private PopupWindow topPopupwindow, leftPopupwindow, rightPopupwindow,fontPopupwindow,bgPopupwindow;
	private LinearLayout llyt_top,llyt_left,llyt_right;
	private ImageView iv_right_back,iv_background;
	private TextView tv_font;
	/**
	 * The saved value is the font name itself, matched back by findFontPosition, while the
	 * callback also receives the index.
	 */
	private String[] fonts = { "微软雅黑", "华文中宋", "方正兰亭", "方正楷体", "方正硬笔" };
	/**
	 * ARGB colours; the saved value is the colour int, not its index, so an entry whose value
	 * changes makes a saved choice fall back to index 2.
	 */
	private int[] colors = {0xFFC7EECC,0xFFEBEBE4,0xFFE3EDCD,0xFFFAF9DE,0xFF131313};
	private LayoutInflater inflate;
	private Context mContext;
	private CallBack callBack;
	/**
	 * Font dropdown rows; a ViewHolder kept in each row's tag lets recycled rows skip the
	 * findViewById lookup.
	 */
	BaseAdapter fontAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return fonts.length;
		}

		@Override
		public String getItem(int position) {
			return fonts[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String font = getItem(position);
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflate.inflate(R.layout.pop_font_list_item, parent, false);
				holder.tv_font = (TextView) convertView.findViewById(R.id.tv_font);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_font.setText(font);
			return convertView;
		}

		class ViewHolder {
			TextView tv_font;
		}
	};
	BaseAdapter bgAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return colors.length;
		}

		@Override
		public String getItem(int position) {
			// Gives the colour as a decimal string that getView parses back; negative ARGB ints
			// such as 0xFFC7EECC round-trip because the string keeps the minus sign.
			return colors[position]+"";
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			String colorthat=getItem(position);
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflate.inflate(R.layout.pop_bg_list_item, viewGroup, false);
				holder.iv_bg=(ImageView) convertView.findViewById(R.id.iv_background);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.iv_bg.setImageDrawable(new ColorDrawable(Integer.parseInt(colorthat)));
			return convertView;
		}

		class ViewHolder {
			ImageView iv_bg;
		}
	};
	/**
	 * Anchor that the top popup is shown over.
	 */
	private View mParentView;
	/**
	 * Stays -1 until init applies a size; changeWordSize(boolean) treats a value not in wordSizes
	 * as index -1.
	 */
	private int wordSize=-1;
	/**
	 * Ascending sizes; the plus and minus buttons move one slot at a time.
	 */
	private int [] wordSizes = new int[]{8,12,16,18,20,22,24,28};
	public MenuPanelPop(){
		initView();
	}
	public MenuPanelPop(Context context, View view) {
		mContext = context;
		mParentView = view;
		initView();
	}

	/**
	 * The dismiss listener clears isShow, so isShowing stays correct when the popup closes through
	 * a path other than dismiss().
	 */
	private void initPopupwindow() {
		topPopupwindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		initPopupwindow(topPopupwindow, contentView);
		topPopupwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				isShow = false;
			}
		});
	}

	/**
	 * Has to run in both constructors, because every other method uses the views found here.
	 */
	private void initView() {

		inflate = LayoutInflater.from(mContext);
		contentView = inflate.inflate(R.layout.menu_panel, null);

		seekBar = (SeekBar) contentView.findViewById(R.id.seek_light);
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if(fromUser){Setting.getInstance().setScreenBrightness(progress);}
				if (callBack != null) {callBack.changeLight(progress);}
			}
		});
		tv_font = (TextView) contentView.findViewById(R.id.tv_font);
		iv_background = (ImageView) contentView.findViewById(R.id.iv_background);
		tv_font.setOnClickListener(this);
		iv_background.setOnClickListener(this);
		llyt_top = (LinearLayout) contentView.findViewById(R.id.llyt_menu_top);
		llyt_left = (LinearLayout) contentView.findViewById(R.id.llyt_menu_left);
		llyt_right = (LinearLayout) contentView.findViewById(R.id.llyt_menu_right);
		iv_right_back = (ImageView) contentView.findViewById(R.id.iv_menu_right_back);

		contentView.findViewById(R.id.iv_wordsize_plus).setOnClickListener(this);
		contentView.findViewById(R.id.iv_wordsize_minus).setOnClickListener(this);
		iv_pageMode_hor = (ImageView) contentView.findViewById(R.id.iv_pagemode_hor);
		iv_pageMode_hor.setOnClickListener(this);
		iv_pageMode_ver = (ImageView) contentView.findViewById(R.id.iv_pagemode_ver);
		iv_pageMode_ver.setOnClickListener(this);
		contentView.findViewById(R.id.iv_back).setOnClickListener(this);
		contentView.findViewById(R.id.iv_menu_right_back).setOnClickListener(this);
		contentView.findViewById(R.id.llyt_comment).setOnClickListener(this);
		contentView.findViewById(R.id.llyt_listen_read).setOnClickListener(this);
		contentView.findViewById(R.id.llyt_search).setOnClickListener(this);
		contentView.findViewById(R.id.llyt_bookmark).setOnClickListener(this);
		contentView.findViewById(R.id.llyt_menu_left).setOnClickListener(this);
	}
	
	/**
	 * Runs on every show, so the callback receives all current settings each time the menu opens.
	 */
	private void init(){
		int wordsize=-1;
		Object _wordsize = SPUtils.get(mContext, WORD_SIZE, -1);
		if(_wordsize!=null&&_wordsize instanceof Integer){
			wordsize=(Integer)_wordsize;
		}
		int background=-1;
		Object _background = SPUtils.get(mContext, BACKGROUND,-1);
		if(_background!=null&&_background instanceof Integer){
			background=(Integer)_background;
		}
		String font="";
		Object _font = SPUtils.get(mContext, FONT,"");
		if(_font!=null&&_font instanceof String){
			font = (String)_font;
		}
		boolean pagemode=true;
		Object _pagemode = SPUtils.get(mContext, PAGE_MODE,true);
		if(_pagemode!=null&&_pagemode instanceof Boolean){
			pagemode = (Boolean)_pagemode;
		}
		// Example: a saved size of 16 maps to position 2 and changeWordSize(16); a saved 15 or the
		// default -1 matches nothing and also gives position 2, so 16.
		int position=findBackgroundOrWordSizePosition(wordsize,wordSizes);
		changeWordSize(wordSizes[position]);
		// The default -1 matches no colour, so a first run applies colors[2].
		position=findBackgroundOrWordSizePosition(background,colors);
		changeBackground(position);
		position=findFontPosition(font);
		changeFont(position);
		changePageMode(pagemode);
		screenBrightness_check();
	}
	
	/**
	 * A null, empty or unknown name gives index 0, the first font.
	 */
	private int findFontPosition(String font){
		int index=0;
		if(font!=null&&!"".equals(font)){
			for(int i=0;i<fonts.length;i++){
				if(font.equals(fonts[i])){
					index=i;
					break;
				}
			}
		}
		return index;
	}
	
	// Falls back to index 2 when the value is not in the array
	private int findBackgroundOrWordSizePosition(int color,int[] a){
		int index=2;
		if(a!=null&&a.length>0){
			for(int i=0;i<a.length;i++){
				if(color==a[i]){
					index=i;
					break;
				}
			}
		}
		return index;
	}

	/**
	 * The selection highlight changes at once, but the mode is saved only when the callback
	 * accepts it.
	 */
	private void changePageMode(boolean b){
		pageMode(b);
		if(callBack!=null){
			 boolean nb= callBack.changePageMode(b);
			 if(nb){
				 SPUtils.put(mContext, PAGE_MODE, b);
			 }
		}
	}
	
	private void changeFont(int position){
		tv_font.setText(fonts[position]);
		if (callBack != null) {
			boolean b= callBack.changeFont(fonts[position],position);
			if(b){
				SPUtils.put(mContext, FONT, fonts[position]);
			}
		}
	}
	/**
	 * p indexes colors, so it must be 0 to 4; the dropdown position and
	 * findBackgroundOrWordSizePosition both give such an index.
	 */
	private void changeBackground(int p){
		iv_background.setImageDrawable(new ColorDrawable(colors[p]));
		if (callBack != null) {
			 boolean b = callBack.changeBackground(colors[p],p);
			 if(b){
				 SPUtils.put(mContext, BACKGROUND,colors[p]);
			 }
		}
	}
	
	private void changeWordSize(int p){
		wordSize=p;
		if(callBack!=null){
			 boolean b= callBack.changeWordSize(wordSize);
			 if(b){
				 SPUtils.put(mContext, WORD_SIZE, wordSize);
			 }
		}
	}
	
	/**
	 * Setting holds -1 until a brightness is known. The system brightness setting, or 120 if it
	 * cannot be read, is then used and cached before the slider is positioned.
	 */
	private void screenBrightness_check(){
		int ScreenBrightness = Setting.getInstance().getScreenBrightness();
		if (ScreenBrightness == -1) {
			ScreenBrightness = Settings.System.getInt(mContext.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS,
					120);
			Setting.getInstance().setScreenBrightness(ScreenBrightness);
		}
		seekBar.setProgress(ScreenBrightness);
	}

	/**
	 * Built on first open and sized to tv_font's width at that moment; the width is not updated
	 * afterwards.
	 */
	private void initFontPopupwindow() {
		View fontView = inflate.inflate(R.layout.pop_layout, null);
		fontPopupwindow = new PopupWindow(fontView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		fontPopupwindow.setWidth(tv_font.getWidth());
		ListView fontListView = (ListView) fontView.findViewById(R.id.pop_list);
		fontListView.setAdapter(fontAdapter);
		fontListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a font applies it and closes only the dropdown, leaving the menu open.
				changeFont(position);
				fontPopupwindow.dismiss();
			}
		});
		initPopupwindow(fontPopupwindow, fontView);
	}

	/**
	 * A root view whose id is pop_layout gets the list background; the full-screen menu gets a
	 * transparent one. Every popup shares this as its touch interceptor.
	 */
	private void initPopupwindow(PopupWindow popupWindow, View view) {
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchInterceptor(this);
		int id = view.getId();
		if (id == R.id.pop_layout) {
			popupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.pop_list_bg));
		} else {
			popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		}
	}

	private void initBgPopupwindow() {
		View bgView = LayoutInflater.from(mContext).inflate(R.layout.pop_layout, null);
		bgPopupwindow = new PopupWindow(bgView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		bgPopupwindow.setWidth(iv_background.getWidth());
		ListView bgListView = (ListView) bgView.findViewById(R.id.pop_list);
		bgListView.setAdapter(bgAdapter);
		bgListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				changeBackground(position);
				bgPopupwindow.dismiss();
			}
		});
		initPopupwindow(bgPopupwindow, bgView);
	}

	/**
	 * True when the press lies left of the left panel's right edge, right of the right panel's
	 * left edge, or above the top panel's bottom. For example, with the left panel ending at x =
	 * 200, a press at x = 150 counts as on the menu.
	 */
	public boolean isTouchMenu(View v, MotionEvent event) {
		boolean returnValue = false;
		if (v != null) {
			float x = event.getX();
			float y = event.getY();
			if (llyt_left.getRight() > x || x > llyt_right.getLeft() || y < llyt_top.getBottom()) {
				returnValue = true;
			}
		}
		return returnValue;
	}

	/**
	 * Returns false so the popup still handles the event after this check.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && !isTouchMenu(v, event) && isShow) {
			dismiss();
		}
		return false;
	}

	/**
	 * A second tap on the anchor closes the dropdown it opened.
	 */
	private void showFontPopupwindow() {
		if (fontPopupwindow == null) {
			initFontPopupwindow();
		}
		if (!fontPopupwindow.isShowing()) {
			fontPopupwindow.showAsDropDown(tv_font, 0, 0);
		} else {
			fontPopupwindow.dismiss();
		}
	}

	private void showBgPopupwindow() {
		if (bgPopupwindow == null) {
			initBgPopupwindow();
		}
		if (!bgPopupwindow.isShowing()) {
			bgPopupwindow.showAsDropDown(iv_background, 0, 0);
		} else {
			bgPopupwindow.dismiss();
		}
	}
	
	private void pageMode(boolean b){
		if(b){
			iv_pageMode_hor.setSelected(true);
			iv_pageMode_ver.setSelected(false);
		}else{
			iv_pageMode_hor.setSelected(false);
			iv_pageMode_ver.setSelected(true);
		}
	}

	/**
	 * Examples: from 16 (index 2), plus gives 18 and minus gives 12. At 28 (index 7) plus stays
	 * 28, and at 8 minus stays 8. For a size not in the list (index -1), plus gives 12 and minus
	 * gives 8.
	 */
	private void changeWordSize(boolean plus) {
		int index=-1;
		for(int i=0;i<wordSizes.length;i++){
			if(wordSize==wordSizes[i]){
				index=i;
				break;
			}
		}
		if (plus) {
			if(index<1){
				changeWordSize(wordSizes[1]);
			}else if (index==wordSizes.length-1){
				changeWordSize(wordSizes[index]);
			}else{
				changeWordSize(wordSizes[index+1]);
			}
		} else {
			if(index<1){
				changeWordSize(wordSizes[0]);
			}else if(index<wordSizes.length){
				changeWordSize(wordSizes[index-1]);
			}
		}
	}

	/**
	 * The word-size, page-mode and bookmark controls return early and keep the menu open. Every
	 * other control except the two dropdown anchors closes the menu first.
	 */
	public void onClick(View v) {

		String className = "";
		int id = v.getId();
		if (id == R.id.iv_background) {
			showBgPopupwindow();
		} else if (id == R.id.tv_font) {
			showFontPopupwindow();
		} else if (id == R.id.iv_back) {
			if (callBack != null) {callBack.back();}
		} else if (id == R.id.iv_menu_right_back) {
			if (callBack != null) {callBack.back();}
		} else if (id == R.id.iv_wordsize_plus) {
			changeWordSize(true);
			return;
		} else if (id == R.id.iv_wordsize_minus) {
			changeWordSize(false);
			return;
		} else if (id == R.id.iv_pagemode_hor) {
			changePageMode(true);
			return;
		} else if (id == R.id.iv_pagemode_ver) {
			changePageMode(false);
			return;
		} else if (id == R.id.llyt_comment) {
			className = "";
		} else if (id == R.id.llyt_listen_read) {
			if (callBack != null) {callBack.soundReading();}
		} else if (id == R.id.llyt_search) {
			className = "";
		} else if (id == R.id.llyt_bookmark) {
			if (callBack != null) {callBack.bookMark();}
			return;
		} else if (id == R.id.llyt_menu_left) {
			className = "";
		}
		// The dropdown anchors sit inside the menu, so closing it here would close the dropdown
		// they just toggled.
		if (id == R.id.iv_background || id == R.id.tv_font) {
			return;
		}
		dismiss();
		// jump is called only when a branch set a non-empty className and a callback is present;
		// otherwise the toast is shown.
		if (className != null && !"".equals(className) && callBack != null) {
			callBack.jump(className);
		} else {
			Toast.makeText(mContext, "跳转了", 0).show();
		}

	}

	/**
	 * Set by show and cleared by dismiss or the top popup's dismiss listener.
	 */
	private boolean isShow = false;

	/**
	 * The callback is stored before init so that the restored settings reach it; when already
	 * shown, only the settings are reapplied.
	 */
	public void show(CallBack callBack) {
		this.callBack=callBack;
		init();
		if (topPopupwindow == null) {
			initPopupwindow();
		}
		if (!isShow) {
			showPop(topPopupwindow, mParentView, Gravity.CENTER, 0, 0);
		}
		isShow = true;
	}

	/**
	 * Skips a popup that is already on screen.
	 */
	private void showPop(PopupWindow popupWindow, View parent, int gravity, int x, int y) {
		if (!popupWindow.isShowing()) {
			popupWindow.showAtLocation(parent, gravity, x, y);
		}
	}

	/**
	 * Closes the dropdowns first, then the top popup only if it was marked shown. The flag is
	 * reset even if the dismiss listener already cleared it.
	 */
	public void dismiss() {
		if (fontPopupwindow != null && fontPopupwindow.isShowing()) {fontPopupwindow.dismiss();}
		if (bgPopupwindow != null && bgPopupwindow.isShowing()) {bgPopupwindow.dismiss();}
		if (isShow) {topPopupwindow.dismiss();}
		isShow = false;
	}
	
	public boolean isShowing(){return isShow;}

	/**
	 * For the change methods, returning true saves the new value. The results of back, bookMark,
	 * changeLight, soundReading and jump are not used here.
	 */
	public interface CallBack {
		boolean back();
		boolean bookMark();
		boolean changeBackground(int color,int position);
		boolean changeFont(String font,int position);
		boolean changeLight(int progress);
		boolean soundReading();
		boolean changePageMode(boolean b);
		boolean changeWordSize(int wordSize);
		boolean jump(String tag);
	}
}
