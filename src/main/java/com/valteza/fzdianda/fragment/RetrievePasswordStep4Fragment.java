/*
 * Sets the new password in the last step of password recovery. The new and confirm fields are
 * checked locally in order: both filled, then the new password's length and characters, then
 * equality. Both values are then sent Base64-encoded to changePwd, together with the user id the
 * parent set through setUserId. On type 0 the plain new password is handed to the parent
 * RetrievePasswordFragment, which then selects step 6; type 1 shows the server message, and other
 * types show a generic failure.
 */
package com.valteza.fzdianda.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valteza.comm.util.StringUtils;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.Result;
import com.valteza.fzdianda.utils.HelperUtils;

import java.util.regex.Pattern;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

//提交新密码页面
public class RetrievePasswordStep4Fragment extends Fragment implements View.OnClickListener {

    /**
     * Matches a whole string of 4 to 16 ASCII letters or digits: "abc1" passes, "abc" fails, and
     * "abc_12" fails.
     */
    private static final Pattern passworder = Pattern.compile("^[0-9a-zA-Z]{4,16}$");
    private View mContentView;
    private TextView tv_notice;
    private ClientApi mClientApi;
    private ProgressDialog mProgressDialog;
    /**
     * Set by the parent before submit and sent unchanged to changePwd; it stays 0 if setUserId is
     * never called.
     */
    private int mUserId;
    private Subscription mSubscription;

    public void setUserId(int userId) {
        this.mUserId = userId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClientApi = ClientApiProvider.getInstance().getClientApi();
        mProgressDialog = new ProgressDialog(getActivity()) {
            @Override
            public void show() {
                setCancelable(false);
                super.show();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.password_step4, container, false);
        mContentView.findViewById(R.id.btn_submit).setOnClickListener(this);
        tv_notice = (TextView) mContentView.findViewById(R.id.tv_notice);
        return mContentView;
    }

    @Override
    public void onDestroyView() {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
        // Dismisses only a dialog that exists and is showing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Returns an empty string when the password is acceptable, otherwise the message for the first
     * rule it breaks: empty, then length, then character set. A 20-character password gets the
     * length message, and "abc_12" gets the format message.
     */
    private String checkPassword(String password) {
        String alarm_text = "";
        if (StringUtils.isEmpty(password)) {
            alarm_text = "新密码不能为空！";
            return alarm_text;
        }
        if (password.length() < 4 || password.length() > 16) {
            alarm_text = "新登录密码不能小于4位数或者大于16位数！";
            return alarm_text;
        }
        boolean matches = passworder.matcher(password).matches();
        if (!matches) {
            alarm_text = "新密码格式错误！";
        }
        return alarm_text;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                final String newLoginPassword = ((EditText) mContentView.findViewById(R.id.et_new_password)).getText().toString();
                String ensureNewPassword = ((EditText) mContentView.findViewById(R.id.et_ensure_password)).getText().toString();
                // Both fields must be non-empty before any other check, so an empty confirmation
                // is reported as incomplete input, not as a mismatch.
                if (StringUtils.isEmpty(newLoginPassword) || StringUtils.isEmpty(ensureNewPassword)) {
                    tv_notice.setText("请您填写完整");
                    return;
                }
                // Only the new password is format-checked; the confirmation just has to equal it,
                // which then makes it valid too.
                String alarmText = checkPassword(newLoginPassword);
                if (!StringUtils.isEmpty(alarmText)) {
                    tv_notice.setText(alarmText);
                    return;
                }
                // The comparison is exact and case-sensitive, so "Abcd" and "abcd" count as
                // different.
                if (!newLoginPassword.equals(ensureNewPassword)) {
                    tv_notice.setText("新密码与确认密码必须一致！");
                    return;
                }
                mProgressDialog.setMessage("提交中...");
                mProgressDialog.show();
                // Both fields are Base64-encoded through HelperUtils before sending; the plain
                // text stays in the final newLoginPassword for the success handler.
                mSubscription = mClientApi.changePwd(HelperUtils.encodeBase64(newLoginPassword), HelperUtils.encodeBase64(ensureNewPassword), mUserId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Result>() {
                            @Override
                            public void onCompleted() {
                                mProgressDialog.dismiss();
                            }

                            @Override
                            public void onError(Throwable e) {
                                mProgressDialog.dismiss();
                                tv_notice.setText("网络错误");
                            }

                            @Override
                            public void onNext(Result data) {
                                if (data != null) {
                                    if (data.msg != null) {
                                        if (data.msg.type == 0) {
                                            // The parent gets the plain password before the step
                                            // switch, so step 6 can already read it.
                                            Fragment fragment = getParentFragment();
                                            if (fragment != null && fragment instanceof RetrievePasswordFragment) {
                                                ((RetrievePasswordFragment) fragment).setPassword(newLoginPassword);
                                                ((RetrievePasswordFragment) fragment).selectStep(6);
                                            }
                                        } else if (1 == data.msg.type) {
                                            tv_notice.setText(data.msg.content);
                                        } else {
                                            tv_notice.setText("访问失败");
                                        }
                                    }
                                }
                            }
                        });
                break;
        }
    }
}
