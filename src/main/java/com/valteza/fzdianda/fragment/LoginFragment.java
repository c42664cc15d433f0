/*
 * Runs a login screen that signs a user in with a typed username and password, or through a QQ,
 * WeChat or Weibo account authorized with ShareSDK. Password login calls the client API on an IO
 * thread, stores the returned user in the local User table through saveUserData, then on the main
 * thread finishes the host activity with RESULT_OK. Third-party login authorizes the chosen
 * Platform, and mPaListener forwards its callbacks to mHandler as COMPLETE, ERROR or CANCEL.
 * COMPLETE leads to login(), which asks the server whether the platform user id is bound, then
 * either saves the user and finishes or opens the account-association screen. The progressDialog
 * and the saved orientation are shared: setPortrait shows the dialog and records the orientation,
 * and setConfiguration dismisses the dialog and restores the orientation.
 */
package com.valteza.fzdianda.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.squareup.sqlbrite.BriteDatabase;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.valteza.comm.util.StringUtils;
import com.valteza.fzdianda.MyApplication;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.activity.ContainerActivity;
import com.valteza.fzdianda.activity.ContainerActivity2;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.user.LoginResult;
import com.valteza.fzdianda.db.MySQLiteManager;
import com.valteza.fzdianda.db.User;
import com.valteza.fzdianda.utils.HelperUtils;

import java.util.Date;
import java.util.HashMap;

import nl.siegmann.epublib.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 登录界面
 */
public class LoginFragment extends Fragment implements View.OnClickListener, IWXAPIEventHandler {
    /**
     * Request codes for the child screens; onActivityResult handles all three the same way.
     */
    final static int REGISTER_CODE = 111;
    final static int FORGOTPASSWORD_CODE = 112;
    final static int THIRDLOGIN_CODE = 113;
    private FragmentActivity mContext;
    private boolean createView = false;
    EditText et_username;
    EditText et_password;
    ProgressDialog progressDialog;
    BriteDatabase db;
    ClientApi service;
    /**
     * openId and access_token are set only by BaseUiListener.onComplete from the QQ login
     * response.
     */
    String openId;
    String access_token;
    String mAppid;
    BaseUiListener tencentLoginListener;
    /**
     * Sent to thirdLogin with the platform user id; onClick sets it to "QQ", "WEIXIN" or "WEIBO"
     * together with type.
     */
    String bindingType;
    /**
     * Platform being authorized. mHandler and login() read this field, not the platform passed to
     * the listener callbacks, so it must be assigned before authorize().
     */
    Platform platform;
    /**
     * Data Uri taken from the host activity's intent in onViewCreated and forwarded to the
     * password retrieval screen.
     */
    Uri mUri;
    int platformType = -1;
    /**
     * 0 is QQ, 1 is WeChat and 2 is Weibo; it stays -1 until a platform icon is clicked. It is
     * also passed to AccountsAssociationFragment.getBundle, and a value of 1 makes the progress
     * dialog cancelable.
     */
    int type = -1;
    /**
     * Bundle key under which onError passes a user-facing message to mHandler.
     */
    final String CONTENT = "content";
    /**
     * Message codes that mPaListener posts and mHandler switches on.
     */
    final int COMPLETE = 1, ERROR = 2, CANCEL = 3;
    /**
     * Configuration orientation captured in setPortrait; setConfiguration compares it with 2, the
     * landscape value.
     */
    int orientation;
    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * creates the fragment. mPaListener only posts codes here, and all dialog, toast and
     * navigation work happens in handleMessage.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case COMPLETE: {
                    // The server check runs only while the fragment is still attached, because
                    // login() calls getString and starts activities.
                    if (platform != null) {
                        Log.d("login--mPaListener", "onComplete=" + (platform == null ? "null" : platform.getDb().getUserId()));
                        if (isAdded()) {
                            login();
                        }
                    }
                }
                break;
                case ERROR: {
                    // ERROR and CANCEL both dismiss the dialog and restore the orientation before
                    // reporting.
                    setConfiguration();
                    // A toast appears only when onError attached CONTENT text, which it does just
                    // for the three WeChat client exceptions; other errors are only logged.
                    if (msg != null && msg.getData() != null && !StringUtils.isEmpty(msg.getData().getString(CONTENT))) {
                        Toast.makeText(getActivity(), msg.getData().getString(CONTENT), Toast.LENGTH_SHORT).show();
                    }
                    if (platform != null) {
                        Log.d("login--mPaListener", "onError==" + (platform.getDb().getUserId()));
                    }
                }
                break;
                case CANCEL: {
                    setConfiguration();
                    Log.d("login--mPaListener", "onCancel");
                    if (platform != null) {
                        // The toast shows the platform name followed by a "login cancelled" text.
                        Toast.makeText(mContext, platform.getName() + "登录取消", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            }
        }
    };
    private PlatformActionListener mPaListener = new
            PlatformActionListener() {

                @Override
                public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
                    // The callback arguments are ignored; the handler works from the platform
                    // field set in loginPlatform.
                    mHandler.sendEmptyMessage(COMPLETE);
                }

