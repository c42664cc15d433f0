/*
 * Shows the signed-in user's stored books as a paged, draggable grid of covers, with tap to open,
 * a long-press delete mode and an update badge on each book. When the view is created, the
 * fragment subscribes to the current-user query. Each emission clears the shelf and reruns
 * initData, which reads that user's Resource rows on an io thread, drops rows whose file is gone,
 * and fills both mResources (keyed by resource_id) and the adapter, whose items are those ids as
 * strings. Once the local load completes, getDownloadHistory fetches the server shelf list into
 * result, sets each book's isUpdate by md5 and refreshes cover URLs. A download observer
 * registered in onCreate reruns initData when book sync tasks finish or the task count changes.
 */
package com.valteza.fzdianda.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions.Builder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.comm.test.bean.synctask.TaskInfo;
import com.valteza.comm.util.BitmapUtils;
import com.valteza.comm.util.StringUtils;
import com.valteza.epub3reader.utils.HelperUtils;
import com.valteza.fzdianda.AppSetting;
import com.valteza.fzdianda.MyResources;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.activity.ContainerActivity;
import com.valteza.fzdianda.activity.MainActivity;
import com.valteza.fzdianda.activity.MyDialog;
import com.valteza.fzdianda.activity.MyDialog.OnClickPositiveListener;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.paramBean.MyTaskType;
import com.valteza.fzdianda.bean.resource.BookShelfListResult;
import com.valteza.fzdianda.bean.resource.BookShelfListResult.ListResult;
import com.valteza.fzdianda.db.MySQLiteManager;
import com.valteza.fzdianda.db.Resource;
import com.valteza.fzdianda.db.User;
import com.valteza.fzdianda.utils.Platform;
import com.valteza.fzdianda.utils.ValtezaConfig;
import com.valteza.fzdianda.view.DraggableGridViewPager;
import com.valteza.fzdianda.view.DraggableGridViewPager.DataChangedListener;
import com.valteza.fzdianda.view.DraggableGridViewPager.DeleteState;
import com.valteza.fzdianda.view.DraggableGridViewPager.OnPageChangeListener;
import com.valteza.fzdianda.view.DraggableGridViewPager.OnPageCountChangeListener;
import com.valteza.fzdianda.view.DraggableGridViewPager.OnRearrangeListener;

import java.io.File;
import java.util.List;

import rx.Observable;
import rx.Observable.OnSubscribe;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Implements DeleteState so the grid pager can report when it wants to enter or leave delete mode,
 * and handles clicks on the header views itself.
 */
