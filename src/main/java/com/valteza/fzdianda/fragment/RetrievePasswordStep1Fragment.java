/*
 * First recovery step: reads an account name, checks it with the server through checkAcct, and on
 * success hands the returned id, account, email and protection data to the parent
 * RetrievePasswordFragment, which then switches to step 2. Every outcome other than success is
 * reported in a notice text view inside this step. The request's Subscription is kept so onDestroy
 * can cancel it and close the progress dialog.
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

import com.valteza.fzdianda.R;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.retrievepassword.CheckAccountResult;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 第一步
 */
public class RetrievePasswordStep1Fragment extends Fragment implements View.OnClickListener {

    private TextView tv_notice;
    private EditText et_account;
    private View mContentView;
    private ClientApi mClientApi;
    private ProgressDialog mProgressDialog;
    /**
     * Holds the latest checkAcct request so onDestroy can cancel it if it is still running.
     */
    private Subscription mSubscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClientApi = ClientApiProvider.getInstance().getClientApi();
        // show is overridden so the dialog is non-cancelable each time it appears.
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
        mContentView = inflater.inflate(R.layout.password_step1, container, false);
        et_account = (EditText) mContentView.findViewById(R.id.et_account);
        tv_notice = (TextView) mContentView.findViewById(R.id.tv_account_notice);
        mContentView.findViewById(R.id.btn_next).setOnClickListener(this);
        return mContentView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_next:
                String acct = et_account.getText().toString();
                // Blank or whitespace-only input never reaches the server. The untrimmed text is
                // what gets sent, so " bob" passes this check and goes to checkAcct with its
                // leading space.
                if (acct == null || acct.trim().length() == 0) {
                    tv_notice.setText("请输入用户名");
                } else {
                    mProgressDialog.setMessage("获取用户信息...");
                    mProgressDialog.show();
                    mSubscription = mClientApi
                            .checkAcct(acct)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<CheckAccountResult>() {
                                // onCompleted follows a successful onNext, so the dialog closes
                                // after the result is handled; onError closes it itself.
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
                                public void onNext(CheckAccountResult checkAccountResult) {
                                    // Type 0 with content "true" reports the account as unknown;
                                    // type 0 with any other content is a success and still needs
                                    // the info block; type 1 shows the server's content; other
                                    // types give a generic failure. A null result or msg changes
                                    // nothing on screen.
                                    if (checkAccountResult != null && checkAccountResult.msg != null) {
                                        if (checkAccountResult.msg.type == 0) {
                                            if ("true".equals(checkAccountResult.msg.content)) {
                                                tv_notice.setText("用户名不存在");
                                            } else {
                                                CheckAccountResult.Info info = checkAccountResult.info;
                                                if (info == null) {
                                                    tv_notice.setText("获取用户信息失败，请重新获取");
                                                } else {
                                                    // Only a RetrievePasswordFragment parent can advance
                                                    // the flow; hosted anywhere else, a valid account
                                                    // leaves this step on screen.
                                                    Fragment parent = getParentFragment();
                                                    if (parent != null && parent instanceof RetrievePasswordFragment) {
                                                        ((RetrievePasswordFragment) parent).setAccountInfo(info.id, info.acct, info.email, checkAccountResult.protection);
                                                    }
                                                }
                                            }
                                        } else if (1 == checkAccountResult.msg.type) {
                                            tv_notice.setText(checkAccountResult.msg.content);
                                        } else {
                                            tv_notice.setText("访问失败");
                                        }
                                    }
                                }
                            });
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a pending request so its callbacks do not touch views after destruction, and
        // closes a dialog still showing.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }
}
