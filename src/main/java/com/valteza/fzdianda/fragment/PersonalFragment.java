/*
 * Shows the signed-in user's profile summary, the account menu and the reader's page-mode choice,
 * and opens each menu screen inside ContainerActivity. A live query on the current user runs from
 * onCreateView to onDestroyView; each emission is stored in mUser and drawn by updateView on the
 * main thread. updateView enables or disables controls and fills in the name, avatar and student
 * number, depending on whether a user is present. The createView flag keeps updateView away from
 * the views until onViewCreated has finished. A shared-preference listener refreshes the new-push
 * badge, and the page-mode icons write the chosen mode to Setting and highlight it.
 */
package com.valteza.fzdianda.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.util.BitmapUtils;
import com.valteza.comm.util.StringUtils;
import com.valteza.epub3reader.Setting;
import com.valteza.fzdianda.AppSetting;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.activity.ContainerActivity;
import com.valteza.fzdianda.activity.MyDialog;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.Result;
import com.valteza.fzdianda.db.MySQLiteManager;
import com.valteza.fzdianda.db.User;
import com.valteza.fzdianda.utils.HelperUtils;
import com.valteza.fzdianda.utils.ValtezaConfig;

import nl.siegmann.epublib.util.StringUtil;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class PersonalFragment extends Fragment implements View.OnClickListener{
	private BriteDatabase db;
	/**
	 * Handle on the current-user query; it is created in onCreateView and cancelled in
	 * onDestroyView, so no emissions arrive after the view is gone.
	 */
	private Subscription QueryCurrentUserSubscription;
	private View mContentView;

	private ClientApi service;
	/**
	 * Set to true only at the end of onViewCreated. Until then updateView does nothing, because it
	 * reads children of mContentView.
	 */
	private boolean createView = false;
	DataSetObserver dataSetObserver = new DataSetObserver() {
		public void onChanged() {
			super.onChanged();
			PersonalFragment.this.updateView();
		}; 

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The client API is used here only by logout.
		service = ClientApiProvider.getInstance().getClientApi();
		// Registered here and unregistered in onDestroyView; the listener redraws the push-count
		// badge.
		AppSetting.registerNewOnPushSharedPreferenceChanged(getActivity(), mListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		db = MySQLiteManager.getInstance().getBriteDatabase();
		// The query emits the current User, or null when nobody is signed in, and emits again when
		// the data changes. observeOn moves delivery to the main thread because updateView touches
		// views. The isAdded check keeps getResources from running on a detached fragment.
		QueryCurrentUserSubscription = User.createQueryCurrentUser(db).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<User>() {

					@Override
					public void call(User user) {
						mUser = user;
						if (PersonalFragment.this.isAdded()) {
							PersonalFragment.this.updateView();
						}
					}
				});
		mContentView = inflater.inflate(R.layout.fragment_personal, container,
				false);
		return mContentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.tv_name).setOnClickListener(this);
		view.findViewById(R.id.iv_face).setOnClickListener(this);

		view.findViewById(R.id.tv_edit).setOnClickListener(this);
		view.findViewById(R.id.iv_edit).setOnClickListener(this);

		view.findViewById(R.id.iv_message).setOnClickListener(this);
		view.findViewById(R.id.tv_message).setOnClickListener(this);
		view.findViewById(R.id.tv_message_number).setOnClickListener(this);

		view.findViewById(R.id.iv_gold).setOnClickListener(this);
		view.findViewById(R.id.tv_gold).setOnClickListener(this);
		view.findViewById(R.id.tv_gold_number).setOnClickListener(this);

		view.findViewById(R.id.btn_exchange).setOnClickListener(this);

		view.findViewById(R.id.menu_mail).setOnClickListener(this);
		view.findViewById(R.id.menu_modifyPassword).setOnClickListener(this);
		view.findViewById(R.id.menu_myCollect).setOnClickListener(this);
		view.findViewById(R.id.menu_myComment).setOnClickListener(this);
		view.findViewById(R.id.menu_myEvaluation).setOnClickListener(this);
		view.findViewById(R.id.menu_myExercise).setOnClickListener(this);
		view.findViewById(R.id.menu_notice).setOnClickListener(this);
		view.findViewById(R.id.menu_personalData).setOnClickListener(this);
		view.findViewById(R.id.menu_set).setOnClickListener(this);
		view.findViewById(R.id.login_out).setOnClickListener(this);
		
		view.findViewById(R.id.iv_pagemode_vSlide).setOnClickListener(this);
		view.findViewById(R.id.iv_pagemode_hSlide).setOnClickListener(this);
		view.findViewById(R.id.iv_pagemode_curl).setOnClickListener(this);
		
		// Restores the saved mode on the icons. pageMode also writes the value back to Setting,
		// which is harmless because it is the same value.
		pageMode(Setting.getInstance().getPageMode());

		createView = true;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onDestroyView() {
		if (!QueryCurrentUserSubscription.isUnsubscribed()) {
			QueryCurrentUserSubscription.unsubscribe();
		}
		AppSetting.unregisterNewOnPushSharedPreferenceChanged(getActivity(), mListener);
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		// One intent serves all the menu cases. Only the cases that break reach the title and
		// className extras and startActivity at the end; every other case returns first.
		Intent intent = new Intent(getActivity(), ContainerActivity.class);
		String title = "";
		String className = "";

		switch (v.getId()) {
		case R.id.menu_mail:
			title = getString(R.string.mail);
			className = MailFragment.class.getName();
			intent.putExtra("showTitleBar", false);// 邮箱不需要标题栏
			break;
		case R.id.menu_modifyPassword:
			title = getString(R.string.modifyPassword);
			className = ModifyPasswordFragment.class.getName();
			break;
		case R.id.menu_myCollect:
			title = getString(R.string.myCollect);
			className = MyCollectFragment.class.getName();
			break;
		case R.id.menu_myComment:
			title = getString(R.string.myComment);
			className = MyCommentFragment.class.getName();
			break;
		case R.id.menu_myEvaluation:
			title = getString(R.string.myEvaluation);
			className = MyExamFragment.class.getName();
			break;
		case R.id.menu_myExercise:
			title = getString(R.string.myExercise);
			className = MyExerciseFragment.class.getName();
			break;
		case R.id.menu_notice:
			title = getString(R.string.notice);
			className = NoticeFragment.class.getName();
			break;
		case R.id.menu_personalData:
			title = getString(R.string.personalData);
			className = PersonalInfoFragment.class.getName();
			break;
		case R.id.menu_set:
			title = getString(R.string.set);
			className = SetFragment.class.getName();
			break;
		case R.id.tv_name:
		// The name and avatar open login only when nobody is signed in. Tapping them while signed
		// in does nothing.
		case R.id.iv_face:
			if (mUser == null) {
				// 登录
				HelperUtils.login(getActivity());
			}
			return;
		case R.id.login_out:
			new MyDialog().setContent("是否退出当前账号？").setPositive("退出", new MyDialog.OnClickPositiveListener() {
				
				@Override
				public void onClickPositive() {
					// The id is read before User.logout runs, so the server call receives the id
					// from before the local logout.
					int userId = HelperUtils.getUserId();
					User.logout(db);
					logout(userId);
				}
			})
			.setNegative("取消", null)
			.show(getActivity().getSupportFragmentManager(), "");
			
			return;
		case R.id.iv_pagemode_vSlide:
			pageMode(Setting.PageMode.V_Slide);
			return;
		case R.id.iv_pagemode_hSlide:
			pageMode(Setting.PageMode.H_Slide);
			return;
		case R.id.iv_pagemode_curl:
			pageMode(Setting.PageMode.Curl);
			return;
		default:
			return;
		}
		// ContainerActivity builds the screen from these extras. For example, menu_set sends the
		// set string as the title and SetFragment's class name.
		intent.putExtra("title", title);
		intent.putExtra("className", className);
		startActivity(intent);
	}

	
	private void logout(int userId) {
		// The request runs on the io scheduler and its result is observed on the main thread. No
		// callback below changes any state or view.
		service.logout(userId)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<Result>() {

					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {

					}

					@Override
					public void onNext(Result result) {
						if (result != null && result.msg != null) {
							if (result.msg.type == 0) {
							}
						}
					}
				});
	}

	/**
	 * Persists the mode, clears the selected state of all three icons, then selects the icon that
	 * matches. A value that matches none of the three leaves all icons unselected. mContentView
	 * must already be inflated.
	 */
	private void pageMode(Setting.PageMode pageMode) {
		Setting.getInstance().setPageMode(pageMode);
		mContentView.findViewById(R.id.iv_pagemode_vSlide).setSelected(false);
		mContentView.findViewById(R.id.iv_pagemode_hSlide).setSelected(false);
		mContentView.findViewById(R.id.iv_pagemode_curl).setSelected(false);
		if (pageMode == Setting.PageMode.V_Slide) {
			mContentView.findViewById(R.id.iv_pagemode_vSlide).setSelected(true);
		} else if (pageMode == Setting.PageMode.H_Slide) {
			mContentView.findViewById(R.id.iv_pagemode_hSlide).setSelected(true);
		} else if (pageMode == Setting.PageMode.Curl) {
			mContentView.findViewById(R.id.iv_pagemode_curl).setSelected(true);
		}
	}



	private User mUser;
	public void updateView() {
		if (createView) {
			// Signed-out branch: disables the editing, gold, exchange and account menus along with
			// their icons and labels, and resets the name, avatar, account and gold fields.
			// menu_set is not in this list, so settings stay reachable.
			if (mUser == null) {
				setEnabled(new int[] { R.id.tv_edit, R.id.iv_edit,
						R.id.iv_gold, R.id.tv_gold, R.id.tv_gold_number,
						R.id.btn_exchange, R.id.menu_notice, R.id.menu_mail,
						R.id.menu_myEvaluation, R.id.menu_myExercise,
						R.id.menu_myComment, R.id.menu_myCollect,
						R.id.menu_personalData, R.id.menu_modifyPassword,
						 R.id.iv_menu_notice, R.id.iv_menu_mail, R.id.iv_menu_myEvaluation, R.id.iv_menu_myExercise, R.id.iv_menu_myComment, R.id.iv_menu_myCollect, R.id.iv_menu_personalData, R.id.iv_menu_modifyPassword, 
						  R.id.tv_menu_notice, R.id.tv_menu_mail, R.id.tv_menu_myEvaluation, R.id.tv_menu_myExercise, R.id.tv_menu_myComment, R.id.tv_menu_myCollect, R.id.tv_menu_personalData, R.id.tv_menu_modifyPassword},false);
				((TextView) mContentView.findViewById(R.id.tv_name))
						.setTextColor(getResources().getColor(R.color.text_gray));
				((TextView) mContentView.findViewById(R.id.tv_name))
						.setText(R.string.pleaseLogin2);
				((ImageView) mContentView.findViewById(R.id.iv_face))
						.setImageResource(R.drawable.face);
				((TextView) mContentView.findViewById(R.id.tv_account)).setText("");
				((TextView) mContentView.findViewById(R.id.tv_gold_number)).setText("0");
				
			}else {
				// Signed-in branch: enables the same controls, plus settings and its icon and
				// label.
				setEnabled(new int[] { R.id.tv_edit, R.id.iv_edit,
						R.id.iv_gold, R.id.tv_gold, R.id.tv_gold_number,
						R.id.btn_exchange, R.id.menu_notice, R.id.menu_mail,
						R.id.menu_myEvaluation, R.id.menu_myExercise,
						R.id.menu_myComment, R.id.menu_myCollect,
						R.id.menu_personalData, R.id.menu_modifyPassword,
						R.id.menu_set, R.id.iv_menu_notice, R.id.iv_menu_mail, R.id.iv_menu_myEvaluation, R.id.iv_menu_myExercise, R.id.iv_menu_myComment, R.id.iv_menu_myCollect, R.id.iv_menu_personalData, R.id.iv_menu_modifyPassword, R.id.iv_menu_set,
								  R.id.tv_menu_notice, R.id.tv_menu_mail, R.id.tv_menu_myEvaluation, R.id.tv_menu_myExercise, R.id.tv_menu_myComment, R.id.tv_menu_myCollect, R.id.tv_menu_personalData, R.id.tv_menu_modifyPassword, R.id.tv_menu_set},true);
				((TextView) mContentView.findViewById(R.id.tv_name))
				.setTextColor(getResources().getColor(R.color.text_green));
				((TextView) mContentView.findViewById(R.id.tv_name))
						.setText(StringUtils.isEmpty(mUser.name()) ? StringUtils.isEmpty(mUser.userName()) ? "暂无" : mUser.userName() : mUser.name());
				// picUrl is appended directly to the configured host, so it must be a path
				// relative to that host.
				String avatarumrl = ValtezaConfig.getInstance().getHost() + mUser.picUrl();
				imageLoader.displayImage(avatarumrl, (ImageView) mContentView.findViewById(R.id.iv_face), options);
				((TextView) mContentView.findViewById(R.id.tv_account)).setText("学号：" + (StringUtil.isEmpty(mUser.studentNo())? "暂未绑定学籍卡" : mUser.studentNo()));
			}
		    updateNewPush();
		    
		    // The logout entry is visible only while a user is present.
		    mContentView.findViewById(R.id.login_out).setVisibility(mUser == null ? View.GONE : View.VISIBLE);
			

		}
	}

	ImageLoader imageLoader = ImageLoader.getInstance(); ;
	/**
	 * Both an empty URI and a load failure fall back to the default face drawable. The custom
	 * displayer below decorates every loaded bitmap.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.face) // 设置图片Uri为空或是错误的时候显示的图片
			.showImageOnFail(R.drawable.face) // 设置图片加载或解码过程中发生错误显示的图片
			.displayer(new BitmapDisplayer() {
				
				@Override
				public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
					View view = imageAware.getWrappedView();
					if (view != null) {
						// Crops the image to a circle, adds 2 pixels of padding on each side, then
						// combines it with the face_border drawable. Nothing is set if the wrapped
						// view has already been collected.
						bitmap = BitmapUtils.createBitmap(BitmapUtils.addPadding(BitmapUtils.toRoundBitmap(bitmap), new int[]{2,2,2,2}), BitmapFactory.decodeResource(view.getResources(), R.drawable.face_border));
						imageAware.setImageBitmap(bitmap);
					}
				}
			}).build();
	
	
	/**
	 * Runs for every key change in the preferences that AppSetting registers it on, not only the
	 * push count. isAdded skips the update while the fragment is detached.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener mListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if(isAdded()){
				updateNewPush();
			}
		}
	};
	private void updateNewPush() {
		// A count of 3 shows the badge as "(3)". A count of 0 or less hides the badge, and its
		// text becomes "(0)".
		int counts = AppSetting.getNewPushCounts(getActivity());
		TextView tv_count = (TextView) mContentView.findViewById(R.id.tv_notice_count);
		tv_count.setVisibility(counts > 0 ? View.VISIBLE : View.GONE);
		tv_count.setText("(" + (counts > 0 ? counts : 0) + ")");
	}
	/**
	 * Ids that are not found in the inflated layout are skipped, so the lists may name views this
	 * layout lacks.
	 */
	private void setEnabled(int[] resIds,boolean isEnable) {
		for (int i : resIds) {
			if(mContentView != null && mContentView.findViewById(i) != null){
				mContentView.findViewById(i).setEnabled(isEnable);
			}
		}
	}
	

}