public class BookShelfFragment extends Fragment implements
		OnItemLongClickListener, DeleteState,
		View.OnClickListener {
	private static final String TAG = "DraggableGridViewPagerTestActivity";
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DraggableGridViewPager mDraggableGridViewPager;
	private BookShelfAdapter mAdapter;
	private BookShelfListResult result;
	/**
	 * One builder is shared by every getView call; getView sets its loading image for each cover
	 * just before build(), so each built options object takes the loading image of that bind. The
	 * displayer sets the bitmap directly, with no animation.
	 */
	private Builder builder = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.book_show_default)
			.showImageOnFail(R.drawable.book_show_default).cacheInMemory(true)
			.cacheOnDisk(true).considerExifParams(true)
			.displayer(new BitmapDisplayer() {
				@Override
				public void display(Bitmap bitmap, ImageAware imageAware,
						LoadedFrom loadedFrom) {
						imageAware.setImageBitmap(bitmap);
				}
			});
	/**
	 * Placeholder item, stored as its string form, that keeps the adapter non-empty when the shelf
	 * has no books; getView hides it at position 0, and item clicks are ignored while it is
	 * present.
	 */
	public static final int DEFAULT_BOOK = -10000;
	private String BookSuffix;
	/**
	 * Avatar options: the loaded bitmap is made round, padded by 2 pixels on each side and
	 * combined with the face_border drawable; the face drawable is shown while loading, for an
	 * empty URI and on failure.
	 */
	DisplayImageOptions options2 = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.face)
			.showImageForEmptyUri(R.drawable.face).showImageOnFail(R.drawable.face)
			.displayer(new BitmapDisplayer() {
				@Override
				public void display(Bitmap bitmap, ImageAware imageAware,
						LoadedFrom loadedFrom) {
					View view = imageAware.getWrappedView();
					// The border bitmap is decoded through the view's Resources, so nothing is set
					// when the wrapped view is null.
					if (view != null) {
						imageAware.setImageBitmap(BitmapUtils
								.createBitmap(BitmapUtils.addPadding(
										BitmapUtils.toRoundBitmap(bitmap),
										new int[] { 2, 2, 2, 2 }), BitmapFactory
										.decodeResource(
												view.getResources(),
												R.drawable.face_border)));
					}
				}
			}).build();

	private int platformType;
	private LinearLayout llyt_pageNo;
	private LinearLayout llyt_book_shelf_bg;
	private TextView tv_book_store;
	private View mContentView;
	private ImageView iv_face;
	private SyncTaskHelper syncTaskHelper;
	private User mUser;
	MyResources mR;
	/**
	 * Only book sync tasks updated after this time make the download observer reload the shelf; it
	 * is moved forward after each such reload.
	 */
	private long registerTime;
	/**
	 * Kept so onDestroyView can stop the current-user query before the view goes away.
	 */
	private Subscription QueryCurrentUserSubscription;
	private BriteDatabase db;
	/**
	 * Refreshes the new-push dot when the push preferences change; the isAdded check skips the
	 * update while the fragment is not attached, because updateNewPush needs the content view and
	 * the activity. It is registered in onCreate and unregistered in onDestroyView.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener mListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences preferences,
				String key) {
			if (isAdded()) {
				updateNewPush();
			}
		}
	};

	/**
	 * Sets up everything that does not need views: the adapter must exist before onCreateView
	 * hands it to the pager, and the download observer is registered last, after db,
	 * syncTaskHelper and registerTime are set, since its callback reads all three.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSetting.registerNewOnPushSharedPreferenceChanged(getActivity(),
				mListener);
		mAdapter = new BookShelfAdapter(getActivity(), 0);
		syncTaskHelper = (SyncTaskHelper) getActivity().getSystemService(
				"synctask_service");
		BookSuffix = getActivity().getString(R.string.BookSuffix);
		mR = MyResources.getInstance();
		platformType = Platform.getPlatformType();
		db = MySQLiteManager.getInstance().getBriteDatabase();
		registerTime = System.currentTimeMillis();
		syncTaskHelper.registerDownloadObserver(dataSetObserver);
	}

	/**
	 * Returns the avatar view, which is null until onCreateView has run.
	 */
	public View getFaceView() {
		return iv_face;
	}

	/**
	 * initPlatform runs before init so the pager already has its row, column and page-size
	 * settings when init attaches the adapter.
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.fragment_bookshelf, container,
				false);
		tv_book_store = (TextView) mContentView
				.findViewById(R.id.tv_book_store);
		tv_book_store.setOnClickListener(this);
		iv_face = (ImageView) mContentView.findViewById(R.id.iv_face);
		iv_face.setOnClickListener(this);
		mContentView.findViewById(R.id.tv_back).setOnClickListener(this);
		mDraggableGridViewPager = (DraggableGridViewPager) mContentView
				.findViewById(R.id.gridview_book_shelf);
		mDraggableGridViewPager.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		llyt_pageNo = (LinearLayout) mContentView
				.findViewById(R.id.llyt_pageNo);
		llyt_book_shelf_bg = (LinearLayout) mContentView
				.findViewById(R.id.llyt_book_shelf_bg);
		initPlatform();
		init();
		return mContentView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.i(TAG, "onViewCreated.");
		// The query emits the current user now and again on each change. For a logged-in user it
		// starts note and bookmark sync; for any emission it then empties mResources and the
		// adapter, so the previous user's books do not stay, and reloads. A null user is also
		// passed on to initData, which then queries with HelperUtils.getUserId(null).
		QueryCurrentUserSubscription = User.createQueryCurrentUser(db)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<User>() {
					@Override
					public void call(User user) {
						if (isAdded()) {
							if (user != null) {
								HelperUtils.syncComment(syncTaskHelper,
										"同步笔记", getActivity());
								HelperUtils.syncBookmark(syncTaskHelper,
										"同步书签", getActivity());
							}
							mUser = user;
							if (mResources != null) {
								mResources.clear();
							}
							if (mAdapter != null) {
								mAdapter.clear();
							}
							initData();
						}
					}
				});
	}

	private void initPhonePlatform() {
		mDraggableGridViewPager.setColCount(3);
		mDraggableGridViewPager.setRowCount(4);
		mDraggableGridViewPager.setPageSize(9);
	}

	private void initPadPlatform() {
		mDraggableGridViewPager.setColCount(5);
		mDraggableGridViewPager.setRowCount(3);
		mDraggableGridViewPager.setPageSize(11);
	}

	/**
	 * A pad gets a 5 by 3 grid; every other platform type gets the phone layout of 3 by 4.
	 */
	private void initPlatform() {
		if (platformType == Platform.PLATFORM_PAD) {
			initPadPlatform();
		} else {
			initPhonePlatform();
		}
	}

	/**
	 * Attaches the adapter and hands the pager the views, status bar height and delete-state
	 * callback it uses, then wires the page, click, long-click and rearrange listeners.
	 */
	private void init() {
		mDraggableGridViewPager.setAdapter(mAdapter);
		mDraggableGridViewPager.setBookShelfBg(llyt_book_shelf_bg);
		mDraggableGridViewPager.setStatusBarHeight(getStatusBarHeight());
		mDraggableGridViewPager.setContentView(mContentView);
		mDraggableGridViewPager.setDeleteState(this);
		mDraggableGridViewPager
				.setOnDataChangedListener(new DataChangedListener() {
					public void dataChange() {
					}
				});
		mDraggableGridViewPager
				.setOnPageCountChangeListener(new OnPageCountChangeListener() {
					@Override
					public void pageCountChange(boolean isAdd, int count) {
						// Adds or removes a page-indicator dot when the pager's page count
						// changes.
						initPageNo(isAdd, count);
					}
				});
		mDraggableGridViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				Log.v(TAG, "onPageScrolled position=" + position
						+ ", positionOffset=" + positionOffset
						+ ", positionOffsetPixels=" + positionOffsetPixels);
			}

			// On the first page the sliding menu opens from a swipe anywhere on screen; on later
			// pages only from the margin, so horizontal swipes move between grid pages instead of
			// opening the menu.
			public void onPageSelected(int position) {
				scrollToPageNo(position);

				if (position == 0) {
					getSlidingMenu().setTouchModeAbove(
							SlidingMenu.TOUCHMODE_FULLSCREEN);
				} else {
					getSlidingMenu().setTouchModeAbove(
							SlidingMenu.TOUCHMODE_MARGIN);
				}
				Log.i(TAG, "onPageSelected position=" + position);
			}

			public void onPageScrollStateChanged(int state) {
				Log.d(TAG, "onPageScrollStateChanged state=" + state);
			}
		});

		mDraggableGridViewPager.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int p = mAdapter.getPosition(String.valueOf(DEFAULT_BOOK));
				// p >= 0 means the placeholder is in the list, so a tap then does nothing, just as
				// it does in delete mode.
				if (mAdapter.getDeleteState() || p >= 0) {
					return;
				}
				Resource resource = null;
				int n = com.valteza.fzdianda.utils.HelperUtils
						.parseInt(mAdapter.getItem(position));
				// Items are resource ids as strings; the placeholder and unparsable items give n
				// <= 0 and leave resource null.
				if (n > 0 && mResources.get(n) != null) {
					resource = mResources.get(n);
				}

				if (resource != null) {
					// Recomputes isUpdate from the last server list by matching record.objectId
					// with the resource id; without a server list the book counts as not
					// updatable.
					if (result != null && result.list != null) {
						for (ListResult list : result.list) {
							if (list.record != null
									&& list.record.objectId == resource
											.resource_id()) {
								resource.isUpdate = MyResources.getInstance()
										.isUpdateResource(
												resource.resource_id(),
												list.md5);
							}
						}
					} else {
						resource.isUpdate = false;
					}
					// For an updatable book whose sync task is still running, the detail page
					// opens instead of the book; for example progress 45 opens the detail page,
					// while 100 or no task falls through.
					if (resource.isUpdate) {
						int[] data = { resource.resource_id() };
						SparseArray<SyncTaskInfo> downloadBookInfo = com.valteza.fzdianda.utils.HelperUtils
								.getSyncTaskInfo(mUser, syncTaskHelper, data);
						if (downloadBookInfo != null
								&& downloadBookInfo.size() > 0
								&& downloadBookInfo.get(resource.resource_id()) != null) {
							int pg = downloadBookInfo.get(
									resource.resource_id()).progress;
							if (pg >= 0 && pg < 100) {
								jumpToBookDetail(resource.resource_id());
								return;
							}
						}
					}

					// A book whose file is still being downloaded also goes to the detail page
					// rather than being opened.
					if(com.valteza.fzdianda.utils.HelperUtils.isDownloading(resource.resource_path())){
						jumpToBookDetail(resource.resource_id());
						return;
					}
				}

				// The path is looked up again from the item, so an item without an entry in
				// mResources makes get() return null here.
				String path = mResources
						.get(com.valteza.fzdianda.utils.HelperUtils.parseInt(mAdapter.getItem(position)))
						.resource_path();
				com.valteza.fzdianda.utils.HelperUtils.openBook(syncTaskHelper, mUser, path,
						getActivity());
			}

		});

		mDraggableGridViewPager.setOnItemLongClickListener(this);

		mDraggableGridViewPager
				.setOnRearrangeListener(new OnRearrangeListener() {
					// Moves an item from oldIndex to newIndex in the adapter; for oldIndex 5 and
					// newIndex 2, the item is removed (items after it shift down) and then
					// inserted at 2.
					public void onRearrange(int oldIndex, int newIndex) {
						Log.i(TAG, "OnRearrangeListener.onRearrange from="
								+ oldIndex + ", to=" + newIndex);
						String item = mAdapter.getItem(oldIndex); // get the
																	// item we
																	// remove

						mAdapter.setNotifyOnChange(false); /*
															 * because following
															 * modify the
															 * mAdapter, do not
															 * notify.
															 */
						mAdapter.remove(item);
						mAdapter.insert(item, newIndex);
						// The remove and insert above ran with notification off, so the grid is
						// redrawn once; notifyDataSetChanged also turns ArrayAdapter's
						// notify-on-change back on.
						mAdapter.notifyDataSetChanged();
					}
				});
	}

	/**
	 * The host activity must be a MainActivity, or this cast throws.
	 */
	private SlidingMenu getSlidingMenu() {
		return ((MainActivity) getActivity()).getSlidingMenu();
	}

	/**
	 * Only switches the adapter into delete mode the first time; returning true consumes the long
	 * press so no item click follows it.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (!mAdapter.getDeleteState()) {
			mAdapter.setDeleteState(true);
			mAdapter.notifyDataSetChanged();
		}
		return true;
	}

	/**
	 * Books keyed by resource_id; every id string in the adapter except the placeholder is
	 * expected to have an entry here, and both are updated together.
	 */
	SparseArray<Resource> mResources = new SparseArray<Resource>();
	int index = 0;

	private void initData() {
		// The producer runs on the io thread and emits the same Cursor once per row.
		// Resource.MAPPER sits before observeOn, so it reads each row synchronously while the
		// cursor still points at it; moving the map after observeOn would read a cursor that has
		// already moved on or been closed.
		Observable.create(new OnSubscribe<Cursor>() {
			@Override
			public void call(final Subscriber<? super Cursor> subscriber) {
				// initResources runs before the query, inside the same io-thread call.
				mR.initResources(syncTaskHelper, BookSuffix);
				Cursor cur = db.query(
						"select * from Resource WHERE associate_id = ? "
								+ " order by position asc",
						String.valueOf(com.valteza.fzdianda.utils.HelperUtils.getUserId(mUser)));
				// The cursor is closed after the last row, and onCompleted is sent even when the
				// query returns null or no rows.
				if (cur != null) {
					if (cur.moveToFirst()) {
						do {
							subscriber.onNext(cur);
						} while (cur.moveToNext());
					}
					cur.close();
				}
				subscriber.onCompleted();
			}
		}).map(Resource.MAPPER).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<Resource>() {

					@Override
					public void onCompleted() {
						Log.i(TAG, "onCompleted...count ="
								+ mAdapter.getCount() + "..."
								+ "size ="
								+ mDraggableGridViewPager.getPageSize());
						// The server list is fetched only after the local rows are in mResources,
						// since its completion handler walks that map.
						getDownloadHistory();
						// An empty shelf gets the placeholder; with more than one item, any
						// placeholder is removed. For example, two books plus the placeholder
						// leave the two books, and a single real book needs no change because the
						// placeholder cannot be present.
						if (mAdapter.getCount() == 0) {
							mAdapter.add(String.valueOf(DEFAULT_BOOK));
						} else if (mAdapter.getCount() > 1) {
							int id = mAdapter.getPosition(String
									.valueOf(DEFAULT_BOOK));
							if (id >= 0) {
								mAdapter.remove(String.valueOf(DEFAULT_BOOK));
							}
						}

						if (mDraggableGridViewPager != null) {
							mDraggableGridViewPager.requestLayout();
						}
					}

					@Override
					public void onError(Throwable e) {

					}

					@Override
					public void onNext(Resource resource) {
						Log.i(TAG, "onNext");
						// Rows whose file no longer exists are deleted from the database, from
						// mResources and from the adapter.
						if (resource != null) {

							File f = new File(resource.resource_path());
							if (!f.isFile()) {
								mR.deleteResource(resource.id());
								mResources.delete(resource.resource_id());
								if (mAdapter.getPosition(String
										.valueOf(resource.resource_id())) > -1) {
									mAdapter.remove(String.valueOf(resource
											.resource_id()));
								}
							} else {
								// coverUrl starts from the stored cover_path and may later be
								// replaced by the server's photo URL.
								resource.coverUrl = resource.cover_path();
								mResources.put(resource.resource_id(), resource);
								int id = mAdapter.getPosition(String
										.valueOf(resource.resource_id()));
								// Books already listed are not added again, so repeated initData
								// calls do not create duplicates; their Resource in mResources is
								// still replaced with the fresh row.
								if (id < 0) {
									Log.d("name = ", resource.name());
									mAdapter.add(String.valueOf(resource
											.resource_id()));
								}
							}
						}
					}
				});
		// Runs on the main thread right after subscribing, without waiting for the database load.
		if (iv_face != null) {
			int id = com.valteza.fzdianda.utils.HelperUtils.getUserId(mUser);
			// A logged-in user's picture is loaded from the configured host plus picUrl; otherwise
			// the default face is shown.
			if (id > 0) {
				imageLoader.displayImage(
						ValtezaConfig.getInstance().getHost()
								+ mUser.picUrl(), iv_face,
						options2);
			} else {
				if (platformType == Platform.PLATFORM_PAD) {
					iv_face.setImageResource(R.drawable.face);	
				} else {
					iv_face.setImageResource(R.drawable.face);
				}
			}
			updateNewPush();
		}
	}

	/**
	 * Shows the red dot when there is at least one new push and hides it otherwise; mContentView
	 * must already be inflated.
	 */
	private void updateNewPush() {
		View view = mContentView.findViewById(R.id.iv_point);
		view.setVisibility(AppSetting.getNewPushCounts(getActivity()) > 0 ? View.VISIBLE
				: View.GONE);
	}

	/**
	 * onNext only stores the latest server list; the work happens in onCompleted. Errors are
	 * ignored and leave any earlier result in place.
	 */
	private void getDownloadHistory() {
		ClientApiProvider
				.getInstance()
				.getClientApi()
				.getBookShelfList(com.valteza.fzdianda.utils.HelperUtils.getUserId())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<BookShelfListResult>() {

					@Override
					public void onCompleted() {
						if(isAdded()){
							// For each local book matched by objectId, isUpdate is set by
							// comparing md5, and a non-empty photo fileUrl becomes host + fileUrl
							// and is written to cover_path, so the next local load starts with
							// that cover.
							for (int i = 0; i < mResources.size(); i++) {
								Resource resource = mResources.valueAt(i);
								if (resource == null) {
									continue;
								}
								if (result != null && result.list != null) {
									for (ListResult list : result.list) {
										if (list.record != null
												&& list.record.objectId == resource
												.resource_id()) {
											resource.isUpdate = MyResources
													.getInstance().isUpdateResource(
															resource.resource_id(),
															list.md5);
											if (list.photo != null
													&& !StringUtils
													.isEmpty(list.photo.fileUrl)) {
												resource.coverUrl = ValtezaConfig
														.getInstance().getHost()
														+ list.photo.fileUrl;
												ContentValues cv = new ContentValues();
												cv.put("cover_path", resource.coverUrl);
												mR.updateResource(cv,
														list.record.objectId);
											}
										}
									}
								} else {
									// Without a server list, no book shows the update badge.
									resource.isUpdate = false;
								}
							}
							// One redraw after all books are updated, so the badges and covers
							// change together.
							mAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onError(Throwable e) {

					}

					@Override
					public void onNext(BookShelfListResult bookShelfListResult) {
						result = bookShelfListResult;
					}
				});
	}

	/**
	 * QueryCurrentUserSubscription is set in onViewCreated and must not be null here.
	 * Unsubscribing stops user emissions from reaching a destroyed view, and both listeners are
	 * removed before the view goes.
	 */
	@Override
	public void onDestroyView() {
		if (!QueryCurrentUserSubscription.isUnsubscribed()) {
			QueryCurrentUserSubscription.unsubscribe();
		}
		index = 0;
		syncTaskHelper.unregisterDownloadObserver(dataSetObserver);
		AppSetting.unregisterNewOnPushSharedPreferenceChanged(getActivity(),
				mListener);
		super.onDestroyView();
	}

	private void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Items are resource ids as strings, looked up in mResources, plus the placeholder.
	 * isDeleteState decides whether delete buttons are shown.
	 */
	public class BookShelfAdapter extends ArrayAdapter<String> implements
			View.OnClickListener {

		public BookShelfAdapter(Context context, int resource) {
			super(context, resource);
		}

		public void setDeleteState(boolean state) {
			isDeleteState = state;
		}

		public boolean getDeleteState() {
			return isDeleteState;
		}

		private boolean isDeleteState = false;

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Reuses the holder stored in the tag of a recycled view instead of looking the child
			// views up again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.draggable_grid_item, null);
				holder.iv_update = (ImageView) convertView
						.findViewById(R.id.iv_update);
				holder.iv_book = (ImageView) convertView
						.findViewById(R.id.iv_book);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_book_shelf_name);
				holder.tv_downloading = (TextView) convertView
						.findViewById(R.id.tv_book_downloading);
				holder.btn_delete = (Button) convertView
						.findViewById(R.id.shelf_delete);
				convertView.setTag(holder);
			} else {
				holder = ((ViewHolder) convertView.getTag());
			}

			// Only a real book gives a cover path; the placeholder and unknown ids keep "" and
			// fall to the default image.
			String path = "";
			int n = com.valteza.fzdianda.utils.HelperUtils.parseInt(getItem(position));
			Resource resource = mResources.get(n);
			if (n > 0 && resource != null) {
				path = resource.coverUrl;
			}

			// For http covers the name is hidden and a disk-cached copy of the cover, if there is
			// one, is used as the loading image so a rebind does not flash the default image. If
			// loading fails, the book name taken from the file path is shown instead.
			if(!StringUtils.isEmpty(path) && path.startsWith("http")){
				holder.tv_name.setVisibility(View.GONE);
				Drawable drawable = getCoverDrawable(imageLoader.getDiskCache().get(path));
				if(drawable != null){
					  builder.showImageOnLoading(drawable);
				}else{
					  builder.showImageOnLoading(R.drawable.book_show_default);
				}
				final ViewHolder hd = holder;
				final Resource re = resource;
				imageLoader.displayImage(path,
						holder.iv_book, builder.build(),
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {

							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								hd.tv_name.setText(com.valteza.fzdianda.utils.HelperUtils
										.getBookName((re == null ? "" : re
												.resource_path())));
								hd.tv_name.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {

							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {

							}
						});
			}else {
				// A local or empty cover path shows the default image with the book name over it.
				holder.iv_book
				.setImageResource(R.drawable.book_show_default);
				holder.tv_name.setText(com.valteza.fzdianda.utils.HelperUtils
						.getBookName((resource == null ? "" : resource
								.resource_path())));
				holder.tv_name.setVisibility(View.VISIBLE);
			}

			// 教材更新标识
			holder.iv_update
					.setVisibility((resource != null && resource.isUpdate ? View.VISIBLE
							: View.GONE));
			// The downloading label follows whether the book's file is still downloading.
			holder.tv_downloading.setVisibility((resource != null && com.valteza.fzdianda.utils.HelperUtils
					.isDownloading(resource.resource_path())) ? View.VISIBLE
					: View.GONE);

			// 默认书籍不可见
			int p = com.valteza.fzdianda.utils.HelperUtils.parseInt(getItem(position));
			// The placeholder at position 0 is made invisible but keeps its grid slot; the else
			// branch is needed because recycled views may have been hidden before.
			if (position == 0 && p == DEFAULT_BOOK) {
				convertView.setVisibility(View.INVISIBLE);
			} else {
				convertView.setVisibility(View.VISIBLE);
			}

			// 书籍删除按钮
			if (isDeleteState) {
				// In delete mode the delete button shows and the update badge stops taking clicks.
				holder.btn_delete.setVisibility(View.VISIBLE);
				holder.iv_update.setEnabled(false);
			} else {
				holder.btn_delete.setVisibility(View.GONE);
				holder.iv_update.setEnabled(true);
			}
			// The position is stored in the tag so the adapter's onClick can find which item was
			// pressed.
			holder.iv_update.setTag(position);
			holder.iv_update.setOnClickListener(this);
			holder.btn_delete.setTag(position);
			holder.btn_delete.setOnClickListener(this);
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// The tag holds the position set in getView.
			final int position = com.valteza.fzdianda.utils.HelperUtils.parseInt(v.getTag()
					.toString());
			switch (v.getId()) {
			// 更新按钮
			case R.id.iv_update:
				Resource resource = null;
				int n = com.valteza.fzdianda.utils.HelperUtils.parseInt(getItem(position));
				if (n > 0 && mResources.get(n) != null) {
					resource = mResources.get(n);
				}

				// Recomputes isUpdate from the server list as the item click does; if the book
				// turns out to be current, a toast is shown and the grid is redrawn to hide the
				// badge, otherwise the detail page opens.
				if (resource != null) {
					if (result != null && result.list != null) {
						for (ListResult list : result.list) {
							if (list.record != null
									&& list.record.objectId == resource
											.resource_id()) {
								resource.isUpdate = MyResources.getInstance()
										.isUpdateResource(
												resource.resource_id(),
												list.md5);
							}
						}
					} else {
						resource.isUpdate = false;
					}
					if (!resource.isUpdate) {
						Toast.makeText(getActivity(), getString(R.string.book_updated),
								Toast.LENGTH_SHORT).show();
						mAdapter.notifyDataSetChanged();
					} else {
						jumpToBookDetail(resource.resource_id());
					}
				}

				break;
			// 删除按钮
			case R.id.shelf_delete:
				// Asks for confirmation; the book is removed only from the dialog's positive
				// callback.
				new MyDialog()
						.setContent("删除此教材？")
						.setPositive("删除",
								new OnClickPositiveListener() {
									@Override
									public void onClickPositive() {
										// id stays -1 when the item is not a number, which skips
										// the database delete.
										long id = -1L;
										try {
											id = Long
													.parseLong(mAdapter
															.getItem(position));
										} catch (NumberFormatException e) {
											e.printStackTrace();
										}
										Resource re = null;
										if (id != -1L) {
											re = mResources
													.get((int) id);
											mR.deleteResource(re.id());
										}

										// Removes the sync task entry and the map entry first,
										// then deletes the book file on an io thread, off the main
										// thread.
										if (re != null) {
											com.valteza.fzdianda.utils.HelperUtils.deleteSyncTaskInfo(
													syncTaskHelper,
													re.resource_path(), mUser);
											mResources.delete(re
													.resource_id());
											Observable
													.just(re.resource_path())
													.subscribeOn(
															Schedulers.io())
													.observeOn(
															Schedulers.io())
													.subscribe(
															new Action1<String>() {
																public void call(
																		String s) {
																	com.valteza.fzdianda.utils.HelperUtils
																			.deleteBookFile(s);
																}
															});
										}

										// The adapter item is removed even when no Resource was
										// found; position is the one captured when the delete
										// button was clicked.
										mAdapter.remove(mAdapter
												.getItem(position));
										mAdapter.notifyDataSetChanged();
									}
								})
						.setNegative("取消", null)
						.show(getActivity().getSupportFragmentManager(), "");
				break;
			default:
				break;

			}
		}

		class ViewHolder {
			ImageView iv_update;
			ImageView iv_book;
			TextView tv_name;
			TextView tv_downloading;
			Button btn_delete;
		}
	}

	private DataSetObserver dataSetObserver = new DataSetObserver() {
		// allSyncTaskSize is the task count from this callback and allSyncTaskSize2 the count from
		// the previous one.
		private int allSyncTaskSize = 0, allSyncTaskSize2 = 0;

		// Called by syncTaskHelper when downloads change; ignored while the fragment is not
		// attached.
		@Override
		public void onChanged() {
			Log.i(TAG, "111dataSetObserver");
			if (isAdded()) {
				boolean isRefresh = false;
				List<SyncTaskInfo> SyncTaskInfos = syncTaskHelper
						.getAllSyncTaskInfo();
				// When the task list is null, allSyncTaskSize keeps its old value.
				if (SyncTaskInfos != null) {
					allSyncTaskSize = SyncTaskInfos.size();
					for (SyncTaskInfo syncTaskInfo : SyncTaskInfos) {
						TaskInfo ti = TaskInfo.parse(syncTaskInfo);
						// A book task at progress 100 or 0 that changed after registerTime
						// triggers a reload.
						if (ti != null
								&& ti.taskType == MyTaskType.TYPE_BOOK
								&& (syncTaskInfo.progress == 100 || syncTaskInfo.progress == 0)
								&& syncTaskInfo.updateTime > registerTime) {
							initData();
							isRefresh = true;
							// Moving registerTime forward keeps the same task from triggering
							// again; later entries in this same pass are compared against the new
							// time.
							registerTime = System.currentTimeMillis();
						}
					}
				}
				if (!isRefresh) {
					// Without a book trigger, the shelf reloads when the previous count was 0 or
					// the count changed; for example 3 tasks before and 2 now reload, while 3 and
					// 3 do not.
					if (allSyncTaskSize2 == 0
							|| (allSyncTaskSize2 != 0 && allSyncTaskSize != allSyncTaskSize2)) {
						initData();
					}
				}
				allSyncTaskSize2 = allSyncTaskSize;
			}
		}
	};

	/**
	 * Keeps one indicator dot per page. A dot is added only when position equals the current dot
	 * count, so with 2 dots a page count of 2 adds a third. A removal takes out the dot at
	 * position, and if the current page is past the last dot the last dot is selected and the
	 * pager moves there, clamped to 0 when no dots remain.
	 */
	private void initPageNo(boolean isAdd, int position) {
		if (isAdd && position == llyt_pageNo.getChildCount()) {
			ImageView v = (ImageView) LayoutInflater.from(getActivity())
					.inflate(R.layout.page_no, null)
					.findViewById(R.id.iv_page_no);
			llyt_pageNo.addView(v);
			scrollToPageNo(mDraggableGridViewPager.getCurrentItem());
		}

		if (!isAdd && position < llyt_pageNo.getChildCount()) {
			llyt_pageNo.removeViewAt(position);
			if (mDraggableGridViewPager.getCurrentItem() >= llyt_pageNo
					.getChildCount()) {
				scrollToPageNo(llyt_pageNo.getChildCount() - 1 < 0 ? 0
						: llyt_pageNo.getChildCount() - 1);
				mDraggableGridViewPager
						.setCurrentItem(llyt_pageNo.getChildCount() - 1 >= 0 ? llyt_pageNo
								.getChildCount() - 1 : 0);
			} else {
				scrollToPageNo(mDraggableGridViewPager.getCurrentItem());
			}
		}
	}

	/**
	 * When i is in range, every dot is cleared and dot i is selected. For an out-of-range i,
	 * getChildAt returns null, so nothing is selected and the old selection stays.
	 */
	private void scrollToPageNo(int i) {
		int count = llyt_pageNo.getChildCount();
		if (count > 0 && i < count) {
			View v = null;
			for (int j = 0; j < count; j++) {
				v = llyt_pageNo.getChildAt(j);
				if (v instanceof ImageView) {
					v.setSelected(false);
				}
			}
		}
		View v = llyt_pageNo.getChildAt(i);
		if (v instanceof ImageView) {
			v.setSelected(true);
		}
	}

	private int getStatusBarHeight() {
		Resources resources = getActivity().getResources();
		// Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0
		// when it is missing, and getDimensionPixelSize then throws.
		int resourceId = resources.getIdentifier("status_bar_height", "dimen",
				"android");
		int height = resources.getDimensionPixelSize(resourceId);
		Log.v("dbw", "Status height:" + height);
		return height;
	}

	/**
	 * Pager callback: the header button is switched only when the requested mode differs from the
	 * adapter's current one, so deleteState(true) while already in delete mode does nothing.
	 */
	@Override
	public void deleteState(boolean isEnableDelete) {
		if (isEnableDelete ? !mAdapter.getDeleteState() : mAdapter
				.getDeleteState()) {
			changeTopRightButton(isEnableDelete);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_face:
			((MainActivity) getActivity()).toggle();
			break;
		case R.id.tv_back:
			((MainActivity) getActivity()).toggle();
			break;
		case R.id.tv_book_store:
			// The button's text shows which mode is on: the book store label opens the store in a
			// ContainerActivity without a title bar, and any other text means it is the done
			// button, so it leaves delete mode.
			if (getString(R.string.book_store).equals(
					tv_book_store.getText().toString())) {
				Intent intent = new Intent(getActivity(),
						ContainerActivity.class);
				intent.putExtra("className",
						BookStoreFragment.class.getName());
				intent.putExtra("showTitleBar", false);
				startActivity(intent);
				index = 0;
			} else {
				changeTopRightButton(false);
			}
			break;
		}
	}

	/** 切换右上角按钮：删除状态显示“完成”，否则显示书城 */
	public void changeTopRightButton(boolean isEnableDelete) {

		// The adapter state is set first so the grid redraws with or without delete buttons.
		mAdapter.setDeleteState(isEnableDelete);
		mAdapter.notifyDataSetChanged();
		if (isEnableDelete) {// "完成"按钮
			int type = Platform.getPlatformType();
			// Platform type 0 gets finish_button and any other type gets phone_finish_button; the
			// text is cleared so only the background shows.
			if (type == 0) {
				tv_book_store
						.setBackgroundResource(R.drawable.finish_button);
			} else {
				tv_book_store
						.setBackgroundResource(R.drawable.phone_finish_button);
			}
			tv_book_store.setText("");
		} else {
			tv_book_store.setBackgroundColor(Color.TRANSPARENT);
			// Restores the book store label that onClick compares against.
			tv_book_store.setText(getString(R.string.book_store));
		}
	}

	private void jumpToBookDetail(int resource_id) {
		// Ids below 1 only get a downloading toast; valid ids open the detail page with that id in
		// its bundle.
		if (resource_id < 1) {
			Toast.makeText(getActivity(), "下载中", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(getActivity(),
					ContainerActivity.class);
			intent.putExtra("title",
					getString(R.string.detail));
			intent.putExtra("className",
					BookDetailsFragment.class.getName());
			intent.putExtra("bundleExtra1",
					BookDetailsFragment.getBundle(resource_id));
			startActivity(intent);
		}
	}

	/**
	 * Turns a disk-cached cover file into a Drawable; a null file gives null, and getView then
	 * falls back to the default loading image.
	 */
	private Drawable getCoverDrawable(File file) {
		return (file != null ? Drawable.createFromPath(file.getAbsolutePath()) : null);
	}
}
