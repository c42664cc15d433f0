/*
 * A fragment that asks the user to confirm linking a QQ, WeChat or Weibo account to the current
 * user. getBundle packs the account type, open id, token, avatar URL and name, which parseBundle
 * reads back in onCreate. There the type picks the binding string sent to the server, the
 * explanatory text and a fallback name. onViewCreated shows the avatar, name and text, and the
 * confirm button sends ensureThirdBinding; a reply with msg.type 0 finishes the activity with
 * RESULT_OK. A progress dialog covers the request, and onDestroy cancels the kept subscription.
 */
package com.valteza.fzdianda.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.valteza.comm.util.BitmapUtils;
import com.valteza.comm.util.StringUtils;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.Result;
import com.valteza.fzdianda.utils.HelperUtils;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 第三方登录确认开通界面
 */
public class EnsureAccountsAssociationFragment extends Fragment implements View.OnClickListener{
	
	/**
	 * Keys shared by getBundle, which writes them, and parseBundle, which reads them.
	 */
	public static final String ACCOUNT_TYPE = "accountType";
	public static final String ACCOUNT_ID = "accountId";
	public static final String ACCOUNT_TOKEN = "accountToken";
	public static final String ACCOUNT_ICON = "accountIcon";
	public static final String ACCOUNT_NAME = "accountName";

	/**
	 * Values for ACCOUNT_TYPE; onCreate maps them to the binding strings QQ, WEIXIN and WEIBO.
	 */
	public static final int ACCOUNT_QQ = 0;
	public static final int ACCOUNT_WCHAT = 1;
	public static final int ACCOUNT_SINA = 2;
	
	private int type;
	private String openId;
	private String token;
	private String icon;
	private String name;
	private String bindingType;
	private String content;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * An empty URI or a failed load shows R.drawable.face. A loaded bitmap is cut to a circle,
	 * padded by 2 on each side and combined with the face_border drawable before it is displayed.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
    .showImageForEmptyUri(R.drawable.face)
    .showImageOnFail(R.drawable.face)
    .displayer(new BitmapDisplayer() {
        @Override
        public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        	 View view = imageAware.getWrappedView();  
             // Display is skipped when the wrapped view is gone, because its resources are needed
             // to decode the border drawable.
             if (view != null) {  
                 imageAware.setImageBitmap(BitmapUtils
                         .createBitmap(BitmapUtils
                                 .addPadding(
                                         BitmapUtils.toRoundBitmap(bitmap),
                                         new int[] { 2, 2, 2, 2 }),
                                 BitmapFactory.decodeResource(
                                         view.getResources(), R.drawable.face_border)));
             }
       }
	})
    .build();
	
	ClientApi service;
	ProgressDialog progressDialog;
	private Subscription subscription;
	
	public static Bundle getBundle(int type,String openId,String token,String icon,String name){
		Bundle mBundle = new Bundle();
		mBundle.putInt(ACCOUNT_TYPE, type);
		mBundle.putString(ACCOUNT_ID, openId);
		mBundle.putString(ACCOUNT_TOKEN, token);
		mBundle.putString(ACCOUNT_ICON, icon);
		mBundle.putString(ACCOUNT_NAME, name);
		return mBundle;
	}
	
	private void parseBundle(){
		Bundle mBundle = getArguments();
		if (null == mBundle) {
			// Without arguments no case in onCreate matches -1, and openId and token stay null, so
			// onCreate finishes the activity.
			type = -1;
		}else {
			type = mBundle.getInt(ACCOUNT_TYPE);
			openId = mBundle.getString(ACCOUNT_ID);
			token = mBundle.getString(ACCOUNT_TOKEN);
			icon = mBundle.getString(ACCOUNT_ICON);
			name = mBundle.getString(ACCOUNT_NAME);
			// For a QQ avatar the last path segment is replaced with /100, e.g. "a/b/40" becomes
			// "a/b/100". The index > 0 test skips icons that have no slash or a slash only at
			// position 0.
			int index = icon == null ? -1 : icon.lastIndexOf("/");
			// QQ头像：将最后一段路径替换为 /100
			if(index > 0 && type == ACCOUNT_QQ){
				icon = icon.substring(0, index);
				icon = icon+"/100";
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parseBundle();
		service = ClientApiProvider.getInstance().getClientApi();
		// show() is overridden so the user cannot cancel the dialog while the request runs; only
		// the observer callbacks dismiss it.
		progressDialog = new ProgressDialog(getActivity()){
			@Override
			public void show() {
				setCancelable(false);
				super.show();
			}
		};
		// The binding request needs both the open id and the token. finish() does not stop the
		// rest of onCreate, so the fields below are still filled.
		if (StringUtils.isEmpty(openId) || StringUtils.isEmpty(token)) {
			Toast.makeText(getActivity(), "关联失败，请重试", Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
		String defaultName = "";
		switch (type) {
		case ACCOUNT_QQ:
			bindingType = "QQ";
			content = "您可以用QQ快速登录账号";
			defaultName = "qq用户";
			break;
		case ACCOUNT_WCHAT:
			bindingType = "WEIXIN";
			content = "您可以用微信快速登录账号";
			defaultName = "微信用户";
			break;
		case ACCOUNT_SINA:
			bindingType = "WEIBO";
			content = "您可以用微博快速登录账号";
			defaultName = "微博用户";
			break;
		default:
			break;
		}
		// An empty third-party name falls back to the per-platform default; for an unknown type
		// that default is itself empty.
		if(StringUtils.isEmpty(name)) {
			name = defaultName;
		}
	}

	@Override
	public void onDestroy() {
		if (subscription != null) {
			subscription.unsubscribe();
		}
		super.onDestroy();
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_ensure_association, container, false);
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d("icon =", String.valueOf(icon));
		imageLoader.displayImage(icon, (ImageView) view.findViewById(R.id.iv_face),options);
		((TextView)view.findViewById(R.id.tv_name)).setText(name);
		((TextView)view.findViewById(R.id.tv_content)).setText(content);
		view.findViewById(R.id.btn_ensure_account).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ensure_account:
			progressDialog.setMessage("关联中...");
			progressDialog.show();
			// The request runs on an IO thread with its callbacks on the main thread. A msg.type
			// other than 0 shows the server's msg.content, and a null result or msg shows a
			// generic failure.
			subscription = service.ensureThirdBinding(HelperUtils.getUserId(),openId, token, bindingType, name, icon)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Observer<Result>() {
				@Override
				public void onCompleted() {
					// The dialog is dismissed here as well as in onNext and onError, so it closes
					// however the stream ends.
					progressDialog.dismiss();
				}

				@Override
				public void onError(Throwable e) {
					progressDialog.dismiss();
					Toast.makeText(getActivity(), "关联失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onNext(Result result) {
					progressDialog.dismiss();
					if (result != null && result.msg != null) {
						if (result.msg.type == 0) {
							Toast.makeText(getActivity(), "关联成功", Toast.LENGTH_SHORT).show();
							getActivity().setResult(Activity.RESULT_OK);
							getActivity().finish();
						}else {
							Toast.makeText(getActivity(), result.msg.content, Toast.LENGTH_SHORT).show();
						}
					}else {
						Toast.makeText(getActivity(), "关联失败", Toast.LENGTH_SHORT).show();
					}
				}
			});
			break;
		default:
			break;
		}
	}
}
