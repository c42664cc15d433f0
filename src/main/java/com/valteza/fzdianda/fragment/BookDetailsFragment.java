/*
 * Shows one book resource: a header with cover, metadata, collect and share buttons, an
 * introduction or summary web view and a rating-plus-comment box, above a pull-to-refresh list
 * that switches between paged comments and questions. Each user emitted by the query started in
 * onCreate triggers getCourseware, which checks the collect list and then loads the details, and
 * isOpenReviewOrQuestion, which decides whether each tab is open and loads its first page.
 * Responses are stored in resourceResult, commentListResult and questionListResult, and initView,
 * toggle and initListView render them through MyAdapter, which reads currentToggle. Download state
 * comes from SyncTaskHelper: dataSetObserver, registered in onViewCreated, looks up the
 * SyncTaskInfo for this resource and runs a one-second ticker while the task is started.
 * updateProgress turns the task's progress and state into the download button label, the progress
 * strip and the start/pause/again icon tag, which the click handlers then read.
 */
package com.valteza.fzdianda.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.comm.util.BitmapUtils;
import com.valteza.comm.util.StringUtils;
import com.valteza.fzdianda.MyResources;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.activity.ContainerActivity;
import com.valteza.fzdianda.activity.MyDialog;
import com.valteza.fzdianda.activity.MyDialog.OnClickPositiveListener;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.Result;
import com.valteza.fzdianda.bean.paramBean.EncryptionDownloadParamBean;
import com.valteza.fzdianda.bean.resource.CommentListResult;
import com.valteza.fzdianda.bean.resource.CommentResult;
import com.valteza.fzdianda.bean.resource.OpenReviewOrQuestionResult;
import com.valteza.fzdianda.bean.resource.QuestionListResult;
import com.valteza.fzdianda.bean.resource.ResourceItemBean;
import com.valteza.fzdianda.bean.resource.ResourceResult;
import com.valteza.fzdianda.bean.user.MyCollectListResult;
import com.valteza.fzdianda.db.MySQLiteManager;
import com.valteza.fzdianda.db.User;
import com.valteza.fzdianda.utils.HelperUtils;
import com.valteza.fzdianda.utils.Platform;
import com.valteza.fzdianda.utils.ValtezaConfig;

import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Fragment for one resource id, built through newInstance or getBundle; the argument bundle
 * carries the resource id and the tab to open first.
 */
