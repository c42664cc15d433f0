/*
 * Builds the reader's overlay menu: a panel holding a brightness slider, font and background
 * dropdowns, text-size buttons, speech controls, and entries for search, table of contents,
 * bookmarks, questions and comments. User actions become calls on the host activity through
 * CallBack, and each setting is saved to Setting only when the matching callback returns true. The
 * font dropdown lists fonts found as files in the configured download folder. A sync-task observer
 * registered in onCreate rebuilds that list as font downloads finish. show and dismiss toggle the
 * panel and isShow, and isSoundState chooses between the normal top bar and the speech bar.
 */
package com.valteza.epub3reader.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.comm.test.bean.synctask.TaskInfo;
import com.valteza.epub3reader.Epub3Book;
import com.valteza.epub3reader.ParamBean.TaskType;
import com.valteza.epub3reader.R;
import com.valteza.epub3reader.Setting;
import com.valteza.epub3reader.activity.ContainerActivity;
import com.valteza.epub3reader.db.Bookmark;
import com.valteza.epub3reader.db.Comment;
import com.valteza.epub3reader.db.Highlight;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class MenuPanelFragment extends Fragment implements View.OnClickListener {
	public final String TAG = getClass().getName();

	private View contentView;
	/**
	 * Both popups are rebuilt on every open by their init methods, so dismiss must allow them to
	 * be null until the first open.
	 */
	private PopupWindow fontPopupwindow;
	private PopupWindow bgPopupwindow;

	public MenuPanelFragment() {
	}

	private SeekBar seekBar;
	private TextView tv_font;
	private ImageView iv_background;
	private ImageView iv_pause_or_play;


	private LinearLayout llyt_top;
	private LinearLayout llyt_top2;
	private LinearLayout llyt_right;
	private LinearLayout llyt_left;
	private ImageView iv_right_back;
	private ImageView iv_pageMode_hor;
	private ImageView iv_pageMode_ver;

	/**
	 * Tag values kept on iv_pause_or_play; READ_STATE_PLAY means speech is running and the button
	 * shows the pause icon, so the next click pauses.
	 */
	private final String READ_STATE_PLAY = "play";
	private final String READ_STATE_PAUSE = "pause";

	/**
	 * Chooses which top bar show() displays; cleared in onCreateView and by the stop button, set
	 * when the listen-read entry succeeds.
	 */
	private boolean isSoundState = false;//是否是语音状态

	private CallBack callBack;
	/**
	 * Compared with lowercased file names in updateFont, so it only matches if the resource value
	 * is lowercase too.
	 */
	String fontSuffix ;  //  字体的扩展名，在本地查找的时候有用
	public void setSoundState(boolean isSoundState){
		this.isSoundState = isSoundState;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// callBack stays null when the host does not implement CallBack; every use checks for
		// null, so the menu still opens but forwards nothing.
		if (activity instanceof CallBack)
			callBack = (CallBack) activity;
	}

	private SyncTaskHelper syncTaskHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fontSuffix = getString(R.string.FontSuffix);

		// The helper comes from the activity's getSystemService under a custom name; the observer
		// registered here is removed in onDestroy, so the two must stay paired.
		syncTaskHelper = (SyncTaskHelper) getActivity().getSystemService("synctask_service");
		syncTaskHelper.registerDownloadObserver(dataSetObserver);

	}

	/**
	 * Starts at 0, so the first finished font task seen counts as new; after each refresh it moves
	 * to the current time, so only tasks updated later trigger another one.
	 */
	private long registerTime;
	DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Sync notifications can arrive while the fragment is detached; the work is skipped
			// then.
			if (MenuPanelFragment.this.isAdded()) {
				boolean isRefresh = false;
				List<SyncTaskInfo> tasks = syncTaskHelper.getAllSyncTaskInfo();
				// Every task is gone, and the previous pass counted exactly one finished font
				// task, so the last font was removed and the list is rebuilt.
				if (tasks != null && tasks.size() == 0 && allSyncTaskSize2 == 1) {
					isRefresh = true;
					updateFont();
				}
				if (tasks != null && tasks.size() > 0) {
					allSyncTaskSize = 0;
					// Counts finished font tasks into allSyncTaskSize and refreshes when one of
					// them finished after registerTime.
					for (SyncTaskInfo task : tasks) {
						TaskInfo taskInfo = TaskInfo.parse(task);
						if (taskInfo != null && taskInfo.taskType == TaskType.TYPE_FONT) {
							if (task.progress == 100) {
								// Example: registerTime 0, task finished at 500, so the list
								// refreshes and registerTime becomes now; on the next notification
								// 500 is older, so the task is only counted.
								if (task.updateTime > registerTime) {
									isRefresh = true;
									updateFont();
									registerTime = System.currentTimeMillis();
								}
								allSyncTaskSize++;
							}
						}

					}
					// Fallback refresh when no new finish was seen but the finished count dropped
					// (3 to 2 after a font is deleted) or the previous count was 0, as on the
					// first non-empty pass.
					if (!isRefresh && (allSyncTaskSize < allSyncTaskSize2 || allSyncTaskSize2 == 0)) {
						updateFont();
					}
					// Saved for the next comparison; on an empty task list it keeps its old value.
					allSyncTaskSize2 = allSyncTaskSize;
				}
			}
		}
	};

	private int allSyncTaskSize = 0;
	private int allSyncTaskSize2 = 0;

	/**
	 * Rebuilds fonts as display names: a fixed first entry, then one name for each font file on
	 * disk that is known to Setting, then publishes them to Setting.FONTS and the dropdown.
	 */
	private void updateFont() {
		fonts.clear();
		fonts.add("默认");
		String path = Setting.getInstance().getEpub3ReaderConfig().getDownloadPath();
		File file = new File(path);
		// When storage is not mounted or the folder is missing, fonts is left holding only the
		// first entry, while Setting.FONTS and the adapter keep their old contents.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && file.exists()) {

			// No scheduler is set, so the RxJava chain runs synchronously on this thread and fonts
			// is complete before the array copy below.
			Observable.just(file)
					.flatMap(new Func1<File, Observable<File>>() {
						@Override
						public Observable<File> call(File s) {
							return Observable.from(s.listFiles());
						}
					})
					.filter(new Func1<File, Boolean>() {
						@Override
						public Boolean call(File s) {
							return s.getName().toLowerCase().endsWith(fontSuffix);
						}
					})
					.map(new Func1<File, String>() {
						@Override
						public String call(File file) {
							Log.d("file = ", file.getName());
							return file.getName();
						}
					})
					.subscribe(new Action1<String>() {
						@Override
						public void call(String s) {
							int index = -1;
							// Setting.allFileNames and Setting.allFonts are parallel arrays: a
							// file matching allFileNames[i] adds allFonts[i]. Files not in the
							// table are dropped, and the loop bound requires allFileNames to be at
							// least as long as allFonts.
							for (int i = 0; i < Setting.allFonts.length; i++) {
								if (Setting.allFileNames[i].equals(s)) {
									index = i;
									break;
								}
							}

							if (index != -1)
								fonts.add(Setting.allFonts[index]);
						}
					});

			// Copied into an array because the adapter and item clicks read Setting.FONTS, not
			// this list.
			String[] fs = new String[fonts.size()];
			for (int i = 0; i < fonts.size(); i++) {
				fs[i] = fonts.get(i);

			}

			Setting.setFONTS(fs);
			fontAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Working list filled by updateFont; index 0 is always the fixed first entry.
	 */
	List<String> fonts = new ArrayList<>();

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A recreated view starts in normal, non-speech mode.
		isSoundState = false;
		contentView = inflater.inflate(R.layout.menu_panel, container, false);
		// The root receives clicks too; onClick only dismisses for the rlyt_menu_panel id.
		contentView.setOnClickListener(this);
		seekBar = (SeekBar) contentView.findViewById(R.id.seek_light);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags are saved; the programmatic setProgress in screenBrightness_check
				// still reaches changeLight, so the host applies the stored brightness when the
				// view is created.
				if (fromUser) {
					Setting.getInstance().setScreenBrightness(progress);
				}

				if (callBack != null) callBack.changeLight(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		tv_font = (TextView) contentView.findViewById(R.id.tv_font);
		iv_background = (ImageView) contentView.findViewById(R.id.iv_menu_background);
		tv_font.setOnClickListener(this);
		iv_background.setOnClickListener(this);

		llyt_top = (LinearLayout) contentView.findViewById(R.id.llyt_menu_top);
		llyt_top2 = (LinearLayout) contentView.findViewById(R.id.llyt_menu_top2);
		llyt_left = (LinearLayout) contentView.findViewById(R.id.llyt_menu_left);
		llyt_right = (LinearLayout) contentView.findViewById(R.id.llyt_menu_right);
		// The reading-settings column starts hidden and is toggled by the llyt_readSet entry.
		llyt_right.setVisibility(View.INVISIBLE);
		iv_right_back = (ImageView) contentView.findViewById(R.id.iv_menu_right_back);

		contentView.findViewById(R.id.iv_wordsize_plus).setOnClickListener(this);
		contentView.findViewById(R.id.iv_wordsize_minus).setOnClickListener(this);

		iv_pageMode_hor = (ImageView) contentView.findViewById(R.id.iv_pagemode_hor);
		iv_pageMode_hor.setOnClickListener(this);
		iv_pageMode_ver = (ImageView) contentView.findViewById(R.id.iv_pagemode_ver);
		iv_pageMode_ver.setOnClickListener(this);

		contentView.findViewById(R.id.iv_back).setOnClickListener(this);
		iv_pause_or_play = (ImageView) contentView.findViewById(R.id.iv_sound_pause);
		// The button starts in the playing state (pause icon, READ_STATE_PLAY tag).
		changeReadState(true);
		iv_pause_or_play.setOnClickListener(this);
		contentView.findViewById(R.id.iv_sound_stop).setOnClickListener(this);

		contentView.findViewById(R.id.iv_back2).setOnClickListener(this);
		contentView.findViewById(R.id.iv_menu_right_back).setOnClickListener(this);

		contentView.findViewById(R.id.llyt_question).setOnClickListener(this);
		contentView.findViewById(R.id.llyt_comment).setOnClickListener(this);
		contentView.findViewById(R.id.llyt_listen_read).setOnClickListener(this);
		contentView.findViewById(R.id.llyt_search).setOnClickListener(this);
		contentView.findViewById(R.id.llyt_readSet).setOnClickListener(this);
		contentView.findViewById(R.id.llyt_bookmark).setOnClickListener(this);
		// The left column opens the table-of-contents dialog in onClick.
		contentView.findViewById(R.id.llyt_menu_left).setOnClickListener(this);
		return contentView;
	}

	/**
	 * 改变语音状态
	 *
	 * @param isPlayState 是否为play状态
	 */
	private void changeReadState(boolean isPlayState) {
		// The tag set here is what onClick reads to decide between pausing and resuming, so icon
		// and tag must change together.
		if (isPlayState) {
			iv_pause_or_play.setImageResource(R.drawable.sound_pause);
			iv_pause_or_play.setTag(READ_STATE_PLAY);
		} else {
			iv_pause_or_play.setImageResource(R.drawable.sound_play);
			iv_pause_or_play.setTag(READ_STATE_PAUSE);
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Fills the controls from saved settings, then hides the panel; isShow starts true and
		// becomes false here.
		init();
		dismiss();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onDestroy() {
		syncTaskHelper.unregisterDownloadObserver(dataSetObserver);
		super.onDestroy();
	}

	private void init() {
		// Runs first so the slider, and through it the host brightness, are set before the other
		// controls.
		screenBrightness_check();
		Setting setting = Setting.getInstance();
		pageMode(setting.getPageMode());
		iv_background.setImageDrawable(new ColorDrawable(setting.getBackground()));
		tv_font.setText(setting.getFont());
	}

	/**
	 * The page mode is applied on screen first; it is saved only when the host accepts the change.
	 */
	private void changePageMode(Setting.PageMode pageMode) {
		pageMode(pageMode);
		if (callBack != null) if (callBack.changePageMode(pageMode)) {
			Setting.getInstance().setPageMode(pageMode);
		}
	}

	/**
	 * The swatch changes even if the host refuses; Setting keeps the old color in that case.
	 */
	private void changeBackground(int background) {
		iv_background.setImageDrawable(new ColorDrawable(background));

		if (callBack != null) if (callBack.changeBackground(background)) {
			Setting.getInstance().setBackground(background);
		}
	}

	private void changeFont(String font) {
		tv_font.setText(font);

		// Same rule as the background: the label changes at once, and the font is saved only on a
		// true result.
		if (callBack != null) if (callBack.changeFont(font)) {
			Setting.getInstance().setFont(font);
		}
	}

	private void changeWordSize(int wordSize) {

		if (callBack != null) if (callBack.changeWordSize(wordSize)) {
			Setting.getInstance().setTextZoom(wordSize);
		}
	}

	private void screenBrightness_check() {
		int screenBrightness = Setting.getInstance().getScreenBrightness();

		// -1 means no stored value; the system brightness is read instead, 120 if it cannot be
		// read, and saved so later launches use the stored value.
		if (screenBrightness == -1) {
			screenBrightness = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
			Setting.getInstance().setScreenBrightness(screenBrightness);
		}
		seekBar.setProgress(screenBrightness);
	}

	private void initFontPopupwindow() {
		// 获取自定义布局文件pop_layout.xml的视图
		View customView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_layout, null);

		// 创建PopupWindow实例
		fontPopupwindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// The popup takes the font label's current width so the list lines up under it.
		fontPopupwindow.setWidth(tv_font.getWidth());
		ListView listView = (ListView) customView.findViewById(R.id.pop_list);
		listView.setAdapter(fontAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The row at FONTS.length is the extra add-font row; it opens ContainerActivity
				// hosting FontFragment by class name, and the popup stays open.
				if (Setting.FONTS.length == position) {
					Intent intent = new Intent(getActivity(), ContainerActivity.class);
					intent.putExtra("title", getString(R.string.font_manage));
					intent.putExtra("className", FontFragment.class.getName());
					startActivity(intent);
				} else {
					changeFont(Setting.FONTS[position]);
					fontPopupwindow.dismiss();
				}

			}
		});
		fontPopupwindow.setContentView(customView);

		fontPopupwindow.setTouchable(true);

		// 设置PopupWindow是否能响应外部点击事件
		fontPopupwindow.setFocusable(true);

		// 设置PopupWindow外部区域是否可触摸，需要在setFocusable(true)的情况下运行
		fontPopupwindow.setOutsideTouchable(true);
		// 设置点击屏幕PopupWindow外部关闭PopupWindow
		fontPopupwindow.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.pop_list_bg));
	}

	private void initBgPopupwindow() {
		// 获取自定义布局文件pop_layout.xml的视图
		View customView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_layout, null);

		// 创建PopupWindow实例
		bgPopupwindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// Rows map one to one onto Setting.BACKGROUND_COLORS, so a row's position is used directly
		// as the color index.
		bgPopupwindow.setWidth(iv_background.getWidth());
		ListView listView = (ListView) customView.findViewById(R.id.pop_list);
		listView.setAdapter(bgAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				changeBackground(Setting.BACKGROUND_COLORS[position]);
				bgPopupwindow.dismiss();
			}
		});
		bgPopupwindow.setContentView(customView);

		bgPopupwindow.setTouchable(true);

		// 设置PopupWindow是否能响应外部点击事件
		bgPopupwindow.setFocusable(true);

		// 设置PopupWindow外部区域是否可触摸，需要在setFocusable(true)的情况下运行
		bgPopupwindow.setOutsideTouchable(true);
		bgPopupwindow.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.pop_list_bg));

	}

	private void showFontPopupwindow() {

		initFontPopupwindow();
		// 判断popupWindow是否显示状态
		if (!fontPopupwindow.isShowing()) {
			// The font list is rebuilt from disk just before the popup shows, so it lists the
			// current files.
			updateFont();
			fontPopupwindow.showAsDropDown(tv_font, 0, 0);
		} else {
			fontPopupwindow.dismiss();
		}
	}

	private void showBgPopupwindow() {

		initBgPopupwindow();
		// 判断popupWindow是否显示状态
		if (!bgPopupwindow.isShowing()) {
			bgPopupwindow.showAsDropDown(iv_background, 0, 0);
		} else {
			bgPopupwindow.dismiss();
		}
	}

	private void pageMode(Setting.PageMode model) {
	}

	/**
	 * Rows are the entries of Setting.FONTS plus one final add-font row of view type 1. getItem is
	 * only reached for type-0 rows, since the last position lies past the array.
	 */
	BaseAdapter fontAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return Setting.FONTS.length + 1;
		}

		@Override
		public String getItem(int position) {
			return Setting.FONTS[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return Setting.FONTS.length == position ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;

			int itemType = this.getItemViewType(position);

			// Only type-0 rows carry a ViewHolder tag. Because getViewTypeCount is 2, ListView
			// passes back a recycled view of the same type, so the cast is applied only to type 0.
			if (convertView == null) {

				if (itemType == 0) {

					viewHolder = new ViewHolder();
					convertView = getActivity().getLayoutInflater().inflate(R.layout.pop_font_list_item, parent, false);
					viewHolder.tv_font = (TextView) convertView.findViewById(R.id.tv_font);

					convertView.setTag(viewHolder);
				} else {
					convertView = getActivity().getLayoutInflater().inflate(R.layout.font_add_item, parent, false);
				}

			} else if (itemType == 0) {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			if (itemType == 0) {
				String font = getItem(position);

				viewHolder.tv_font.setText(font);
			}

			return convertView;
		}

		class ViewHolder {

			TextView tv_font;
		}
	};

	/**
	 * Colors go through strings: getItem formats the int and getView parses it back. Signed ARGB
	 * values survive, e.g. 0xFFFFFFFF is "-1" and parses back to -1.
	 */
	BaseAdapter bgAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return Setting.BACKGROUND_COLORS.length;
		}

		@Override
		public String getItem(int position) {
			return Setting.BACKGROUND_COLORS[position] + "";
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			String bg = getItem(position);

			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.pop_bg_list_item, parent, false);
				viewHolder.iv_bg = (ImageView) convertView.findViewById(R.id.iv_background);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			int bgColor = Integer.parseInt(bg);
			viewHolder.iv_bg.setImageDrawable(new ColorDrawable(bgColor));

			return convertView;
		}

		class ViewHolder {
			ImageView iv_bg;
		}
	};

	/**
	 * Steps to the next or previous entry of Setting.TEXT_ZOOMS. Binary search needs that array
	 * sorted ascending, and the stored zoom must be one of its values. Example: {80,100,120} at
	 * 100 gives index 1, so plus picks 120 and minus picks 80; at 120, plus does nothing.
	 */
	private void changeWordSize(boolean isZoom) {
		int index = Arrays.binarySearch(Setting.TEXT_ZOOMS, Setting.getInstance().getTextZoom());
		if (isZoom) {
			if (index + 1 < Setting.TEXT_ZOOMS.length) {
				changeWordSize(Setting.TEXT_ZOOMS[index + 1]);
			}
		} else {
			if (index - 1 >= 0) {
				changeWordSize(Setting.TEXT_ZOOMS[index - 1]);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.iv_menu_background) {
			showBgPopupwindow();
		} else if (id == R.id.tv_font) {
			showFontPopupwindow();
		} else if (id == R.id.iv_back ||
				id == R.id.iv_back2) {
			if (callBack != null) {
				callBack.back();
			}
			dismiss();
		} else if (id == R.id.iv_sound_pause) {
			if (callBack != null && callBack != null) {
				// The pause or resume callback must return true before the icon and tag flip, so a
				// refused request leaves the button as it was.
				if (READ_STATE_PLAY.equals(v.getTag().toString())) {
					if (callBack.speakPaused())
						changeReadState(false);
				} else {
					if (callBack.speakResumed())
						changeReadState(true);
				}

			}
		} else if (id == R.id.iv_sound_stop) {
			if (callBack != null) {
				// Stop resets the button to the playing state and leaves speech mode whatever the
				// callback returns.
				callBack.speakStop();
				changeReadState(true);
			}
			isSoundState = false;
			dismiss();
		} else if (id == R.id.iv_menu_right_back) {
			if (callBack != null) {
				callBack.back();
			}
			dismiss();
		} else if (id == R.id.iv_wordsize_plus) {
			changeWordSize(true);
		} else if (id == R.id.iv_wordsize_minus) {
			changeWordSize(false);
		} else if (id == R.id.iv_pagemode_hor ||
				id == R.id.iv_pagemode_ver) {
		} else if (id == R.id.llyt_question) {
			if (callBack != null) {
				callBack.question();
			}
			dismiss();
		} else if (id == R.id.llyt_comment) {
			if (callBack != null) {
				callBack.comment();
			}
			dismiss();
		} else if (id == R.id.llyt_listen_read) {
			if (callBack != null) {
				// On success the panel is shown again with the speech bar, because show() reads
				// isSoundState.
				if (callBack.soundReading()) {
					isSoundState = true;
					show();
				} else {
					isSoundState = false;
				}
			}
		} else if (id == R.id.llyt_search) {
			// Search and the table of contents open as dialog fragments tagged with string
			// resources, and the panel hides behind them.
			SearchFragment fragment = new SearchFragment();
			fragment.show(getActivity().getSupportFragmentManager(), getString(R.string.search));
			dismiss();
		} else if (id == R.id.llyt_readSet) {
			llyt_right.setVisibility(llyt_right.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
		} else if (id == R.id.llyt_bookmark) {
			if (callBack != null) {
				callBack.bookMark();
			}
			dismiss();
		} else if (id == R.id.llyt_menu_left) {
			DataListFragment fragment = new DataListFragment();
			fragment.show(getActivity().getSupportFragmentManager(), getString(R.string.toc));

			dismiss();
		} else if (id == R.id.rlyt_menu_panel) {
			dismiss();
		}

	}


	/**
	 * In speech mode the normal top bar and the settings column are hidden and only the speech bar
	 * shows.
	 */
	public void show() {
		if (isSoundState) {
			llyt_top.setVisibility(View.GONE);
			llyt_right.setVisibility(View.INVISIBLE);
			llyt_top2.setVisibility(View.VISIBLE);
		} else {
			llyt_top.setVisibility(View.VISIBLE);
			llyt_top2.setVisibility(View.GONE);
		}

		contentView.setVisibility(View.VISIBLE);
		this.isShow = true;
	}

	/**
	 * Closes any open popup before hiding the panel; INVISIBLE keeps the layout in place for the
	 * next show().
	 */
	public void dismiss() {
		if (fontPopupwindow != null && fontPopupwindow.isShowing()) {
			fontPopupwindow.dismiss();
		}

		if (bgPopupwindow != null && bgPopupwindow.isShowing()) {
			bgPopupwindow.dismiss();
		}

		contentView.setVisibility(View.INVISIBLE);
		this.isShow = false;
	}


	/**
	 * True only until onViewCreated calls dismiss; afterwards it tracks show and dismiss.
	 */
	private boolean isShow = true;

	public boolean isShowing() {
		return this.isShow;
	}


	/**
	 * Host contract for the menu. For changeBackground, changeFont, changePageMode and
	 * changeWordSize, a true result means the host applied the change and the menu then saves it
	 * to Setting. speakPaused and speakResumed results decide whether the play button flips.
	 */
	public interface CallBack {
		boolean changeLight(int brightness);


		boolean changeBackground(int background);

		boolean changeFont(String font);

		boolean changePageMode(Setting.PageMode pageMode);

		boolean changeWordSize(int wordSize);

		boolean back();

		boolean bookMark();

		void question();

		//发送评论的回调
		void comment();

		//开始朗读
		boolean soundReading();

		boolean speakResumed();

		boolean speakPaused();

		boolean speakStop();

		Epub3Book getEpub3Book();

		long getUserId_2();

		int getIndex();

		void jumpToc(String href);

		boolean jump(String contentHref, String href);

		//定位Bookmark
		void locationBookmark(String Cfi, String title);

		//定位Highlight
		void locationHighlight(String Cfi, String title);

		//删除Bookmark
		void deleteBookmark(Bookmark bookMark);

		//删除Highlight
		void deleteHighlight(Highlight highlight);

		//定位Search
		void locationSearch(String Cfi, int index);

		//定位Attachment
		void locationAttachment(String Cfi, String title);

		//删除Attachment
		void deleteAttachment(Comment comment);

		//搜索框搜索
		void search(String search);

	}
}
