/*
 * Changes the signed-in user's login password from a three-field form. A tap runs the checks in
 * order: all fields filled, new password 4–16 letters or digits, confirmation equal. Only then
 * does it send Base64-encoded old and new passwords to modifyPwd on an IO thread. The result is
 * handled on the main thread, and the host activity is finished on success.
 */
package com.valteza.fzdianda.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.valteza.comm.util.StringUtils;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.Result;
import com.valteza.fzdianda.db.MySQLiteManager;
import com.valteza.fzdianda.db.User;
import com.valteza.fzdianda.utils.HelperUtils;

import java.util.regex.Pattern;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 修改密码
 */
public class ModifyPasswordFragment extends Fragment implements View.OnClickListener {
	private View mContentView;
	private ClientApi service;
	private ProgressDialog progressDialog;
	private Subscription subscription;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		service = ClientApiProvider.getInstance().getClientApi();
		
		// show() is overridden so the dialog cannot be cancelled by the user while a request runs.
		progressDialog = new ProgressDialog(getActivity()) {
			@Override
			public void show() {
				this.setCancelable(false);
				super.show();
			}
		};
	}

	@Override
	public void onDestroy() {
		// Cancels a pending request so its callbacks do not fire after the fragment is destroyed.
		if (subscription != null) {
			subscription.unsubscribe();
		}
		super.onDestroy();
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.modifypassword, container, false);
		
		mContentView.findViewById(R.id.btn_ensure).setOnClickListener(this);
		
		((EditText)mContentView.findViewById(R.id.et_oldLoginPassword)).setHint(Html.fromHtml("<small>"+getString(R.string.oldLoginPassword)+"</small>"));
		((EditText)mContentView.findViewById(R.id.et_newLoginPassword)).setHint(Html.fromHtml("<small>"+getString(R.string.newLoginPassword)+"</small>"));
		((EditText)mContentView.findViewById(R.id.et_ensureNewPassword)).setHint(Html.fromHtml("<small>"+getString(R.string.ensureNewPassword)+"</small>"));
		
		return mContentView;
	}
	
	/**
	 * Accepts only 4 to 16 ASCII letters or digits, for example "ab12" passes and "ab_12" fails.
	 */
	private static final Pattern passworder = Pattern.compile("^[0-9a-zA-Z]{4,16}$");
	/**
	 * Returns the empty string when the password passes and a user-facing message otherwise. The
	 * separate length check only gives a more specific message than the pattern, which already
	 * bounds length.
	 */
	private String checkPassword(String password){
		String errorMsg = "";
		if(StringUtils.isEmpty(password))
			errorMsg = "新登录密码不能为空！";
		else if(password.length() < 4 || password.length() > 16){
			errorMsg = "新登录密码不能小于4位数或者大于16位数！";
		}else{
			boolean match = passworder.matcher(password).matches();
			if(!match)
				errorMsg = "新登录密码格式错误！";
		}
		
		return errorMsg;
	}
	
	@Override
	public void onClick(View v) {
		EditText et_oldLoginPassword = ((EditText)mContentView.findViewById(R.id.et_oldLoginPassword));
		EditText et_newLoginPassword = ((EditText)mContentView.findViewById(R.id.et_newLoginPassword));
		EditText et_ensureNewPassword = ((EditText)mContentView.findViewById(R.id.et_ensureNewPassword));
		
		final String oldLoginPassword = et_oldLoginPassword.getText().toString();
		final String newLoginPassword = et_newLoginPassword.getText().toString();
		final String ensureNewPassword = et_ensureNewPassword.getText().toString();
		
		// The validation runs for any click before the view id is checked; only btn_ensure has
		// this listener.
		if(StringUtils.isEmpty(oldLoginPassword) || StringUtils.isEmpty(newLoginPassword) || StringUtils.isEmpty(ensureNewPassword)){
			Toast.makeText(getActivity(), "输入内容不能为空！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String result;
		// checkPassword is applied to the new password only; the confirmation is then compared to
		// it for exact equality.
		if(!StringUtils.isEmpty((result = checkPassword(newLoginPassword)))){
			Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(!newLoginPassword.equals(ensureNewPassword)){
			Toast.makeText(getActivity(), "新登录密码与确认新密码不一致！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		switch (v.getId()) {
		case R.id.btn_ensure:
			progressDialog.setMessage("修改密码中...");
			progressDialog.show();
			subscription = service.modifyPwd(HelperUtils.getUserId(User.getCurrentUser(MySQLiteManager.getInstance().getBriteDatabase())), HelperUtils.encodeBase64(oldLoginPassword), HelperUtils.encodeBase64(newLoginPassword))
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Observer<Result>() {
				
				@Override
				public void onNext(Result t) {
					progressDialog.dismiss();
					
					// A null result or missing msg dismisses the dialog and gives no feedback.
					if(t == null || t.msg == null )return;
					
					// A non-zero msg.type means the server rejected the change, and its own
					// message text is shown.
					if (t.msg.type != 0) {
						Toast.makeText(getActivity(), t.msg.content, Toast.LENGTH_SHORT).show();
						return;
					}
					
					Toast.makeText(getActivity(), "修改密码成功", Toast.LENGTH_SHORT).show();
					
					// Closing the activity on success returns the user to the previous screen.
					getActivity().finish();
				}
				
				@Override
				public void onError(Throwable e) {
					progressDialog.dismiss();
					Toast.makeText(getActivity(), "服务器异常", Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onCompleted() {
					progressDialog.dismiss();
				}
			});
			break;

		default:
			break;
		}
	}

}