@SuppressWarnings("deprecation")
public class BookDetailsFragment extends ProgressFragment implements
		OnRefreshListener2<ListView>, OnClickListener {

	/**
	 * Taken from the activity's getSystemService under the "synctask_service" name in onCreate;
	 * used for task lookups, start/stop/delete and observer registration.
	 */
	private SyncTaskHelper syncTaskHelper;
	private View mContentView;
	private LinearLayout llyt_progress;
	private TextView tv_progress;
	private ProgressBar pb_progress;
	private ImageView iv_startOrPause, iv_delete;
	/**
	 * Argument keys written by getBundle and read back in onCreate.
	 */
	private static final String ID = "id";
	private static final String TAB = "tab";

	/**
	 * Packs the resource id and the first tab; a negative tab is turned into TAB_COMMENT when
	 * onCreate reads it.
	 */
	public static Bundle getBundle(int id, int tab) {
		Bundle args = new Bundle();
		args.putInt(ID, id);
		args.putInt(TAB, tab);
		return args;
	}

	public static BookDetailsFragment newInstance(int id, int tab) {
		BookDetailsFragment fragment = new BookDetailsFragment();
		fragment.setArguments(getBundle(id, tab));
		return fragment;
	}

	/**
	 * Same as the two-argument form, with the comment tab selected.
	 */
	public static Bundle getBundle(int id) {
		return getBundle(id, TAB_COMMENT);
	}

	public static BookDetailsFragment newInstance(int id) {
		return newInstance(id, TAB_COMMENT);
	}

	static String TAG = "BookDetailsFragment";

	/**
	 * options draws avatars through the custom round-with-border displayer; options2 draws the
	 * book cover with plain placeholders.
	 */
	private DisplayImageOptions options, options2;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Set in onActivityCreated once setContentView has run and cleared in onDestroy; getCourseware
	 * and initView check it so they only change the ProgressFragment content state while the
	 * content view is installed.
	 */
	private boolean createView = false;
	private Subscription QueryCurrentUserSubscription;
	PullToRefreshListView pullToRefreshListView;
	MyAdapter mAdapter;
	View headerView;
	ClientApi service;
	BriteDatabase db;
	/**
	 * Latest detail response; hasData is true as soon as this is non-null, even for a failed
	 * response.
	 */
	ResourceResult resourceResult;
	/**
	 * Holds the last flag response from onNext so onCompleted can read it after the stream ends.
	 */
	OpenReviewOrQuestionResult result;
	User mUser;

	private int id;
	
	/**
	 * Read by setPadding: platform type 0 gets the wider tab padding.
	 */
	int currentPlatform;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		currentPlatform = Platform.getPlatformType();
		
		// Created before any view exists so both list requests and the view code share one adapter
		// instance.
		mAdapter = new MyAdapter();

		syncTaskHelper = (SyncTaskHelper) getActivity().getSystemService("synctask_service");
		service = ClientApiProvider.getInstance().getClientApi();
		db = MySQLiteManager.getInstance().getBriteDatabase();

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.face)
				.showImageForEmptyUri(R.drawable.face)
				.showImageOnFail(R.drawable.face)
				.cacheInMemory(true).cacheOnDisc(true)
				.considerExifParams(false).displayer(new BitmapDisplayer() {
					@Override
					public void display(Bitmap bitmap, ImageAware imageAware,
							LoadedFrom loadedFrom) {

						// getWrappedView returns null once the image view is gone, and in that
						// case nothing is drawn.
						View view = imageAware.getWrappedView();
						if (view != null) {

							// Avatar pipeline: crop to a circle, add 2px on each side, then
							// combine with the face_border drawable so the border frames the
							// padded circle.
							bitmap = BitmapUtils.toRoundBitmap(bitmap);
							bitmap = BitmapUtils.addPadding(bitmap, new int[] {
									2, 2, 2, 2 });
							Bitmap bitmapBorder = BitmapFactory.decodeResource(
									view.getResources(),
									R.drawable.face_border);
							bitmap = BitmapUtils
									.createBitmap(bitmap, bitmapBorder);

							imageAware.setImageBitmap(bitmap);
						}
					}
				}).build();
		// Cover options: the same book_show placeholder covers loading, empty URI and failure.
		options2 = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.book_show)
				.showImageForEmptyUri(R.drawable.book_show)
				.showImageOnFail(R.drawable.book_show)
				.cacheInMemory(true).cacheOnDisc(true)
				.considerExifParams(false).build();
		
		// Without arguments, id stays 0 and currentToggle keeps its field default of 1.
		if(getArguments() != null){
			id = getArguments().getInt(ID);
			currentToggle = getArguments().getInt(TAB);
			if (currentToggle < 0) {
				currentToggle = TAB_COMMENT;
			}
		}

		// The query's results are delivered on the main thread, and each User it emits reloads the
		// details and the review/question flags, so logging in or out refreshes the page.
		QueryCurrentUserSubscription = User.createQueryCurrentUser(db)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<User>() {
					public void call(User user) {
						BookDetailsFragment.this.mUser = user;
						getCourseware();
						isOpenReviewOrQuestion();
					};
				});
		// The subclass makes every show non-cancelable, so the dialog stays up until the request
		// callbacks dismiss it.
		progressDialog = new ProgressDialog(getActivity()) {
			public void show() {
				setCancelable(false);
				super.show();
			};
		};
	}
	
	
	
	/**
	 * Loads whether reviews and questions are allowed. A response counts only when msg.type is 0
	 * and info is present; anything else, or an error, closes both tabs without re-rendering. For
	 * an open tab its first page is requested, and that request's completion calls toggle.
	 */
	private void isOpenReviewOrQuestion(){
		Observer<OpenReviewOrQuestionResult> observer = new Observer<OpenReviewOrQuestionResult>(){

			@Override
			public void onCompleted() {
				if(result != null && result.msg != null && result.msg.type == 0 && result.info != null){
					if("YES".equals(result.info.allowReview)){
						openReview(true);
						getComments(1);
					}else{
						openReview(false);
					}
					if("YES".equals(result.info.allowQuestion)){
						openQuestion(true);
						getQuestions(1);
					}else{
						openQuestion(false);
						// When both tabs are closed no list request runs, so toggle is called here
						// to draw the closed state; when reviews are open, getComments(1) does the
						// toggle instead.
						if(!isOpenReviewOrQuestion.get(TAB_COMMENT)){
							toggle(currentToggle);
						}
					}
				}else{
					openReview(false);
					openQuestion(false);
				}
			}

			@Override
			public void onError(Throwable e) {
				openReview(false);
				openQuestion(false);
			}

			@Override
			public void onNext(OpenReviewOrQuestionResult t) {
				result = t;
			}
			
		};
		
		service.isOpenReviewOrQuestion(id)
		.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(observer);
	}

	/**
	 * Open flags keyed by TAB_COMMENT and TAB_QUESTION; a key not yet written reads false, so both
	 * tabs count as closed until the flag response arrives.
	 */
	SparseBooleanArray isOpenReviewOrQuestion = new SparseBooleanArray();

	/**
	 * The tab label is shown whether or not the feature is open; the flag only decides the list
	 * content, the comment box and the pull mode.
	 */
	private void openReview(boolean isOpen) {
		isOpenReviewOrQuestion.put(TAB_COMMENT, isOpen);
		tv_comment.setVisibility(View.VISIBLE);
	}

	private void openQuestion(boolean isOpen) {
		isOpenReviewOrQuestion.put(TAB_QUESTION, isOpen);
		tv_question.setVisibility(View.VISIBLE);
	}

	EditText et_userComment;

	/**
	 * Keeps the unsent comment text across recreation; onCreateView puts it back into the edit
	 * box.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("userComment", et_userComment.getText().toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The content view holds the download progress strip and the list; the book header is
		// inflated separately and added as a list header.
		mContentView = inflater.inflate(R.layout.fragment_listview, container,
				false);
		llyt_progress = (LinearLayout) mContentView.findViewById(R.id.llyt_progress);
		tv_progress = (TextView) mContentView.findViewById(R.id.tv_progress);
		iv_startOrPause = (ImageView) mContentView.findViewById(R.id.iv_start_or_pause);
		iv_delete = (ImageView) mContentView.findViewById(R.id.iv_download_delete);
		iv_startOrPause.setOnClickListener(this);
		iv_delete.setOnClickListener(this);
		pb_progress = (ProgressBar) mContentView.findViewById(R.id.pb_book_download);
		pullToRefreshListView = (PullToRefreshListView) mContentView.findViewById(R.id.listView);

		headerView = inflater.inflate(R.layout.fragment_bookdetails, null);

		tv_collect = (TextView) headerView.findViewById(R.id.tv_collect);
		iv_update = (ImageView) headerView.findViewById(R.id.iv_update);
		iv_update.setOnClickListener(this);
		iv_collect_icon = (ImageView) headerView.findViewById(R.id.iv_collect_icon);
		headerView.findViewById(R.id.llyt_collect_btn).setOnClickListener(this);
		headerView.findViewById(R.id.llyt_share_btn).setOnClickListener(this);
		tab_introduce = (TextView) headerView.findViewById(R.id.introduce);
		tab_summary = (TextView) headerView.findViewById(R.id.tv_summary);
		tab_introduce.setOnClickListener(this);
		tab_summary.setOnClickListener(this);

		iv_qa = (ImageView) headerView.findViewById(R.id.iv_qa);
		iv_qa.setOnClickListener(this);

		ratingBar2 = (RatingBar) headerView.findViewById(R.id.ratingBar2);
		tv_score = (TextView) headerView.findViewById(R.id.tv_score);
		btn_download = (TextView) headerView.findViewById(R.id.btn_download);
		btn_download.setOnClickListener(this);

		et_userComment = (EditText) headerView.findViewById(R.id.et_userComment);
		// The comment box is limited to 500 characters.
		HelperUtils.limitEditTextContentSize(getActivity(), et_userComment, 500);
		et_userComment.setHint(Html.fromHtml("<font color='#CCCCCC'>"+ getString(R.string.comment2) +"</font>"));
		// Restores the draft saved by onSaveInstanceState.
		if (null != savedInstanceState&& null != savedInstanceState.getString("userComment"))
			et_userComment.setText(savedInstanceState.getString("userComment"));
		ratingBar2.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// The score label follows the rating bar, for example 4.0 followed by a small unit
				// suffix.
				tv_score.setText(Html.fromHtml(rating+"<small>分</small>"));
			}
		});
		// Default rating is 5; the same value is set again after a successful comment.
		ratingBar2.setRating(5);

		headerView.findViewById(R.id.submit).setOnClickListener(this);

		pullToRefreshListView.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.divider24dp));
		// A transparent selector keeps rows from highlighting when pressed.
		pullToRefreshListView.getRefreshableView().setSelector(new ColorDrawable(0));
		pullToRefreshListView.getRefreshableView().setDividerHeight(1);
		pullToRefreshListView.getRefreshableView().setHeaderDividersEnabled(false);
		// The header is added before setAdapter, the order that ListView on older Android versions
		// requires for header views.
		pullToRefreshListView.getRefreshableView().addHeaderView(headerView);
		pullToRefreshListView.setAdapter(mAdapter);
		pullToRefreshListView.setOnRefreshListener(this);
		// Pull-up paging is off at first; initListView switches to BOTH only when more pages
		// exist.
		pullToRefreshListView.setMode(Mode.PULL_FROM_START);
		pullToRefreshListView
				.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Reading through the parent's adapter lets the header rows be accounted
						// for; only question rows open a detail screen, and comment rows and
						// placeholders do nothing.
						Object o = parent.getAdapter().getItem(position);
						if (o instanceof QuestionListResult.Data) {
							Intent intent = new Intent(getActivity(),
									ContainerActivity.class);
							intent.putExtra("title", getString(R.string.questionDetails));
							intent.putExtra("className", QuestionDetailsFragment.class.getName());
							intent.putExtra("bundleExtra1",
									QuestionDetailsFragment
											.getBundle(((QuestionListResult.Data) o).id));
							startActivity(intent);
						}
					}
				});
		// Soft-keyboard heuristic: if the root is more than 250px taller than the content view,
		// the keyboard is assumed open. For example, root 1920 and content 1100 give 820, so in
		// the comment tab the progress strip is hidden while typing; otherwise updateProgress
		// restores it.
		mContentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				int heightDiff = mContentView.getRootView().getHeight() - mContentView.getHeight();
				if (currentToggle == TAB_COMMENT) {
					if (heightDiff > 250) {
						llyt_progress.setVisibility(View.GONE);
						tv_progress.setVisibility(View.GONE);
					} else {
						updateProgress();
					}
				}
			}
		});
		// Must run after headerView is inflated, because the tab views are looked up inside it.
		initToggle();
		// Returns the ProgressFragment container; mContentView is placed into it later by
		// setContentView in onActivityCreated.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(mContentView);
		createView = true;
	}

	/**
	 * Task for this resource as last looked up by the observer or updateProgress; the click
	 * handlers act on this instance.
	 */
	SyncTaskInfo syncTaskInfo;

	/**
	 * Called by SyncTaskHelper when downloads change and once directly from onViewCreated. A
	 * started task starts the ticker only when none is running, so repeated notices never stack
	 * intervals; any other state, or no task, stops the ticker and renders once.
	 */
	DataSetObserver dataSetObserver = new DataSetObserver() {

		public void onChanged() {
			if (resourceResult != null && resourceResult.info != null) {
				ResourceItemBean itemBean = resourceResult.info;
				SparseArray<SyncTaskInfo> array = HelperUtils.getSyncTaskInfo(mUser,
										syncTaskHelper, itemBean.id);
				// An empty or missing array means this resource has no task; if resourceResult is
				// still null the previous syncTaskInfo is left as it is.
				syncTaskInfo = (array == null || array.size() == 0) ? null : array.get(itemBean.id);
			}

			if (syncTaskInfo != null) {
				if (syncTaskInfo.state == SyncTask.State.START.getValue()
						&& (subscription == null || subscription
								.isUnsubscribed())) {
					// Resetting the speed samples makes the next downloading call take a fresh
					// baseline instead of measuring from an earlier run.
					lastPercent = 0;
					lastTime = 0;
					time = 0;
					if (isAdded())
						updateProgress();

					// Ticks every 1000 ms and handles each tick on the main thread, so the percent
					// and speed text move even between observer notices.
					subscription = Observable.interval(1000, TimeUnit.MILLISECONDS)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Observer<Long>() {
						@Override
						public void onCompleted() {
						}

						@Override
						public void onError(Throwable e) {
						}

						@Override
						public void onNext(Long tick) {
							// isAdded is checked because the ticker keeps running until
							// onDestroyView unsubscribes it.
							if (isAdded())
								updateProgress();
						}
					});
				} else if (syncTaskInfo.state != SyncTask.State.START.getValue()) {
					if (subscription != null
							&& !subscription.isUnsubscribed())
						subscription.unsubscribe();
					if (isAdded())
						updateProgress();
				}
			} else {
				if (subscription != null
						&& !subscription.isUnsubscribed())
					subscription.unsubscribe();
				if (isAdded())
					updateProgress();
			}
		};
	};

	Subscription subscription;

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Paired with unregisterDownloadObserver in onDestroyView, so observer callbacks only come
		// in while the views exist.
		syncTaskHelper.registerDownloadObserver(dataSetObserver);
		// Registering does not report the current state, so the observer is run once by hand to
		// draw it.
		dataSetObserver.onChanged();
	}

	private ImageView iv_update;

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Last page loaded successfully for each tab; pull-up asks for the page after it.
	 */
	int comment_currentPage = 0;
	int question_currentPage = 0;

	public void onPause() {
		super.onPause();
	}

	CommentListResult commentListResult;
	QuestionListResult questionListResult;
	TextView tv_collect;
	private ImageView iv_collect_icon;
	private TextView tab_introduce;
	private TextView tab_summary;
	/**
	 * Which text the web view shows: course details for TAB_INTRODUCE, the digest for TAB_SUMMARY.
	 * These are separate from TAB_COMMENT and TAB_QUESTION.
	 */
	final int TAB_INTRODUCE = 1;
	final int TAB_SUMMARY = 2;
	int currentTab = TAB_INTRODUCE;
	private WebView wv_introduce;
	private ImageView iv_qa;
	RatingBar ratingBar2;
	TextView tv_score, btn_download;

	/**
	 * Set once the user confirms an update; while true the update badge and label stay hidden, and
	 * updateProgress clears it as soon as the md5 check stops reporting an update.
	 */
	boolean isStartUpdate = false;

	/**
	 * Shows the loading state only when views exist and no details are held yet, so a refresh
	 * keeps the old content visible. The collect list is fetched as one page of Integer.MAX_VALUE
	 * items, scanned for this id, and then the detail request is chained with flatMap; both run on
	 * the io scheduler and report on the main thread, and both completion and error end in
	 * initView.
	 */
	public void getCourseware() {
		if (createView && !hasData()) {
			setContentEmpty(true);
			setContentShown(false);
		}
		// 获取收藏中本书的id，获取本书信息
		service.myCollects(HelperUtils.getUserId(),1,Integer.MAX_VALUE )
		.flatMap(new Func1<MyCollectListResult, Observable<ResourceResult>>() {

			@Override
			public Observable<ResourceResult> call(
					MyCollectListResult myCollectListResult) {

				// collect is only recalculated from a successful list; a failed list leaves the
				// previous value.
				if(myCollectListResult != null && myCollectListResult.msg != null && myCollectListResult.msg.type == 0
						&& myCollectListResult.pager != null && myCollectListResult.pager.resultList != null){
					collect = false;
					for(int i=0; i<myCollectListResult.pager.resultList.size(); i++){
						if(id == myCollectListResult.pager.resultList.get(i).id){
							collect = true;
							break;
						}
					}
				}

				// A logged-out user sends a null user id.
				return service.getResourceDetail(mUser == null ? null: (int) mUser.userId(),id);
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Observer<ResourceResult>() {
							@Override
							public void onCompleted() {
								Log.d(TAG, "onCompleted");
								initView();
							}

							@Override
							public void onError(Throwable e) {
								Log.d(TAG, "onError");
								e.printStackTrace();
								initView();
							}

							// createTime is cut at its first 't' in any case, so a value like
							// yyyy-MM-ddTHH:mm:ss keeps only yyyy-MM-dd.
							public void onNext(ResourceResult result) {
								Log.d(TAG, "onNext");

								//时间处理
								if(result != null && result.info != null){
									if(result.info.createTime != null){
										int index = result.info.createTime.toLowerCase().indexOf("t");
										if(index != -1){
											result.info.createTime = result.info.createTime.substring(0,index);
										}
									}
								}

								// The first response is kept even if it failed, which makes
								// hasData true; after that only successful responses replace it.
								if (resourceResult == null) {
									resourceResult = result;
								} else if (result != null
										&& result.msg != null
										&& result.msg.type == 0) {
									resourceResult = result;
								}
							};
						});
	}

	/**
	 * Loads one page of 10 comments. Completion and error both re-render through toggle. On page 1
	 * the expanded flags are cleared because positions start over; this runs after toggle but
	 * before the list redraws, because notifyDataSetChanged only schedules the redraw.
	 */
	public void getComments(final int page) {
		service.getComments(this.id, page, 10)
				.doOnNext(new Action1<CommentListResult>() {
					@Override
					public void call(CommentListResult result) {
					}
				}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						new Observer<CommentListResult>() {
							@Override
							public void onCompleted() {
								Log.d(TAG, "onCompleted");
								toggle(currentToggle);
								if (1 == page) {
									itemIsOpens.clear();
								}
							}

							@Override
							public void onError(Throwable e) {
								Log.d(TAG, "onError");
								e.printStackTrace();
								toggle(currentToggle);
							}

							public void onNext(CommentListResult result) {
								Log.d(TAG, "onNext");

								// Same rule as the details: the first result is always kept. Page
								// 1 replaces the list, and later pages append their items and copy
								// the paging counters. The page number advances only when the
								// response succeeded.
								if (commentListResult == null) {
									commentListResult = result;
								} else if (result != null
										&& result.msg != null
										&& result.msg.type == 0) {
									if (page == 1) {
										commentListResult = result;
									} else {
										commentListResult.pager.resultList
												.addAll(result.pager.resultList);
										commentListResult.pager.currentPage = result.pager.currentPage;
										commentListResult.pager.pageCount = result.pager.pageCount;
									}
								}
								if (result != null && result.msg != null && result.msg.type == 0) {
									comment_currentPage = page;
								}
							};
						});
	}

	/**
	 * Same paging flow as getComments with 10 questions per page; questions have no expanded
	 * state, so nothing is cleared on page 1.
	 */
	public void getQuestions(final int page) {
		service.questionList(this.id, page, 10)
				.doOnNext(new Action1<QuestionListResult>() {
					@Override
					public void call(QuestionListResult result) {
					}
				}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						new Observer<QuestionListResult>() {
							@Override
							public void onCompleted() {
								Log.d(TAG, "onCompleted");
								toggle(currentToggle);
							}

							@Override
							public void onError(Throwable e) {
								Log.d(TAG, "onError");
								e.printStackTrace();
								toggle(currentToggle);
							}

							public void onNext(QuestionListResult result) {
								Log.d(TAG, "onNext");

								// As with comments, the first response is kept whatever its
								// status, and page 1 replaces the list while later pages append to
								// it.
								if (questionListResult == null) {
									questionListResult = result;
								} else if (result != null
										&& result.msg != null
										&& result.msg.type == 0) {
									if (page == 1) {
										questionListResult = result;
									} else {
										questionListResult.pager.resultList.addAll(result.pager.resultList);
										questionListResult.pager.currentPage = result.pager.currentPage;
										questionListResult.pager.pageCount = result.pager.pageCount;
									}
								}
								if (result != null && result.msg != null && result.msg.type == 0) {
									question_currentPage = page;
								}
							};
						});
	}

	/**
	 * Keyed by list position; true means that comment is shown in full.
	 */
	private SparseBooleanArray itemIsOpens = new SparseBooleanArray();
	DecimalFormat decimalFormat = new DecimalFormat("#.00");

	/**
	 * Looks up the task again, then draws one of three states: progress -1 means no task, 100 or
	 * more means finished, and anything else means in progress. In the in-progress case the state
	 * decides between a pause and a continue label, and clickDownloadButton later compares those
	 * same labels.
	 */
	private void updateProgress(){

		int progress = -1;
		int state = -1;
		long percent = 0;
		long fileSize = 0;
		ResourceItemBean itemBean = null;

		if(resourceResult != null && resourceResult.info != null) {
			itemBean = resourceResult.info;
			SparseArray<SyncTaskInfo> array = HelperUtils.getSyncTaskInfo(mUser,syncTaskHelper,itemBean.id);
			syncTaskInfo = (array == null || array.size() == 0) ? null: array.get(itemBean.id);
		}else{
			syncTaskInfo = null;
		}

		if (syncTaskInfo == null) {
			progress = -1;
		} else {
			progress = syncTaskInfo.progress;
			state = syncTaskInfo.state;
		}

		if (itemBean != null) {
		  itemBean = resourceResult.info;
		  // The update badge depends on MyResources comparing the stored file with the server md5;
		  // without a resourceFile there is never an update.
		  itemBean.isUpdate = itemBean.resourceFile == null ? false : MyResources.getInstance().isUpdateResource(itemBean.id, itemBean.resourceFile.md5);
		  // Once the md5 check reports no update, the pending-update flag has done its job and is
		  // cleared; while it is still set, the badge is forced off.
		  if (isStartUpdate && !itemBean.isUpdate) isStartUpdate = false;
		  if (isStartUpdate) itemBean.isUpdate = false;
		  Log.e("updateProgress", "update = " + itemBean.isUpdate);
		  if(iv_update != null) iv_update.setVisibility(itemBean.isUpdate ? View.VISIBLE : View.GONE);
		}

	  // No task: the button offers download, or update when one is pending, and the progress strip
	  // is hidden.
	  if (progress == -1) {
		btn_download.setTextColor(getActivity().getResources().getColor(R.color.text_white2));
	  if (itemBean != null && itemBean.isUpdate) {
			btn_download.setText(getActivity().getString(R.string.update));
	  } else {
			btn_download.setText(getActivity().getString(R.string.download));
	  }
		btn_download.setBackgroundResource(R.drawable.download_button_bg);
		downloadDelete();
	} else if (progress >= 100) {
		btn_download.setTextColor(getActivity().getResources().getColor(R.color.text_white));
	  String tips = getActivity().getString(R.string.try_read);
	  if (mUser != null && mUser.memberFlag()) {
		tips = getActivity().getString(R.string.read);
	  }
	  btn_download.setText(tips);
	  btn_download.setBackgroundResource(R.drawable.downloading_button_bg);
		downloadSuccess();
	} else {
	  // While an update is pending, the update label wins over pause/continue and the progress
	  // icon is not changed.
	  if (itemBean != null && itemBean.isUpdate) {
		btn_download.setText(getActivity().getString(R.string.update));
		btn_download.setBackgroundResource(R.drawable.download_button_bg);
	  } else {
		if (state != SyncTask.State.START.getValue()) {
		  btn_download.setText("继续");
		  downloadStop();
		} else {
		  btn_download.setText("暂停");
		  downloadStart();
		}
		btn_download.setBackgroundResource(R.drawable.downloading_button_bg);
	  }
		btn_download.setTextColor(getActivity().getResources().getColor(R.color.text_white));
	  // The task's param string is parsed into the shared parseParamBean on each call; only a
	  // started task with both fields present feeds the speed calculation, and unparsable numbers
	  // fall back to zeros, which shows the percent without a speed.
	  parseParamBean.parse(syncTaskInfo.param);
	  if (state == SyncTask.State.START.getValue()
			  && parseParamBean.getFileSize() != null
			  && parseParamBean.getPercent() != null) {
		try {
		  percent = Long.parseLong(parseParamBean.getPercent());
		  fileSize = Long.parseLong(parseParamBean.getFileSize());
		  downloading(syncTaskInfo.state, progress, percent, fileSize);
		} catch (NumberFormatException e) {
		  downloading(syncTaskInfo.state, progress, 0, 0);
		}
	  } else {
		downloading(syncTaskInfo.state, progress, 0, 0);
	  }
	}
  }

  /**
   * 下载成功
   */
  public void downloadSuccess() {
	// Tags the icon "again" so the next click asks whether to download the book again.
	pb_progress.setProgress(100);
	tv_progress.setText("100%");
	iv_startOrPause.setTag(tags[2]);
	iv_startOrPause.setImageResource(R.drawable.download_again);
	llyt_progress.setVisibility(View.VISIBLE);
	tv_progress.setVisibility(View.VISIBLE);
  }

  /**
   * Speed baseline: lastTime is only set while it is 0, so the speed shown is the average since
   * the first sample, not since the previous tick.
   */
  long lastPercent = 0;
  long lastTime = 0;
  long time = 0;

  /**
   * 下载中
   */
  public void downloading(int state, int progress, long percent, long fileSize) {
	// At 99 while started, the bar and text show a fixed 100% with a note instead of a speed.
	if (state == SyncTask.State.START.getValue() && progress == 99) {
	  pb_progress.setProgress(100);
	  tv_progress.setText("（优化教材打开速度中）100%");
	} else {
	  String speedAndPercent = "";
	  double speed = 0;
	  // A fileSize of 0 means the parameters gave no sizes, so only the percent is shown.
	  if (fileSize != 0) {
		time = SystemClock.elapsedRealtime();
		// The first sample only stores the baseline, so the first tick after a start shows no
		// speed.
		if (lastTime == 0) {
		  lastTime = time;
		  lastPercent = percent;
		} else if (time - lastTime != 0) {
		  // The division is done in double, so fractional rates are kept. For example, a rise of
		  // 5000 over 1000 ms gives 5, then 5.12, and 5242 is passed to getFileSize. Only a rise
		  // of 0 shows the zero-speed label.
		  speed = (double) (percent - lastPercent) / (time - lastTime) * 1.024;
		  if (speed != 0) {
			speedAndPercent = "(" + HelperUtils.getFileSize((long)(speed * 1024)) + "/s)";
		  } else {
			speedAndPercent = "(0KB/s)";
		  }
		}
	  }
	  pb_progress.setProgress(progress);
	  tv_progress.setText(speedAndPercent + progress + "%");
	}
  }

  /**
   * 下载进行中，显示暂停按钮
   */
  public void downloadStart() {
	// Tags the icon "pause" so a click stops the task.
	iv_startOrPause.setImageResource(R.drawable.download_pause);
	iv_startOrPause.setTag(tags[1]);
	llyt_progress.setVisibility(View.VISIBLE);
	tv_progress.setVisibility(View.VISIBLE);
  }

  /**
   * Icon tags by index: 0 start, 1 pause, 2 again; the download* methods set them on
   * iv_startOrPause and onClick compares them.
   */
  private String[] tags = {"start","pause","again"};

  /**
   * 下载已暂停，显示开始按钮
   */
  public void downloadStop() {
	// Tags the icon "start" so a click resumes the task.
	iv_startOrPause.setImageResource(R.drawable.download_start);
	iv_startOrPause.setTag(tags[0]);
	llyt_progress.setVisibility(View.VISIBLE);
	tv_progress.setVisibility(View.VISIBLE);
  }

  /**
   * 没有下载任务，隐藏进度
   */
  public void downloadDelete() {
	llyt_progress.setVisibility(View.GONE);
	tv_progress.setVisibility(View.GONE);
  }

  @Override
  public void onDestroyView() {
	// Unregistering and stopping the ticker here keeps later download notices from touching views
	// that no longer exist.
	super.onDestroyView();
	syncTaskHelper.unregisterDownloadObserver(dataSetObserver);
	if (subscription != null && !subscription.isUnsubscribed())
	  subscription.unsubscribe();
  }

  /**
   * Does nothing until the fragment is attached and its content view is installed. With no detail
   * response it shows the empty and network-error state. Otherwise it refreshes the download state
   * and fills the header, looking up the header views again on each call.
   */
  public void initView() {
	if (!isAdded() || !createView) {
	  return;
	}
	if (!hasData()) {
	  setContentEmpty(true);
	  setNetworkError(true);
	  return;
	}
	updateProgress();
	ImageView iv_image = (ImageView) headerView.findViewById(R.id.iv_image);
	TextView tv_title = (TextView) headerView.findViewById(R.id.tv_title);
	RatingBar ratingBar = (RatingBar) headerView.findViewById(R.id.ratingBar);
	TextView tv_author = (TextView) headerView.findViewById(R.id.tv_author);
	TextView tv_date = (TextView) headerView.findViewById(R.id.tv_date);
	TextView tv_size = (TextView) headerView.findViewById(R.id.tv_size);
	TextView tv_looks = (TextView) headerView.findViewById(R.id.tv_looks);
	TextView tv_download_counts = (TextView) headerView.findViewById(R.id.tv_download_counts);
	wv_introduce = (WebView) headerView.findViewById(R.id.wv_introduce);
	if (resourceResult != null && resourceResult.info != null) {
	  if(collect){
		collectState();
	  }
	  else{
		unCollectState();
	  }
	  ResourceItemBean itemBean = resourceResult.info;
	  // Shows the badge from the last isUpdate computed by updateProgress just above.
	  iv_update.setVisibility(itemBean.isUpdate ? View.VISIBLE : View.GONE);

	  // The cover URL is the configured host plus the photo path; an empty string makes the loader
	  // show the empty-URI placeholder.
	  imageLoader.displayImage(itemBean != null && itemBean.course != null
			  && itemBean.course.photo != null ? ValtezaConfig.getInstance()
			  .getHost() + itemBean.course.photo.fileUrl : "",iv_image, options2);
	  tv_title.setText(TextUtils.isEmpty(itemBean.course == null ? "": itemBean.course.name) ? ""
			  : itemBean.course.name);
	  // Average score from reviewStatis, or 0 when no statistics came back.
	  ratingBar.setRating(resourceResult.reviewStatis != null ? resourceResult.reviewStatis.score : 0);

	  tv_author.setText("作者：" + (itemBean.ebookAuthor != null && !TextUtils.isEmpty(itemBean.ebookAuthor.name) ? itemBean.ebookAuthor.name : getString(R.string.default_author)));
	  tv_date.setText("上架时间："+ (TextUtils.isEmpty(itemBean.createTime) ? getString(R.string.unknown) : itemBean.createTime));
	  // Size and counts fall back to fixed zero texts when the server sends 0.
	  tv_size.setText("教材大小："+ (itemBean.resourceFile != null && 0 != itemBean.resourceFile.fileSize ? (HelperUtils.getFileSize(itemBean.resourceFile.fileSize)) : "0B"));
	  tv_looks.setText("阅读次数："+ (itemBean != null && itemBean.views != 0 ? (HelperUtils.getDonwloadCounts(itemBean.views)) : "0次"));
	  tv_download_counts.setText("下载次数："
			  + (itemBean != null && itemBean.downloads != 0? (HelperUtils
			  .getDonwloadCounts(itemBean.downloads)) : "0次"));
	} else {
	  // Reached when a response is held but its info is missing, so the header is reset to blank
	  // texts.
	  imageLoader.displayImage("drawable://2130837611",
			  iv_image, options2);

	  tv_title.setText("");
	  ratingBar.setProgress(0);
	  tv_author.setText("作者：");
	  tv_date.setText("上架时间：");
	  tv_size.setText("教材大小：");
	  tv_looks.setText("阅读人数：");
	  tv_download_counts.setText("下载次数：" + " 次");

	  wv_introduce.loadData("暂无", "text/html; charset=UTF-8", null);

	}
	// Re-renders whichever of introduction or summary was selected last, now with the new data.
	layoutTabIntroduceOrSummary(currentTab);
	setContentEmpty(false);
	setContentShown(true);

  }

  /**
   * True as soon as any detail response has been stored, including a failed one.
   */
  private boolean hasData() {
	return resourceResult != null;
  }

  /**
   * Ends the pull animation, then sets the mode: BOTH when pageCount is greater than currentPage
   * (for example 3 and 1), otherwise pull-down only. An unknown toggle value clears both lists.
   */
  public void initListView() {
	if (!isAdded()) {
	  return;
	}
	pullToRefreshListView.onRefreshComplete();

	boolean isMore = false;

	if (TAB_COMMENT == currentToggle) {
	  if (commentListResult != null
			  && commentListResult.pager != null
			  && commentListResult.pager.pageCount > commentListResult.pager.currentPage) {
		isMore = true;
	  } else {
		isMore = false;
	  }
	} else if (TAB_QUESTION == currentToggle) {
	  if (questionListResult != null && questionListResult.pager != null
			  && questionListResult.pager.pageCount > questionListResult.pager.currentPage) {
		isMore = true;
	  } else {
		isMore = false;
	  }
	} else {
	  commentListResult = null;
	  questionListResult = null;
	}
	if (isMore) {
	  pullToRefreshListView.setMode(Mode.BOTH);
	} else {
	  pullToRefreshListView.setMode(Mode.PULL_FROM_START);
	}
	// A closed tab disables pulling in both directions, so it cannot be refreshed or paged.
	if (!isOpenReviewOrQuestion.get(currentToggle)) {
	  pullToRefreshListView.setMode(Mode.DISABLED);
	}

	mAdapter.notifyDataSetChanged();
  }

  /**
   * Reloads the details and page 1 of the current tab; the open flags are not requested again
   * here.
   */
  @Override
  public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
	getCourseware();
	if (currentToggle == TAB_COMMENT) {
	  getComments(1);
	} else {
	  getQuestions(1);
	}
  }

  /**
   * Asks for the page after the last successful one, so a page that failed is requested again on
   * the next pull.
   */
  @Override
  public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	if (currentToggle == TAB_COMMENT) {
	  getComments(comment_currentPage + 1);
	} else {
	  getQuestions(question_currentPage + 1);
	}
  }

  TextView tv_comment, tv_question;
  View llyt_comment;

  /**
   * The collect label doubles as state: onClick compares it with the collect string to choose
   * between collecting and cancelling.
   */
  private void unCollectState(){
	iv_collect_icon.setSelected(false);
	tv_collect.setText(getString(R.string.collect));
  }


  private void collectState(){
	iv_collect_icon.setSelected(true);
	tv_collect.setText(getString(R.string.cancel_collect));
  }

  /**
   * Set from the collect list scan in getCourseware and flipped after each successful collect or
   * cancel.
   */
  boolean collect = false;
  @Override
  public void onClick(View v) {
	ResourceItemBean itemBean = null;
	switch (v.getId()) {
	  case R.id.iv_update:
		itemBean = resourceResult.info;
		clickUpdateButton(syncTaskInfo, itemBean);
		break;
	  case R.id.btn_download:
		itemBean = resourceResult.info;
		// No task is passed as -1, the same convention updateProgress uses.
		int progress = syncTaskInfo == null ? -1 : syncTaskInfo.progress;
		clickDownloadButton(v, syncTaskInfo, progress, itemBean);
		break;
	  case R.id.llyt_collect_btn:
		if (this.resourceResult == null || this.resourceResult.info == null) {
		  break;
		}
		// Collecting needs a logged-in user; otherwise a toast is shown and the login flow is
		// opened.
		if (HelperUtils.getUserId(mUser) < 1) {
		  Toast.makeText(getActivity(),getString(R.string.pleaseLogin), Toast.LENGTH_SHORT).show();
		  HelperUtils.login(getActivity());
		  break;
		}
		Observable<Result> obs = null;
		// The request is chosen from the visible label; collectState and unCollectState keep the
		// label and collect in step.
		if (getString(R.string.collect).equals(tv_collect.getText().toString())) {
		  obs = service.collectBook(HelperUtils.getUserId(),this.resourceResult.info.id);
		  progressDialog.setMessage("收藏中...");
		} else {
		  obs = service.cancelCollectBook(HelperUtils.getUserId(),this.resourceResult.info.id);
		  progressDialog.setMessage("取消收藏中...");
		}
		progressDialog.show();
		obs.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Observer<Result>() {
			@Override
			public void onCompleted() {
			  progressDialog.dismiss();
			}

			@Override
			public void onError(Throwable e) {
			  progressDialog.dismiss();
			  Toast.makeText(getActivity(),getString(R.string.networkErr), Toast.LENGTH_SHORT).show();
			}

		  public void onNext(Result result) {
			  progressDialog.dismiss();
		 String enableTip;
		 String unableTip;
		// Tip texts are chosen from collect before it is flipped, so they describe the action just
		// done.
		if (collect) {
		  enableTip = ("取消收藏成功");
		  unableTip = ("取消收藏失败");
		} else {
		  enableTip = ("收藏成功");
		  unableTip = ("收藏失败");
		}
		if (result != null && result.msg != null && result.msg.type == 0) {
		  // RESULT_OK lets the calling activity see that the collection changed.
		  getActivity().setResult(Activity.RESULT_OK);
		  Toast.makeText(getActivity(), enableTip, Toast.LENGTH_SHORT).show();
		  if(collect){
			collect = false;
			unCollectState();
		  }else{
			collect = true;
			collectState();
		  }
		} else {
		  Toast.makeText(getActivity(), unableTip, Toast.LENGTH_SHORT).show();
		}
		  }
		});

		break;
	  case R.id.llyt_share_btn:
		ShareFragment.getInstance(id).show(getChildFragmentManager(), "");
		break;
	  case R.id.introduce:
		layoutTabIntroduceOrSummary(TAB_INTRODUCE);
		break;
	  case R.id.tv_summary:
		layoutTabIntroduceOrSummary(TAB_SUMMARY);
		break;
	  case R.id.iv_qa:
		// Asking requires login; the question screen is started for a result, and onActivityResult
		// reloads page 1 of the questions on success.
		if (HelperUtils.getUserId(mUser) < 1) {
		  Toast.makeText(getActivity(), getString(R.string.pleaseLogin),Toast.LENGTH_SHORT).show();
		  HelperUtils.login(getActivity());
		  break;
		}
		Intent intent = new Intent(getActivity(), ContainerActivity.class);
		intent.putExtra("title", getString(R.string.addQuestion));
		intent.putExtra("className", QuestionFragment.class.getName());
		intent.putExtra("bundleExtra1", QuestionFragment.getBundle(id));
		startActivityForResult(intent, ADD_QUESTION_CODE);
		break;
	  case R.id.submit:
		if (HelperUtils.getUserId(mUser) < 1) {
		  Toast.makeText(getActivity(), getString(R.string.pleaseLogin),Toast.LENGTH_SHORT).show();
		  HelperUtils.login(getActivity());
		  break;
		}
		// Blank input is refused before the dialog is shown.
		String content = et_userComment.getText().toString();
		if (StringUtils.isEmpty(content)) {
		  Toast.makeText(getActivity(), "请输入评论内容", Toast.LENGTH_LONG).show();
		  break;
		}
		progressDialog.setMessage("评论中...");
		progressDialog.show();
		service.comment(id, content, (int) ratingBar2.getProgress(),mUser != null ? (int) mUser.userId() : null)
		.doOnNext(new Action1<CommentResult>() {
					@Override
					public void call(CommentResult result) {
					}
				}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						new Observer<CommentResult>() {
							@Override
							public void onCompleted() {
								Log.d(TAG, "onCompleted");
								progressDialog.dismiss();
							}

							@Override
							public void onError(Throwable e) {
								Log.d(TAG, "onError");
								progressDialog.dismiss();
								e.printStackTrace();
								Toast.makeText(getActivity(), "评论失败",
										Toast.LENGTH_LONG).show();
							}

						  public void onNext(CommentResult result) {
							Log.d(TAG, "onNext");
							progressDialog.dismiss();
							// On success page 1 is reloaded so the new comment appears, and the
							// rating and draft are reset.
							if (result != null && result.msg != null && result.msg.type == 0) {
							  getComments(1);
							  ratingBar2.setRating(5);
							  et_userComment.setText("");
							  Toast.makeText(getActivity(), "评论成功",Toast.LENGTH_LONG).show();
							} else {
							  Toast.makeText(getActivity(), "评论失败", Toast.LENGTH_LONG).show();
							}
							  }
							});

		break;
		// The action follows the icon's tag: start resumes, pause stops, again asks before
		// downloading again.
		case R.id.iv_start_or_pause:
		if(tags[0].equals(v.getTag())){
		  syncTaskHelper.startTask(syncTaskInfo);
		}
		if(tags[1].equals(v.getTag())){
		  // Pausing is refused at progress 99, the same value downloading shows as the optimizing
		  // step.
		  if (syncTaskInfo.progress == 99) {
			Toast.makeText(getActivity(), "优化教材打开速度过程中不能暂停", Toast.LENGTH_LONG).show();
		  } else {
			syncTaskHelper.stopTask(syncTaskInfo);
		  }
		}
		// Again deletes the old task first; download itself also deletes the stored book file
		// before queuing.
		if (tags[2].equals(v.getTag())) {
		  MyDialog myDialog = new MyDialog();
		  myDialog.setContent("重新下载本书？")
		  .setPositive("下载", new OnClickPositiveListener() {
			@Override
			public void onClickPositive() {
			  syncTaskHelper.deleteTask(syncTaskInfo);
			  download(HelperUtils.getUserId(mUser));
			}
		  })
		  .setNegative("取消", null)
		  .show(getActivity().getSupportFragmentManager(), "");
		}
		break;
		case R.id.iv_download_delete:
		MyDialog myDialog = new MyDialog();
		myDialog.setContent("删除本书？")
		.setPositive("删除", new OnClickPositiveListener() {
		  @Override
		  public void onClickPositive() {
			syncTaskHelper.deleteTask(syncTaskInfo);
		  }
		})
		.setNegative("取消", null)
		.show(getActivity().getSupportFragmentManager(), "");
		break;
      default:
	    break;
	}
  }

  /**
   * Does nothing until initView has found the web view. Remembers the tab so initView can redraw
   * it, highlights the chosen tab and loads course details or the digest as HTML with a null base
   * URL, or a placeholder when the text is empty.
   */
  private void layoutTabIntroduceOrSummary(int tab) {

	if (wv_introduce == null || tab_introduce == null || tab_summary == null) {
	  return;
	}

	currentTab = tab;
	String tempStr = "";

	ResourceItemBean itemBean = resourceResult == null ? null
			: resourceResult.info;

	switch (tab) {
	  case TAB_INTRODUCE:
		tab_introduce
		.setBackgroundResource(R.drawable.title_bg_orangeline);
		tab_summary.setBackgroundResource(R.drawable.title_bg_grayline);
		tempStr = (itemBean != null && itemBean.course != null && !StringUtils.isEmpty(itemBean.course.details)) ? itemBean.course.details
				: "暂无";
		wv_introduce.loadDataWithBaseURL(null, tempStr, "text/html", "UTF-8", null);
		break;
	  case TAB_SUMMARY:
		tab_introduce.setBackgroundResource(R.drawable.title_bg_grayline);
		tab_summary.setBackgroundResource(R.drawable.title_bg_orangeline);
		tempStr = itemBean != null && !StringUtils.isEmpty(itemBean.digest) ? itemBean.digest
				: "暂无";
		wv_introduce.loadDataWithBaseURL(null, tempStr, "text/html", "UTF-8", null);
		break;
	}

  }

  /**
   * Returns early unless checkIsCanDownload allows it. The label decides the path: the update
   * label goes to clickUpdateButton, and the read and try-read labels skip the network check
   * because they open a local file. After that, progress below 0 starts a download, 100 or more
   * opens the book, the continue label resumes and any other label stops the task.
   */
  private void clickDownloadButton(View v, SyncTaskInfo syncTaskInfo, int progress, ResourceItemBean itemBean) {
	if (!HelperUtils.checkIsCanDownload(getActivity(), mUser, itemBean)) {
	  return;
	}
	String btn = "";
	if (v instanceof TextView) {
	  btn = ((TextView) v).getText().toString();
	}
	if (btn.equals(getString(R.string.update))) {
	  clickUpdateButton(syncTaskInfo, itemBean);
	} else if (btn.equals(getString(R.string.read))
			|| btn.equals(getString(R.string.try_read))
			|| HelperUtils.isCanDownloadResourceCheckNetwork(getActivity())) {
	  if (progress < 0) {
		download(HelperUtils.getUserId(mUser));
	  } else if (progress >= 100) {
		openBook(syncTaskInfo);
	  } else if ("继续".equals(btn)) {
		syncTaskHelper.startTask(syncTaskInfo);
	  } else {
		syncTaskHelper.stopTask(syncTaskInfo);
	  }
	}
  }

  /**
   * Both the download check and the network check must pass. isUpdate is computed again from the
   * md5; with no update the user is told the book is current and the view is redrawn. Otherwise,
   * after confirmation the old task is deleted, a new download is queued with the user id or -1,
   * and isStartUpdate hides the badge meanwhile.
   */
  private void clickUpdateButton(final SyncTaskInfo syncTaskInfo, ResourceItemBean item) {
	if (!HelperUtils.checkIsCanDownload(getActivity(), mUser, item)
			|| !HelperUtils.isCanDownloadResourceCheckNetwork(getActivity())) {
	  return;
	}
	ResourceItemBean itemBean = resourceResult.info;
	itemBean.isUpdate = MyResources.getInstance().isUpdateResource(itemBean.id, itemBean.resourceFile.md5);
	if (!itemBean.isUpdate) {
	  Toast.makeText(getActivity(), getString(R.string.book_updated), Toast.LENGTH_SHORT).show();
	  updateProgress();
	} else {
	  MyDialog myDialog = new MyDialog();
	  String dialogContent = "<b>更新本书？</b><br/><br/> 将删除本书，并重新下载";
	  myDialog.setContent(dialogContent)
	  .setPositive("更新", new OnClickPositiveListener() {
		@Override
		public void onClickPositive() {
		  syncTaskHelper.deleteTask(syncTaskInfo);
		  download(mUser == null ? -1 : (int) mUser.userId());
		  isStartUpdate = true;
		}
	  })
	  .setNegative("取消", null)
	  .show(getChildFragmentManager(), "");
	}
  }

  public void openBook(SyncTaskInfo syncTaskInfo) {
	// The book path is read from the task's stored parameters.
	HelperUtils.openBook(syncTaskHelper, mUser, HelperUtils.getResParamBean(syncTaskInfo).getDestPath(), getActivity());
  }

  /**
   * Deletes any stored file for this resource before queuing a new download. The destination keeps
   * the {resId} and {resName} placeholders, with the md5 between '#' separators.
   */
  public void download(int uerId) {
	// Without details there is no resource id or file information, so nothing is queued.
	if (this.resourceResult == null || this.resourceResult.info == null) {
	  return;
	}

	ResourceItemBean itemBean = resourceResult.info;
	MyResources.getInstance().deleteBookFileByResId(itemBean.id);

	// The title passed with the task is the course name, or an empty string when there is no
	// course.
	HelperUtils.download(syncTaskHelper, uerId, itemBean.id, 2, ValtezaConfig.getInstance().getBookDownloadPath() + "{resId}#" + (itemBean.resourceFile == null ? "" : itemBean.resourceFile.md5) + "#" + "{resName}." + getString(R.string.BookSuffix), itemBean.resourceDownPath, itemBean.course == null ? "" : itemBean.course.name);

  }


  @Override
  public void onDestroy() {
	// Stops the user query so no further emissions reload the page after destruction.
	if (!QueryCurrentUserSubscription.isUnsubscribed()) {
	  QueryCurrentUserSubscription.unsubscribe();
	}

	// Later getCourseware callbacks then skip the content state changes, and initView returns at
	// once.
	createView = false;
	super.onDestroy();
  }

  /**
   * Each tab label switches the list through toggle.
   */
  public void initToggle() {
	tv_comment = (TextView) headerView.findViewById(R.id.tv_comment);
	llyt_comment = headerView.findViewById(R.id.llyt_comment);
	tv_question = (TextView) headerView.findViewById(R.id.tv_question);
	tv_comment.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(View v) {
		toggle(TAB_COMMENT);
	  }
	});

	tv_question.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(View v) {
		toggle(TAB_QUESTION);
	  }
	});
  }

  /**
   * Request code for the add-question screen, checked in onActivityResult.
   */
  private static final int ADD_QUESTION_CODE = 10001;

  /**
   * Stores the tab, restyles the headers, then lets initListView set the pull mode and refresh the
   * adapter for the new tab.
   */
  public void toggle(int i) {
	currentToggle = i;
	if (TAB_QUESTION == i) {
	  layoutQuestionView();
	} else {
	  layoutCommentView();
	}
	initListView();
  }

  /**
   * 1 is TAB_COMMENT; the adapter, the pull handlers and the keyboard listener all read this
   * value.
   */
  public int currentToggle = 1;

  /**
   * The comment box is hidden on the question tab, and the ask icon shows only when questions are
   * open.
   */
  private void layoutQuestionView() {
	tv_comment.setBackgroundResource(R.drawable.title_bg_grayline);
	  setPadding();
	llyt_comment.setVisibility(View.GONE);
	tv_question.setBackgroundResource(R.drawable.title_bg_orangeline);
	iv_qa.setVisibility(isOpenReviewOrQuestion.get(TAB_QUESTION) ? View.VISIBLE
			: View.GONE);
  }
  
  /**
   * Raw pixel padding: platform 0 uses 22 on the sides and 5 at the bottom, others 15 and 3. It is
   * set again after each background change because a background drawable can replace a view's
   * padding.
   */
  private void setPadding() {
	  if(currentPlatform == 0) {
		  tv_comment.setPadding(22, 0, 22, 5);
	  } else {
		  tv_comment.setPadding(15, 0, 15, 3);
	  }
  }

  private void layoutCommentView() {
	tv_comment.setBackgroundResource(R.drawable.title_bg_orangeline);
	setPadding();
	// Uses the pager's total resultCount rather than the loaded list size, so a value like "(12)"
	// counts every comment; the count is added only when reviews are open.
	int commentCount = (commentListResult != null && commentListResult.pager != null) ? commentListResult.pager.resultCount : 0;
	tv_comment.setText("评论"+ (isOpenReviewOrQuestion.get(TAB_COMMENT) ? ("(" + commentCount + ")") : ""));

	// The comment input area is shown only when reviews are open.
	llyt_comment.setVisibility(!isOpenReviewOrQuestion
			.get(TAB_COMMENT) ? View.GONE : View.VISIBLE);
	tv_question.setBackgroundResource(R.drawable.title_bg_grayline);
	iv_qa.setVisibility(View.GONE);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	switch (requestCode) {
	  case ADD_QUESTION_CODE:
		if (resultCode == Activity.RESULT_OK) {
		  // Only a RESULT_OK return reloads the questions from page 1.
		  getQuestions(1);
		}
		break;
	  default:
		break;
	}
  }

  @Override
  public void refresh() {
	getCourseware();
	isOpenReviewOrQuestion();
  }

  /**
   * Rows depend on currentToggle: an empty or missing list still yields one placeholder row, and
   * an unknown tab yields none.
   */
  public class MyAdapter extends BaseAdapter implements OnClickListener {

	@Override
	public int getCount() {
	  int count = 1;
	  switch (currentToggle) {
		case TAB_COMMENT:
		  if (commentListResult == null || commentListResult.pager == null
				  || commentListResult.pager.resultList == null
				  || commentListResult.pager.resultList.size() == 0) {
			count = 1;
		  } else {
			count = commentListResult.pager.resultList.size();
		  }
		  break;
		case TAB_QUESTION:
		  if (questionListResult == null || questionListResult.pager == null
				  || questionListResult.pager.resultList == null
				  || questionListResult.pager.resultList.size() == 0) {
			count = 1;
		  } else {
			count = questionListResult.pager.resultList.size();
		  }
		  break;
		default:
		  count = 0;
		  break;
	  }
	  return count;
	}

	@Override
	public Object getItem(int position) {
	  // Returns null for the placeholder row, so a click on it is ignored by the item listener.
	  Object object = null;
	  switch (currentToggle) {
		case TAB_COMMENT:
		  if (commentListResult == null || commentListResult.pager == null
				  || commentListResult.pager.resultList == null
				  || commentListResult.pager.resultList.size() == 0) {
		  } else {
			object = commentListResult.pager.resultList.get(position);
		  }
		  break;
		case TAB_QUESTION:
		  if (questionListResult == null || questionListResult.pager == null
				  || questionListResult.pager.resultList == null
				  || questionListResult.pager.resultList.size() == 0) {
		  } else {
			object = questionListResult.pager.resultList.get(position);
		  }
		  break;
	  }
	  return object;
	}

	@Override
	public long getItemId(int position) {
	  return position;
	}

	/**
	 * A toggle value other than the two tabs returns convertView unchanged.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

	  switch (currentToggle) {
		case TAB_COMMENT:
		  convertView = commentView(position, convertView);
		  break;
		case TAB_QUESTION:
		  convertView = questionView(position, convertView);
		  break;
	  }

	  return convertView;
	}

	/**
	 * With no data, only the single row at position 0 becomes a placeholder, whose text depends on
	 * whether reviews are open; with data, a fresh item layout is inflated for each call.
	 */
	private View commentView(int position, View convertView) {

	  CommentListResult.Data data = null;
	  if (commentListResult == null || commentListResult.pager == null
			  || commentListResult.pager.resultList == null
			  || commentListResult.pager.resultList.size() == 0) {
	  } else {
		data = commentListResult.pager.resultList.get(position);
	  }

	  if (data == null) {
		if (getCount() == 1 && position == 0) {
		  convertView = getActivity().getLayoutInflater().inflate(R.layout.layout_text,null);
		  if (convertView != null && convertView instanceof TextView) {
			if (!isOpenReviewOrQuestion.get(TAB_COMMENT)) {
			  ((TextView) convertView).setText("评论功能暂未开启");
			} else {
			  ((TextView) convertView).setText("暂无评论数据");
			}
		  }
		}
	  } else {
		// 回收的视图可能是空数据提示，所以每次都重新加载条目布局
		convertView = getActivity().getLayoutInflater().inflate(R.layout.comment_list_item,null);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.iv_face = (ImageView) convertView.findViewById(R.id.iv_face);
		viewHolder.btn_close = (ImageView) convertView.findViewById(R.id.btn_close);
		viewHolder.btn_open = (ImageView) convertView.findViewById(R.id.btn_open);
		viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
		viewHolder.tv_score = (TextView) convertView.findViewById(R.id.tv_score);
		viewHolder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
		viewHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
		viewHolder.tv_blank = (TextView) convertView.findViewById(R.id.tv_blank);

		convertView.setTag(viewHolder);

		// A comment with no creator is shown with the default face and a guest name.
		if (data.createBy == null) {
		  viewHolder.iv_face.setImageResource(R.drawable.face);
		  viewHolder.tv_title.setText("游客");
		} else {
		  imageLoader.displayImage(data != null&& data.createBy != null
				  && data.createBy.photo != null ? ValtezaConfig
				  .getInstance().getHost() + data.createBy.photo.fileUrl
				  : "", viewHolder.iv_face, options);
		  viewHolder.tv_title.setText(data.createBy.name);
		}

		viewHolder.tv_score.setText(data.score + "分");
		viewHolder.tv_date.setText(data.createTime);


		// Content longer than 140 characters is collapsed unless that position is expanded; for
		// example, 200 characters collapse to the first 140 plus "...", 143 in all.
		final int resizeLength = 140;
		final String sub = "...";
		String content = data.content;
		if (!StringUtils.isEmpty(content) && content.length() > resizeLength) {
		  // Tapping the blank area toggles a long comment; short comments leave it unclickable.
		  viewHolder.tv_blank.setOnClickListener(this);
		  if (itemIsOpens.get(position)) {
			viewHolder.btn_open.setVisibility(View.GONE);
			viewHolder.btn_close.setVisibility(View.VISIBLE);
		  } else {
			content = content.substring(0, resizeLength) + sub;
			viewHolder.btn_open.setVisibility(View.VISIBLE);
			viewHolder.btn_close.setVisibility(View.GONE);
		  }
		} else {
		  viewHolder.tv_blank.setClickable(false);
		  viewHolder.btn_open.setVisibility(View.GONE);
		  viewHolder.btn_close.setVisibility(View.GONE);
		}
		viewHolder.btn_close.setOnClickListener(this);
		viewHolder.btn_open.setOnClickListener(this);

		// The position is stored in each clickable view's tag so onClick can find the matching
		// expanded flag.
		viewHolder.tv_blank.setTag(position);
		viewHolder.btn_open.setTag(position);
		viewHolder.btn_close.setTag(position);

		viewHolder.tv_content.setText(content);

	  }
	  return convertView;
	}

	class ViewHolder {
	  ImageView iv_face, btn_open, btn_close;
	  TextView tv_blank;
	  TextView tv_title, tv_score, tv_date;
	  TextView tv_content;
	}

	@Override
	public void onClick(View v) {
	  // Position is parsed from the tag. Open expands, close collapses and the blank area toggles;
	  // notifyDataSetChanged then redraws the rows with the new flag.
	  int position = Integer.parseInt(v.getTag().toString());
	  switch (v.getId()) {
		case R.id.btn_open:
		  itemIsOpens.put(position, true);
		  break;
		case R.id.btn_close:
		  itemIsOpens.put(position, false);
		  break;
		case R.id.tv_blank:
		  if (itemIsOpens.get(position)) {
			itemIsOpens.put(position, false);
		  } else {
			itemIsOpens.put(position, true);
		  }
		  break;
	  }
	  notifyDataSetChanged();
	}

	/**
	 * Same placeholder rule as comments. Dates are lower-cased with each 't' turned into two
	 * spaces, so yyyy-MM-ddTHH:mm reads yyyy-mm-dd  hh:mm, and title and content are cut to 50 and
	 * 100 characters.
	 */
	private View questionView(int position, View convertView) {
	  QuestionListResult.Data data = null;
	  if (questionListResult == null || questionListResult.pager == null
			  || questionListResult.pager.resultList == null
			  || questionListResult.pager.resultList.size() == 0) {
	  } else {
		data = questionListResult.pager.resultList.get(position);
	  }

	  if (data == null) {
		if (getCount() == 1 && position == 0) {
		  convertView = getActivity().getLayoutInflater().inflate(R.layout.layout_text,null);
		  if (convertView != null && convertView instanceof TextView) {
			if (!isOpenReviewOrQuestion.get(TAB_QUESTION)) {
			  ((TextView) convertView).setText("问答功能暂未开启");
			} else {
			  ((TextView) convertView).setText("暂无问答数据");
			}
		  }
		}
	  } else {
		// 回收的视图可能是空数据提示，所以每次都重新加载条目布局
		convertView = getActivity().getLayoutInflater().inflate(
				R.layout.question_list_item, null);
		ViewHolder2 viewHolder = new ViewHolder2();
		viewHolder.iv_face = (ImageView) convertView.findViewById(R.id.iv_face);
		viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
		viewHolder.tv_score = (TextView) convertView.findViewById(R.id.tv_score);
		viewHolder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
		viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
		viewHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
		convertView.setTag(viewHolder);

		if (data.createBy == null) {
		  viewHolder.iv_face.setImageResource(R.drawable.face);
		  viewHolder.tv_name.setText("游客");
		} else {
		  imageLoader.displayImage(data != null&& data.createBy != null
				  && data.createBy.photo != null ? ValtezaConfig.getInstance().getHost()
				  + data.createBy.photo.fileUrl
				  : "", viewHolder.iv_face, options);
		  viewHolder.tv_name.setText(data.createBy.name);
		}
		viewHolder.tv_date.setText(TextUtils.isEmpty(data.createTime) ? getString(R.string.unknown) : data.createTime.toLowerCase().replace("t", "  "));
		viewHolder.tv_title.setText(getShowString(data.title, 50));
		viewHolder.tv_content.setText(getShowString(data.content, 100));
	  }
	  return convertView;
	}

	/**
	 * Empty or null gives ""; a longer string keeps its first length characters plus "...", so 60
	 * characters at length 50 become 53.
	 */
	private String getShowString(String s, int length) {
	  if (StringUtils.isEmpty(s)) {
		s = "";
	  } else {
		if (s.length() > length) {
		  s = s.substring(0, length) + "...";
		}
	  }
	  return s;
	}

	class ViewHolder2 {
	  ImageView iv_face;
	  TextView tv_name;
	  TextView tv_score;
	  TextView tv_date;
	  TextView tv_title;
	  TextView tv_content;
	}
  }

  /**
   * Tab ids are also the keys in isOpenReviewOrQuestion; TAB_COMMENT matches the default value of
   * currentToggle.
   */
  public static final int TAB_COMMENT = 1;
  public static final int TAB_QUESTION = 2;
  /**
   * Created in onCreate and shared by the collect and comment requests.
   */
  ProgressDialog progressDialog;
  /**
   * One bean is reused by every updateProgress call; parse fills it from the current task's param
   * string.
   */
  EncryptionDownloadParamBean parseParamBean = new EncryptionDownloadParamBean();
}