                @Override
                public void onError(Platform platform, int i, Throwable throwable) {
                    Message mMessage = new Message();
                    mMessage.what = ERROR;
                    // Matches on the simple class name, so the WeChat exception types need no
                    // import. For example, a WechatClientNotExistException produces a message
                    // whose data holds the "cannot open WeChat app" text.
                    String expName = throwable.getClass().getSimpleName();
                    if ("WechatClientNotExistException".equals(expName)//
                            || "WechatTimelineNotSupportedException".equals(expName)//
                            || "WechatFavoriteNotSupportedException".equals(expName)) {
                        String content = "无法打开微信应用";
                        Bundle mBundle = new Bundle();
                        mBundle.putString(CONTENT, content);
                        mMessage.setData(mBundle);
                    }
                    mHandler.sendMessage(mMessage);
                }

                @Override
                public void onCancel(Platform platform, int i) {
                    mHandler.sendEmptyMessage(CANCEL);
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // ShareSDK is initialized here, before loginPlatform or LoginSina call getPlatform.
        ShareSDK.initSDK(getActivity());
        //对接口初始化
        service = ClientApiProvider.getInstance().getClientApi();
        db = MySQLiteManager.getInstance().getBriteDatabase();
        // This subclass forces the dialog to be non-cancelable on every show. setPortrait calls
        // setCancelable after show, so only WeChat attempts end up cancelable.
        progressDialog = new ProgressDialog(getActivity()) {
            @Override
            public void show() {
                setCancelable(false);
                super.show();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView() returns the same view that was passed in here, since onCreateView has already
        // returned it.
        et_username = (EditText) getView().findViewById(R.id.et_username);
        et_password = (EditText) getView().findViewById(R.id.et_password);
        view.findViewById(R.id.tv_forgetPassword).setOnClickListener(this);
        view.findViewById(R.id.btn_login).setOnClickListener(this);
        view.findViewById(R.id.btn_register).setOnClickListener(this);
        view.findViewById(R.id.iv_qq).setOnClickListener(this);
        view.findViewById(R.id.iv_wchat).setOnClickListener(this);
        view.findViewById(R.id.iv_sina).setOnClickListener(this);
        //设置默认用户，缺省用户名为最后登录用户的用户名
        User user = User.getLastUser(db);
        if (user != null) {
            et_username.setText("" + user.userName());
        }
        // UI建完后
        createView = true;

        // If the host activity was opened with a data Uri, a simulated click jumps straight to
        // password retrieval. The data is then cleared so a later onViewCreated on the same intent
        // does not jump again.
        Intent intent = getActivity().getIntent();
        mUri = intent == null ? null : intent.getData();
        if (mUri != null) {
            view.findViewById(R.id.tv_forgetPassword).performClick();
            intent.setData(null);
        }
    }

    /**
     * Register, forgot-password and password login return early. The three platform icons only set
     * bindingType and type, then break out to loginPlatform.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register:
                // The fragment class name and title travel as extras to the container activity;
                // the result returns as REGISTER_CODE.
                Intent intent2 = new Intent(getActivity(), ContainerActivity2.class);
                intent2.putExtra("title", getString(R.string.register));
                intent2.putExtra("className", RegisterFragment.class.getName());
                startActivityForResult(intent2, REGISTER_CODE);
                return;
            case R.id.tv_forgetPassword:
                Intent intent = new Intent(getActivity(), ContainerActivity.class);
                if (mUri != null) {
                    intent.setData(mUri);
                }
                intent.putExtra("title", "找回密码");
                intent.putExtra("className", RetrievePasswordFragment.class.getName());
                startActivityForResult(intent, FORGOTPASSWORD_CODE);
                return;
            case R.id.btn_login:
                final String username = et_username.getText().toString().trim();
                final String password = et_password.getText().toString().trim();
                // Both trimmed fields must be non-empty. For example, a password of three spaces
                // trims to "" and shows the empty-field warning instead of calling the server.
                if (!"".equals(username) && !"".equals(password)) {
                    progressDialog.setMessage("登录中...");
                    progressDialog.show();
                    // The server receives the Base64 form produced by HelperUtils, but
                    // saveUserData stores the plain trimmed password.
                    String base64Pwd = HelperUtils.encodeBase64(password);
                    service.login(username, base64Pwd)
                            .subscribeOn(Schedulers.io())
                            .doOnNext(new Action1<LoginResult>() {
                                @Override
                                public void call(LoginResult loginResult) {
                                    saveUserData(loginResult, username, password);
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<LoginResult>() {
                                @Override
                                public void onCompleted() {
                                    // The dialog is dismissed only in onCompleted or onError, so
                                    // the toasts from onNext appear while it is still shown.
                                    progressDialog.dismiss();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), R.string.networkErr, Toast.LENGTH_SHORT).show();
                                    progressDialog.dismiss();
                                }

                                @Override
                                public void onNext(LoginResult t) {
                                    // TODO: 确认返回type=0是成功
                                    if (t == null || t.msg == null) {
                                        Toast.makeText(getActivity(), R.string.networkErr, Toast.LENGTH_SHORT).show();
                                        return; // 解析错误
                                    }
                                    // msg.type 0 is success: the activity returns RESULT_OK and
                                    // finishes. Any other type shows the server's content text, or
                                    // a default failure text when that is null.
                                    if (t.msg.type == 0) {
                                        Toast.makeText(getActivity(), "登录成功", Toast.LENGTH_SHORT).show();
                                        getActivity().setResult(Activity.RESULT_OK);
                                        getActivity().finish();
                                    } else {
                                        Toast.makeText(getActivity(), t.msg.content != null ? t.msg.content : "登录失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                } else {
                    Toast.makeText(getActivity(), "用户名和密码不能为空", Toast.LENGTH_SHORT).show();
                }
                return;
            // qq登录
            case R.id.iv_qq:
                Log.d("login", "qq登录");
                bindingType = "QQ";
                type = 0;
                break;
            case R.id.iv_wchat:
                Log.d("login", "微信登录");
                bindingType = "WEIXIN";
                type = 1;
                break;
            case R.id.iv_sina:
                Log.d("login", "微博登录");
                bindingType = "WEIBO";
                type = 2;
                break;
        }
        loginPlatform(type);
    }

    /**
     * Maps type to a ShareSDK platform, shows the progress dialog, registers mPaListener and
     * starts authorization. The outcome arrives only through mPaListener.
     */
    private void loginPlatform(int type) {
        switch (type) {
            case 0:
                platform = ShareSDK.getPlatform(QQ.NAME);
                break;
            case 1:
                platform = ShareSDK.getPlatform(Wechat.NAME);
                break;
            case 2:
                platform = ShareSDK.getPlatform(SinaWeibo.NAME);
                break;

            default:
                break;
        }
        setPortrait();
        platform.setPlatformActionListener(mPaListener);
        platform.authorize();
    }

    /**
     * 记录当前屏幕方向并显示第三方登录进度框
     */
    private void setPortrait() {
        // Records the current orientation so setConfiguration can return to landscape after the
        // third-party flow.
        orientation = getResources().getConfiguration().orientation;
        progressDialog.setMessage("第三方登录中...");
        progressDialog.show();
        if (1 == type) {
            progressDialog.setCancelable(true);
        } else {
            progressDialog.setCancelable(false);
        }
    }

    /**
     * 恢复屏幕
     */
    private void setConfiguration() {
        progressDialog.dismiss();
        // When the screen was landscape, it requests landscape and then sensor orientation, so the
        // activity goes back to landscape and then follows the sensor again.
        if (2 == orientation) {
            mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    /**
     * Authorizes Weibo with mPaListener, then asks the platform for user info by calling
     * showUser(null).
     */
    private void LoginSina() {//微博用户登录
        platform = ShareSDK.getPlatform(SinaWeibo.NAME);
        platform.setPlatformActionListener(mPaListener);
        platform.authorize();
        platform.showUser(null);
    }


    //判断第三方登录帐号是否已绑定 若绑定直接登录, 若未绑定跳转账号关联界面
    private void login() {
        // Sends the platform's stored user id and bindingType to thirdLogin. Results are handled
        // on the main thread; onCompleted does nothing, so every other path dismisses the dialog
        // itself.
        if (platform != null) {
            final PlatformDb platformDb = platform.getDb();
            service.thirdLogin(platformDb.getUserId(), bindingType)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<LoginResult>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // On a network failure it restores the UI and shows the exception
                            // text.
                            setConfiguration();
                            Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onNext(LoginResult loginResult) {
                            // A null result, a null msg or a non-zero msg.type counts as failure.
                            if (loginResult == null || loginResult.msg == null
                                    || loginResult.msg.type != 0) {
                                setConfiguration();
                                Toast.makeText(mContext, "第三方登录失败，请重试", Toast.LENGTH_SHORT).show();
                            } else { // 解析成功
                                // The account is bound when info is present and msg.content is not
                                // "NOT_AUTHORIZATION". A bound user is saved with an empty
                                // password, so saveUserData keeps any stored password, and the
                                // activity finishes.
                                boolean isBinding = (loginResult.info != null && !"NOT_AUTHORIZATION".equals(loginResult.msg.content));
                                if (isBinding && loginResult.info != null) {
                                    saveUserData(loginResult, loginResult.info.acct, "");
                                    mContext.finish();
                                } else {
                                    // For an unbound account, it opens the association screen with
                                    // type, platform user id, token, icon and name; the result
                                    // returns as THIRDLOGIN_CODE.
                                    Intent accountIntent = new Intent(mContext, ContainerActivity.class);
                                    accountIntent.putExtra("title", getString(R.string.account_association));
                                    accountIntent.putExtra("className", AccountsAssociationFragment.class.getName());
                                    if (platformDb != null) {
                                        accountIntent.putExtra("bundleExtra1",
                                                AccountsAssociationFragment.getBundle(type, platformDb.getUserId(), platformDb.getToken(),
                                                        platformDb.getUserIcon(), platformDb.getUserName()));
                                    }
                                    setConfiguration();
                                    startActivityForResult(accountIntent, THIRDLOGIN_CODE);
                                }
                            }
                        }
                    });

        } else {
            setConfiguration();
            Toast.makeText(mContext, "第三方登录失败，请重试", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 运行微信登录
     */
    private void LoginWchat() {
        // Builds a WeChat authorization request with scope snsapi_userinfo and sends it through
        // MyApplication.api.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        MyApplication.api.sendReq(req);
    }

    /*
     * 执行qq登录
     * */
    private void LoginQQ() {
        mAppid = "YOUR_QQ_APP_ID";
        // Creates a Tencent instance and starts login with scope "all". The listener is kept in
        // tencentLoginListener so onActivityResult can forward results to it.
        Tencent mTencent = Tencent.createInstance(mAppid, getActivity().getApplicationContext());
        tencentLoginListener = new BaseUiListener();
        mTencent.login(getActivity(), "all", tencentLoginListener);
    }


    @Override
    public void onReq(BaseReq baseReq) {

    }


    @Override
    public void onResp(BaseResp resp) {
        // ERR_OK with type 2 is handled as a share. Any other OK response is cast to
        // SendAuth.Resp, and its code is printed and shown. A cancel does nothing.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                if (2 == resp.getType()) {
                    Toast.makeText(getActivity(), "分享成功", Toast.LENGTH_SHORT).show();
                } else {
                    String code = ((SendAuth.Resp) resp).code;
                    System.out.println("微信确认登录返回的code：" + code);
                    Toast.makeText(getActivity(), "微信确认登录返回的code：" + code, Toast.LENGTH_SHORT).show();
                }
                break;

            case BaseResp.ErrCode.ERR_USER_CANCEL:
                break;
        }
    }


    /**
     * Receives the QQ login result. onComplete reads "openid" and then "access_token" from the
     * JSON. If a key is missing, the exception stops the remaining reads, leaves those fields at
     * their earlier values and only prints the stack trace.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object o) {
            Toast.makeText(getActivity(), "登录成功", Toast.LENGTH_SHORT).show();
            try {
                openId = ((JSONObject) o).getString("openid");
                access_token = ((JSONObject) o).getString("access_token");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("login", "onComplete---openId=" + openId);
        }

        @Override
        public void onError(UiError uiError) {
            Log.d("login", "onError");
        }

        @Override
        public void onCancel() {
            Log.d("login", "onCancel");
        }
    }


    /**
     * 用户数据入库
     *
     * @param loginResult 登录接口返回data
     * @param username    用户名
     * @param password    密码
     */
    public static void saveUserData(LoginResult loginResult, String username, String password) {
        // Static, so it can be called without a fragment, as the IO-thread doOnNext does. It acts
        // only when msg.type is 0 and info is present, then looks up the user by userId and either
        // updates that row or inserts a new one.
        BriteDatabase db = MySQLiteManager.getInstance().getBriteDatabase();
        if (loginResult != null && loginResult.msg != null && loginResult.msg.type == 0 && loginResult.info != null) {
            //判断用户已经登陆过
            //查询本地数据库，判断是否有对应userId的
            Cursor cur = db.query("SELECT * FROM User WHERE userId = ?",
                    String.valueOf(loginResult.info.id));
            if (cur != null && cur.moveToFirst()) {
                ContentValues contentValues = new ContentValues();
                // An update overwrites only the fields that arrive non-empty, so blank response
                // values keep what is stored. activate, memberFlag, cardFlag and update_date are
                // always written.
                if (!StringUtils.isEmpty(loginResult.info.acct)) {
                    contentValues.put("userName", loginResult.info.acct);
                }
                if (!StringUtils.isEmpty(password)) {
                    contentValues.put("passWord", password); // 空表示第三方登录
                }
                contentValues.put("activate", true);
                if (loginResult.info.photo != null
                        && !StringUtils.isEmpty(loginResult.info.photo.fileUrl)) {
                    contentValues.put("picUrl", loginResult.info.photo.fileUrl);
                }
                if (!StringUtils.isEmpty(loginResult.info.name)) {
                    contentValues.put("name", loginResult.info.name);
                }
                if (!StringUtils.isEmpty(loginResult.info.sex)) {
                    contentValues.put("sex", loginResult.info.sex);
                }
                if (!StringUtils.isEmpty(loginResult.info.status)) {
                    contentValues.put("status", loginResult.info.status);
                }
                contentValues.put("memberFlag", loginResult.info.memberFlag);
                contentValues.put("cardFlag", loginResult.info.cardFlag);
                if (loginResult.student != null && !StringUtils.isEmpty(loginResult.student.studentNo)) {
                    contentValues.put("studentNo", loginResult.student.studentNo);
                }
                contentValues.put("update_date", new Date().getTime());
                // The cursor opened by the lookup is closed once the update is done.
                db.update("User", contentValues, "userId = ?", String.valueOf(loginResult.info.id));
                if (cur != null) {
                    cur.close();
                }
            } else {
                if (cur != null) {
                    cur.close();
                }
                // insert
                long createDate = new Date().getTime(), updateDate = createDate;
                String studentNo = (loginResult.student == null || loginResult.student.studentNo == null)
                        ? "" : loginResult.student.studentNo;
                // The insert falls back to the passed username when acct is empty and turns the
                // other nulls into "". The userId goes through String and back to long.
                db.insert("User", User.createUser(Long.parseLong(String.valueOf(loginResult.info.id)),
                        (StringUtil.isEmpty(loginResult.info.acct) ? username : loginResult.info.acct),
                        password, true, (loginResult.info.photo == null ? "" : loginResult.info.photo.fileUrl),
                        (loginResult.info.name == null ? "" : loginResult.info.name),
                        (loginResult.info.sex == null ? "" : loginResult.info.sex),
                        "", "", "",
                        loginResult.info.memberFlag, loginResult.info.cardFlag,
                        (loginResult.info.status == null ? "" : loginResult.info.status),
                        studentNo,
                        createDate, updateDate));
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Once QQ login has begun, every result is forwarded to the Tencent SDK before the
        // fragment's own request codes are checked.
        if (tencentLoginListener != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, tencentLoginListener);
        }
        switch (requestCode) {
            case REGISTER_CODE:
            case FORGOTPASSWORD_CODE:
            case THIRDLOGIN_CODE:
                // On RESULT_OK, an existing current user means login is done, so the activity
                // closes. Otherwise the username and password extras from the child screen prefill
                // the fields; for example, a register result carrying "a" and "b" with no current
                // user fills both fields.
                if (resultCode == Activity.RESULT_OK) {
                    User user = User.getCurrentUser(db);
                    if (user != null) { // 登录成功退出
                        getActivity().finish();
                        return;
                    }
                    if (data == null) return;
                    String username = data.getStringExtra("username"),
                            password = data.getStringExtra("password");
                    et_username.setText(username);
                    et_password.setText(password);
                }
                break;
        }
    }

}
