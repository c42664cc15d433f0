/*
 * Second recovery step: shows the account and offers two recovery routes, by email and by security
 * protection, enabling each only when the data given to setAccountInfo supports it. Choosing email
 * asks the server to send a reset mail and on success tells the parent to show step 3_1; choosing
 * protection switches straight to step 3_2. The parent fills this step through setAccountInfo
 * before showing it, which needs this fragment's view to exist already.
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

import com.valteza.comm.util.StringUtils;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.Result;
import com.valteza.fzdianda.bean.retrievepassword.CheckAccountResult;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 第二步
 */
public class RetrievePasswordStep2Fragment extends Fragment implements View.OnClickListener {

    /**
     * mEmail and mUserId keep the values from setAccountInfo for the sendEmail request.
     */
    private View mContentView;
    private String mEmail;
    private int mUserId;
    private ClientApi mClientApi;
    private ProgressDialog mProgressDialog;
    private Subscription mSubscription;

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
        mContentView = inflater.inflate(R.layout.password_step2, container, false);
        mContentView.findViewById(R.id.llyt_mail_way).setOnClickListener(this);
        mContentView.findViewById(R.id.llyt_protection_way).setOnClickListener(this);

        return mContentView;
    }

    /**
     * Called from RetrievePasswordFragment.selectStep(STEP_2). Email recovery is offered when the
     * email is non-empty and protection recovery when the protection object is non-null; for
     * example an empty email with a protection object greys out the mail row and enables only the
     * protection row.
     */
    public void setAccountInfo(int id, String acct, String email, CheckAccountResult.Protection protection) {
        mUserId = id;
        mEmail = email;
        ((TextView) mContentView.findViewById(R.id.tv_account)).setText(acct == null ? "" : getString(R.string.account2) + acct);

        boolean isCanByEmail = false;
        boolean isCanByProtection = false;
        if (!StringUtils.isEmpty(email)) {
            isCanByEmail = true;
        }
        if (protection != null) {
            isCanByProtection = true;
        }

        layoutEmailView(isCanByEmail, email);
        layoutProtectionView(isCanByProtection);
    }

    /**
     * An enabled row gets dark text, a selected icon, a visible arrow and is clickable; a disabled
     * one gets grey text, no arrow and is not clickable. tv_protection is hidden in both cases.
     */
    private void layoutProtectionView(boolean isCanByProtection) {
        TextView tv_protection = (TextView) mContentView.findViewById(R.id.tv_protection);

        tv_protection.setVisibility(View.GONE);
        TextView tv_protection_way = (TextView) mContentView.findViewById(R.id.tv_protection_way);
        tv_protection_way.setTextColor(isCanByProtection ? getResources().getColor(R.color.text_black3) : getResources().getColor(R.color.text_gray));
        tv_protection_way.setText(isCanByProtection ? "通过密保找回" : "未设置密保找回");
        mContentView.findViewById(R.id.llyt_protection_way).setClickable(isCanByProtection);
        mContentView.findViewById(R.id.iv_protection_icon).setSelected(isCanByProtection);
        mContentView.findViewById(R.id.iv_protection_next).setVisibility(isCanByProtection ? View.VISIBLE : View.GONE);
    }


    /**
     * Same pattern for the mail row, and the address itself is shown only when email recovery is
     * possible.
     */
    private void layoutEmailView(boolean isCanByEmail, String email) {
        TextView tv_mail = (TextView) mContentView.findViewById(R.id.tv_mail);
        tv_mail.setVisibility(isCanByEmail ? View.VISIBLE : View.GONE);
        tv_mail.setText(!isCanByEmail ? "" : email);
        TextView tv_mail_way = (TextView) mContentView.findViewById(R.id.tv_mail_way);
        tv_mail_way.setTextColor(isCanByEmail ? getResources().getColor(R.color.text_black3) : getResources().getColor(R.color.text_gray));
        tv_mail_way.setText(isCanByEmail ? "通过邮箱找回" : "未设置邮箱找回");
        // A non-clickable row does not deliver taps to the listener set in onCreateView, which is
        // how an unavailable route is blocked.
        mContentView.findViewById(R.id.llyt_mail_way).setClickable(isCanByEmail);
        mContentView.findViewById(R.id.iv_mail_icon).setSelected(isCanByEmail);
        mContentView.findViewById(R.id.iv_mail_next).setVisibility(!isCanByEmail ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llyt_mail_way:
                // Sends the reset mail to the stored address for the stored user id; the dialog
                // stays up until onCompleted or onError.
                mProgressDialog.setMessage("正在发生邮件...");
                mProgressDialog.show();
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
                                // Type 0 advances to step 3_1, type 1 toasts the server message,
                                // other types toast a generic failure; a null result or msg shows
                                // nothing and only the dialog closes.
                                if (result != null && result.msg != null) {
                                    if (result.msg.type == 0) {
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
                break;
            case R.id.llyt_protection_way:
                // No request is made here; step 3_2 receives the protection data from the parent
                // in selectStep.
                Fragment parent = getParentFragment();
                if (parent != null && parent instanceof RetrievePasswordFragment) {
                    ((RetrievePasswordFragment) parent).selectStep(RetrievePasswordFragment.STEP_3_2);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels an in-flight sendEmail so its callbacks do not run on a destroyed fragment, then
        // closes the dialog if it is showing.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

}
