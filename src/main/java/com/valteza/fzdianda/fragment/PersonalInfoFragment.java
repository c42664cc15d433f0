/*
 * Loads the current user's profile from the server and shows the account, nickname, sex, phone and
 * email inside ProgressFragment's loading, empty and error states. refresh starts the request and
 * cancels any earlier one; completion or error calls layoutView, which draws whatever result is
 * held. createView limits drawing to the span between onActivityCreated and onDestroyView. A
 * response that finishes while no view exists stays in result and is drawn by onActivityCreated.
 * Each row opens an editor, and a RESULT_OK return reloads the profile.
 */
package com.valteza.fzdianda.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.comm.util.StringUtils;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.activity.ContainerActivity;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.user.PersonalInfoResult;
import com.valteza.fzdianda.db.MySQLiteManager;
import com.valteza.fzdianda.db.User;
import com.valteza.fzdianda.utils.HelperUtils;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 个人资料
 *
 */
public class PersonalInfoFragment extends ProgressFragment implements
		View.OnClickListener {
	private ClientApi service;
	private int userId;
	/**
	 * The first response is kept whatever its message type. Later responses replace it only when
	 * msg.type is 0, so a failed reload leaves the earlier data on screen.
	 */
	private PersonalInfoResult result;
	private Subscription subscription;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		service = ClientApiProvider.getInstance().getClientApi();
		// The user is read once from the local database, so userId stays fixed for the fragment's
		// lifetime.
		User user = User.getCurrentUser(MySQLiteManager.getInstance()
				.getBriteDatabase());
		userId = HelperUtils.getUserId(user);
		// The first request starts before any view exists. With createView still false, nothing is
		// drawn until onActivityCreated.
		refresh();
	}

	private View mContentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.fragment_personalinfo,
				container, false);
		mContentView.findViewById(R.id.llyt_info_nickname).setOnClickListener(
				this);
		mContentView.findViewById(R.id.llyt_info_sex).setOnClickListener(this);
		mContentView.findViewById(R.id.llyt_info_number).setOnClickListener(
				this);
		mContentView.findViewById(R.id.llyt_info_mailbox).setOnClickListener(
				this);
		// mContentView is not returned here. It is handed to ProgressFragment later by
		// setContentView in onActivityCreated.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(mContentView);
		createView = true;
		// Draws immediately only when no request is still running; otherwise the running request's
		// callbacks draw when it ends.
		if (subscription == null || subscription.isUnsubscribed()) {
			layoutView();
		}
	};

	private boolean createView = false;

	@Override
	public void refresh() {
		super.refresh();
		// With no data yet, the empty loading state is shown. If data is already present, the old
		// content stays visible while the reload runs.
		if (createView && !hasData()) {
			setContentEmpty(true);
			setContentShown(false);
		}
		// Cancels the earlier request, so only the latest observer writes result.
		if (subscription != null) {
			subscription.unsubscribe();
		}
		subscription = service.getPersonalInfo(userId).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<PersonalInfoResult>() {

					@Override
					public void onCompleted() {
						layoutView();
					}

					@Override
					public void onError(Throwable e) {
						layoutView();
					}

					@Override
					public void onNext(PersonalInfoResult personalInfoResult) {
						if (result == null) {
							result = personalInfoResult;
						} else {
							if (personalInfoResult != null
									&& personalInfoResult.msg != null) {
								if (personalInfoResult.msg.type == 0) {
									result = personalInfoResult;
								}
							}
						}
					}
				});

	}

	private void layoutView() {
		if (createView) {
			if (!hasData()) {
				setContentEmpty(true);
				setNetworkError(true);
			} else {
				// acct is normalised to an empty string so that the nickname fallback below never
				// shows null.
				if (result.info.acct == null) {
					result.info.acct = "";
				}
				((TextView) mContentView.findViewById(R.id.tv_info_account))
						.setText(result.info.acct == null ? "" : result.info.acct);
				((TextView) mContentView.findViewById(R.id.tv_info_nickname))
						.setText(StringUtils.isEmpty(result.info.name) ? result.info.acct : result.info.name);
				((TextView) mContentView.findViewById(R.id.tv_info_sex))
						.setText("WOMAN".equals(result.info.sex) ? getString(R.string.woman) : getString(R.string.man));
				((TextView) mContentView.findViewById(R.id.tv_info_number))
						.setText(result.info.mobile == null ? "" : result.info.mobile);
				((TextView) mContentView.findViewById(R.id.tv_info_mailbox))
						.setText(result.info.email == null ? "" : result.info.email);
				setContentEmpty(false);
				setContentShown(true);
			}
		}
	}

	private boolean hasData() {
		return result != null && result.info != null;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(getActivity(), ContainerActivity.class);
		String title = "";
		String className = EditInfoFragment.class.getName();
		Bundle b = new Bundle();
		// Every row opens EditInfoFragment. The "edit" code (0 nickname, 1 sex, 2 phone, 3
		// mailbox) selects the field, and "text" carries the value currently shown.
		switch (v.getId()) {
		case R.id.llyt_info_nickname:
			title = getString(R.string.info_nickname);
			b.putInt("edit", 0);
			b.putString("text",
					((TextView) mContentView.findViewById(R.id.tv_info_nickname))
							.getText().toString());
			break;
		case R.id.llyt_info_sex:
			title = getString(R.string.info_sex);
			b.putInt("edit", 1);
			b.putString("text", ((TextView) mContentView
					.findViewById(R.id.tv_info_sex)).getText().toString());
			break;
		case R.id.llyt_info_number:
			title = getString(R.string.info_number);
			b.putInt("edit", 2);
			b.putString(
					"text",
					((TextView) mContentView.findViewById(R.id.tv_info_number))
							.getText().toString());
			break;
		case R.id.llyt_info_mailbox:
			title = getString(R.string.info_mailbox);
			b.putInt("edit", 3);
			b.putString("text",
					((TextView) mContentView.findViewById(R.id.tv_info_mailbox))
							.getText().toString());
			break;
		default:
			break;
		}
		intent.putExtra("title", title);
		intent.putExtra("className", className);
		intent.putExtra("bundleExtra1", b);
		intent.putExtra("showHomeBtn", true);
		startActivityForResult(intent, EDIT_REQUEST_CODE);
	}

	/**
	 * Matched in onActivityResult to recognise a return from the edit screen.
	 */
	final int EDIT_REQUEST_CODE = 11100;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (EDIT_REQUEST_CODE == requestCode && Activity.RESULT_OK == resultCode) {
			refresh();// 刷新
		}
	}

	@Override
	public void onDestroyView() {
		// Stops layoutView from touching the destroyed view. The request is left running so its
		// result can be cached for the next view.
		createView = false;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// The request is cancelled only when the fragment itself is destroyed.
		if (subscription != null) {
			subscription.unsubscribe();
		}
		super.onDestroy();
	}
}
