/*
 * A fragment that edits one field of the current user's profile: the field is chosen by the
 * integer under EDIT in its arguments, and its starting value is the string under TEXT. onCreate
 * reads those arguments and the user id, then onViewCreated binds the views and calls init, which
 * shows either the sex picker or the text box, or closes the activity when there are no arguments.
 * When the host activity's right button calls clickRightButton, the input is checked and sent to
 * the server through editPersonalInfo. Only after a successful reply is the local User row updated
 * and the activity finished. The subscription is kept so that onDestroy can cancel a pending
 * request.
 */
package com.valteza.fzdianda.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.util.StringUtils;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.activity.ContainerActivity;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.Result;
import com.valteza.fzdianda.db.MySQLiteManager;
import com.valteza.fzdianda.db.User;
import com.valteza.fzdianda.utils.HelperUtils;

import java.util.Date;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 编辑个人信息界面
 */
public class EditInfoFragment extends Fragment implements ContainerActivity.ClickRightButton,View.OnClickListener{	
	/**编辑昵称*/
	public  static final int EDIT_NICKNAME = 0;
	/**编辑性别*/
	public  static final int EDIT_SEX = 1;
	/**编辑电话*/
	public  static final int EDIT_NUMBER = 2;
	/**编辑邮箱*/
	public  static final int EDIT_MAIL = 3;
	
	/**
	 * Argument keys: EDIT holds one of the EDIT_ constants and TEXT holds the field's current
	 * value.
	 */
	public final static  String EDIT = "edit";
	public final static  String TEXT = "text";
	
