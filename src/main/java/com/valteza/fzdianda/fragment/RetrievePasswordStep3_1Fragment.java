/*
 * Email-sent step: shows which address received the reset mail, and lets the user resend it at
 * most once per minute or go back to step 2 to choose another route. The cooldown start is kept in
 * currentTime, set when this fragment is created and again after each successful resend. The
 * parent fills the text through setAccountInfo when it shows this step.
 */
package com.valteza.fzdianda.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valteza.fzdianda.R;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.Result;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 第三步：邮箱
 */
public class RetrievePasswordStep3_1Fragment extends Fragment implements View.OnClickListener {


    private View mContentView;
    private ProgressDialog mProgressDialog;
    private ClientApi mClientApi;
    /**
     * Start of the resend cooldown in milliseconds; setAccountInfo does not touch it, so the first
     * window counts from onCreate.
     */
    long currentTime = 0;
    private int mUserId;
    private String mEmail;
    private Subscription mSubscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentTime = System.currentTimeMillis();
        mClientApi = ClientApiProvider.getInstance().getClientApi();
        mProgressDialog = new ProgressDialog(getActivity()) {
            @Override
            public void show() {
                setCancelable(false);
                super.show();
            }
        };
    }

    @Override
    public void onDestroy() {
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        mProgressDialog.dismiss();
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.password_step3_1, container, false);
        mContentView.findViewById(R.id.tv_repeat_send).setOnClickListener(this);
        mContentView.findViewById(R.id.tv_other_way).setOnClickListener(this);

        return mContentView;
    }

    /**
     * Called from RetrievePasswordFragment.selectStep(STEP_3_1); it writes into this fragment's
     * views, so onCreateView must already have run. A null email appears as the text "null"
     * through string concatenation.
     */
    public void setAccountInfo(int id, String acct, String email) {
        mUserId = id;
        mEmail = email;
        ((TextView) mContentView.findViewById(R.id.tv_account)).setText(acct == null ? "" : getString(R.string.account2) + acct);
        ((TextView) mContentView.findViewById(R.id.tv_content)).setText("重置密码的邮件已发给邮箱" + email + "，请通过邮件重设密码，请注意查收！");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_repeat_send:
                // Example: created at 0 ms, a tap at 30000 ms gives 30000 < 60000 and is refused;
                // a tap at 75000 ms passes and sends again.
                if (System.currentTimeMillis() - currentTime < 60 * 1000L) {
                    Toast.makeText(getActivity(), "您的操作过于频繁，请稍后再试", Toast.LENGTH_SHORT).show();
                } else {
                    mProgressDialog.setMessage("正在发生邮件...");
                    mProgressDialog.show();
                    // Resends to the same address and user id that setAccountInfo stored.
                    mSubscription = mClientApi
                            .sendEmail(mEmail, mUserId)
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
                                    Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onNext(Result result) {
                                    // A null result or msg shows nothing; type 1 toasts the server
                                    // message and other non-zero types a generic failure.
                                    if (result != null && result.msg != null) {
                                        if (result.msg.type == 0) {
                                            // A successful resend restarts the cooldown, then
                                            // selectStep(STEP_3_1) re-applies the parent's account
                                            // data to this same step, refreshing its text.
                                            currentTime = System.currentTimeMillis();
                                            Fragment parent = getParentFragment();
                                            if (parent != null && parent instanceof RetrievePasswordFragment) {
                                                ((RetrievePasswordFragment) parent).selectStep(RetrievePasswordFragment.STEP_3_1);
                                            }
                                        } else if (1 == result.msg.type) {
                                            Toast.makeText(getActivity(), result.msg.content, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getActivity(), "访问失败", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                }
                break;
            case R.id.tv_other_way:
                // selectStep(STEP_2) re-runs step 2's setAccountInfo with the parent's stored
                // data, so both routes are laid out again.
                Fragment parent = getParentFragment();
                if (parent != null && parent instanceof RetrievePasswordFragment) {
                    ((RetrievePasswordFragment) parent).selectStep(RetrievePasswordFragment.STEP_2);
                }
                break;
        }
    }
}
