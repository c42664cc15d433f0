/*
 * Signs in with a username and password, then opens an account-association screen carrying the
 * third-party account data passed in as arguments. onCreate reads those arguments into fields, and
 * a login click sends the credentials on an IO thread. User data is saved on that thread before
 * the main thread reports the outcome. On success it starts ContainerActivity for a result. When
 * that returns and a user id above zero is present, the host activity finishes with RESULT_OK.
 * onDestroy unsubscribes the pending login and dismisses the dialog.
 */
package com.valteza.fzdianda.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.activity.ContainerActivity;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.user.LoginResult;
import com.valteza.fzdianda.db.MySQLiteManager;
import com.valteza.fzdianda.db.User;
import com.valteza.fzdianda.utils.HelperUtils;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 使用第三方账号登陆
 */
public class LoginFragment2 extends Fragment implements View.OnClickListener {
    /**
     * Request code that lets onActivityResult recognise the return from the association screen
     * started in onNext.
     */
    static final int THIRD_BINDING_CODE = 1111;
    ClientApi service;
    BriteDatabase db;

    EditText et_username;
    EditText et_password;

    ProgressDialog progressDialog;
    private Subscription loginSubscription;
    /**
     * Set to -1 when there are no arguments; with arguments but no "accountType" key, getInt
     * yields 0.
     */
    private int type;
    private String openId;
    private String token;
    private String icon;
    private String name;

    /**
     * The keys written here must match those read in parseBundle.
     */
    public static Bundle getBundle(int type, String openId, String token, String icon, String name) {
        Bundle mBundle = new Bundle();
        mBundle.putInt("accountType", type);
        mBundle.putString("accountId", openId);
        mBundle.putString("accountToken", token);
        mBundle.putString("accountIcon", icon);
        mBundle.putString("accountName", name);
        return mBundle;
    }

    /**
     * Runs from onCreate, so these fields are set before a login click can forward them to the
     * association screen.
     */
    private void parseBundle() {
        Bundle mBundle = getArguments();
        if (mBundle == null) {
            type = -1;
        } else {
            type = mBundle.getInt("accountType");
            openId = mBundle.getString("accountId");
            token = mBundle.getString("accountToken");
            icon = mBundle.getString("accountIcon");
            name = mBundle.getString("accountName");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parseBundle();
        service = ClientApiProvider.getInstance().getClientApi();
        db = MySQLiteManager.getInstance().getBriteDatabase();
        // Overriding show makes every showing non-cancelable, so a touch or the back key cannot
        // dismiss it while a request is running.
        progressDialog = new ProgressDialog(getActivity()) {
            @Override
            public void show() {
                setCancelable(false);//点击屏幕，键盘，返回键不会取消
                super.show();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        et_username = (EditText) getView().findViewById(R.id.et_username);
        et_password = (EditText) getView().findViewById(R.id.et_password);
        view.findViewById(R.id.btn_login).setOnClickListener(this);
        // Prefills the username from the last stored user; concatenating with "" turns the value
        // into a String for setText.
        User user = User.getLastUser(db);
        if (user != null) {
            et_username.setText(user.userName() + "");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                final String username = et_username.getText().toString().trim();
                final String password = et_password.getText().toString().trim();
                // Both values are trimmed first, so input made only of spaces counts as empty.
                if ("".equals(username) || "".equals(password)) {
                    Toast.makeText(getActivity(), "用户名和密码不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    progressDialog.setMessage("登录中...");
                    progressDialog.show();
                    String base64Pwd = HelperUtils.encodeBase64(password);
                    // doOnNext comes before observeOn, so saving runs on the IO thread and
                    // finishes before onNext sees the result on the main thread.
                    loginSubscription = service.login(username, base64Pwd).subscribeOn(Schedulers.io()).doOnNext(new Action1<LoginResult>() {
                        @Override
                        public void call(LoginResult loginResult) {
                            LoginFragment.saveUserData(loginResult, username, password);
                        }
                    }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<LoginResult>() {
                        @Override
                        public void onCompleted() {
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
                            // A null result or msg is reported as a network error; msg.type 0
                            // means success; any other type shows the server's message or a
                            // fallback text.
                            if (t == null || t.msg == null) {
                                Toast.makeText(getActivity(), R.string.networkErr, Toast.LENGTH_SHORT).show();
                            } else {
                                if (t.msg.type == 0) {
                                    Toast.makeText(getActivity(), "登录成功", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(getActivity(), ContainerActivity.class);
                                    intent.putExtra("title", getString(R.string.account_association));
                                    intent.putExtra("className", EnsureAccountsAssociationFragment.class.getName());
                                    // Forwards the third-party account fields that parseBundle
                                    // read in onCreate.
                                    intent.putExtra("bundleExtra1", EnsureAccountsAssociationFragment.getBundle(type, openId, token, icon, name));
                                    startActivityForResult(intent, THIRD_BINDING_CODE);
                                } else {
                                    Toast.makeText(getActivity(), t.msg.content == null ? "登录失败" : t.msg.content, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case THIRD_BINDING_CODE:
                // A positive user id counts as signed in; resultCode is not checked, and with no
                // user id this screen stays open.
                if (HelperUtils.getUserId() > 0) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Null until the first login click creates a subscription.
        if (loginSubscription != null) {
            loginSubscription.unsubscribe();
        }
        progressDialog.dismiss();
        super.onDestroy();
    }
}