	private ClientApi service;
	private int userId; 
	private EditText et_content;
	private ImageView iv_man, iv_woman;
	private LinearLayout llyt_sex;
	private RelativeLayout rlyt_edit;
	/**
	 * -1 means no arguments were passed, and init then finishes the activity.
	 */
	private int editWhat = -1;
	private String text;
	private BriteDatabase db; 
	/**
	 * Set by initSexView to "MAN" or "WOMAN"; this value, not the displayed text, is what
	 * clickRightButton stores and sends for EDIT_SEX.
	 */
	private String sex;
	private Subscription subscription;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = MySQLiteManager.getInstance().getBriteDatabase();
		userId = HelperUtils.getUserId(User.getCurrentUser(MySQLiteManager
				.getInstance().getBriteDatabase()));
		service = ClientApiProvider.getInstance().getClientApi();
		// Without arguments editWhat becomes -1; with arguments that lack EDIT, Bundle.getInt
		// returns 0, which selects the nickname field.
		editWhat = getArguments() == null ? -1 : getArguments().getInt(EDIT);
		// text can still be null when TEXT is missing from the arguments, which is why initView
		// guards setSelection.
		text = getArguments() == null ? "" : getArguments().getString(TEXT);
	}

	@Override
	public void onDestroy() {
		if (subscription != null) {
			subscription.unsubscribe();
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_editinfo, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		llyt_sex = (LinearLayout) view.findViewById(R.id.llyt_info_sex);
		rlyt_edit = (RelativeLayout) view.findViewById(R.id.rlyt_edit);
		iv_man = (ImageView) view.findViewById(R.id.iv_man);
		iv_woman = (ImageView) view.findViewById(R.id.iv_woman);
		et_content = (EditText) view.findViewById(R.id.et_content);
		
		view.findViewById(R.id.iv_edit_delete).setOnClickListener(this);
		view.findViewById(R.id.llyt_info_man).setOnClickListener(this);
		view.findViewById(R.id.llyt_info_woman).setOnClickListener(this);
		init();
	}	
	
	private void init(){
		// Any value other than -1 and EDIT_SEX, including an unknown one, shows the text box.
		if (editWhat != -1) {
			if (EDIT_SEX == editWhat) {
				initView(true, false);
			}else {
				initView(false, true);
			}
		}else {
			getActivity().finish();
		}
	}
	
	/**
	 * init always passes opposite flags, so exactly one of the two panels becomes visible.
	 */
	private void initView(boolean sex, boolean edit){
		//显示性别
		if (sex) {
			// Only text equal to the R.string.woman string selects woman; anything else, including
			// null or empty, defaults to man.
			if (getString(R.string.woman).equals(text)) {
				initSexView(false, true);
			}else {
				initSexView(true, false);
			}
		//显示文本
		}else if(edit){
			et_content.setText(text);
			if (text != null) {
				// Places the cursor after the existing text, e.g. at index 4 for a 4-character
				// value.
				et_content.setSelection(text.length());
			}
		}
		llyt_sex.setVisibility(sex ? View.VISIBLE : View.GONE);
		rlyt_edit.setVisibility(edit ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Records the chosen value and shows the check image only beside it; every caller passes
	 * opposite flags.
	 */
	private void initSexView(boolean man, boolean woman){
		if (man) {
			sex = "MAN";
		}else {
			sex = "WOMAN";
		}
		iv_man.setVisibility(man? View.VISIBLE : View.GONE);
		iv_woman.setVisibility(woman? View.VISIBLE : View.GONE);
	}

	@Override
	public void clickRightButton() {
		String content = "";
		// The sex field has no text, so content stays empty and checkText falls through to its
		// default case.
		if (editWhat != EDIT_SEX) {
			content = et_content.getText().toString();
			// Empty input is rejected before validation, while whitespace-only input passes this
			// check.
			if (content == null || "".equals(content)) {
				Toast.makeText(getActivity(), "输入的内容不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// An empty notice means the input passed validation.
		String notice = checkText(editWhat, content);
		
		if (StringUtils.isEmpty(notice)) {
			Observable<Result> observable = null;
			final ContentValues contentValues = new ContentValues();
			// The change time is stored as epoch milliseconds next to the changed column.
			contentValues.put("update_date", new Date().getTime());
			
			switch (editWhat) {
			case EDIT_NICKNAME:
				contentValues.put("name", content);
				// Each case fills one of editPersonalInfo's four fields, passes null for the
				// others and puts the matching column into contentValues.
				observable = service.editPersonalInfo(userId, content, null, null, null);
				break;
			case EDIT_SEX:
				contentValues.put("sex", this.sex);
				observable = service.editPersonalInfo(userId, null, this.sex, null, null);
				break;
			case EDIT_NUMBER:
				contentValues.put("mobile", content);
				observable = service.editPersonalInfo(userId, null, null, content, null);
				break;
			case EDIT_MAIL:
				contentValues.put("email", content);
				observable = service.editPersonalInfo(userId, null, null, null, content);
				break;
			default:
				break;
			}
			
			// observable stays null only for an editWhat outside the four constants, and then
			// nothing is sent.
			if (observable != null) {
				
				// The request runs on an IO thread and its callbacks run on the main thread, where
				// the toasts and activity calls are made.
				subscription = observable.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<Result>() {
					@Override
					public void onCompleted() {}

					@Override
					public void onError(Throwable e) {
						Toast.makeText(getActivity(), "个人信息修改失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onNext(Result result) {
						// Success needs a non-null result whose msg.type is 0. The local database
						// is updated only then, so a failed request leaves the stored User row
						// unchanged.
						if (result != null && result.msg != null && result.msg.type == 0) {
							getActivity().setResult(Activity.RESULT_OK,getActivity().getIntent());
							Toast.makeText(getActivity(), "个人信息修改成功", Toast.LENGTH_SHORT).show();
							// The row is matched by HelperUtils.getUserId() with no argument, not
							// by the userId field sent to the server.
							db.update("User", contentValues , "userId = ?", 
									new String[]{String.valueOf(HelperUtils.getUserId())});
							getActivity().finish();
						}else{
							Toast.makeText(getActivity(), "个人信息修改失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
				
			}
		}else {
			Toast.makeText(getActivity(), notice, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * 验证字段
	 * @param editWhat
	 * @param content
	 * @return
	 */
	private String checkText(int editWhat, String content){
		String notice = "";
		switch (editWhat) {
		case EDIT_NICKNAME:
			// Only the upper limit is checked here because emptiness was rejected earlier; a
			// nickname of 1 to 10 characters passes, and 11 characters gives the message.
			if (content.length() > 10) {
				notice = "昵称长度必须是1到"+10+"字符";
			}
			break;
		case EDIT_NUMBER:
			if (!StringUtils.isPhone(content)) {
				notice = "请正确填写您的手机号码";
			}
			break;
		case EDIT_MAIL:
			if (!StringUtils.isEmail(content)) {
				notice = "请正确填写您的邮箱地址";
			}
			break;
		default:
			break;
		}
		return notice;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.llyt_info_man:
			initSexView(true, false);	
			break;
		case R.id.llyt_info_woman:
			initSexView(false, true);
			break;
		case R.id.iv_edit_delete:
			// Clears the text box only; the change is not saved until the right button is pressed.
			et_content.setText("");
			break;
		default:
			break;
		}		
	}
}
