/*
 * Runs the security-question step of password recovery. The parent passes in the question through
 * setProtection, and the user types an answer. The answer and the question id go to the client API
 * on an IO thread, and the result comes back on the main thread. A result of type 0 tells the
 * parent RetrievePasswordFragment to move to step 5, type 1 shows the server's own message, and
 * any other type shows a generic failure text. The "other way" link sends the parent to step 2.
 * Any pending request is cancelled when the view is destroyed.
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
import com.valteza.fzdianda.bean.Result;
import com.valteza.fzdianda.bean.retrievepassword.CheckAccountResult;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

//提交密保页面
public class RetrievePasswordStep3_2Fragment extends Fragment implements View.OnClickListener {

    /**
     * The root view is kept so setProtection can find the question label, so setProtection must
     * run after onCreateView has inflated it.
     */
    private View mContentView;
    private TextView tv_notice;
    private EditText et_answer;
    private ClientApi mClientApi;
    private ProgressDialog mProgressDialog;
    /**
     * The question supplied by the parent; its id is sent with the answer, so it must be set
     * before the user taps next.
     */
    private CheckAccountResult.Protection mProtection;
    /**
     * Holds the in-flight verification so onDestroyView can cancel it.
     */
    private Subscription mSubscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClientApi = ClientApiProvider.getInstance().getClientApi();
        // Overriding show makes every display non-cancelable, so the user cannot back out while a
        // request runs; only the observer callbacks or onDestroyView close it.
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
        mContentView = inflater.inflate(R.layout.password_step3_2, container, false);
        mContentView.findViewById(R.id.btn_next).setOnClickListener(this);
        mContentView.findViewById(R.id.tv_other_way).setOnClickListener(this);
        tv_notice = (TextView) mContentView.findViewById(R.id.tv_notice);
        et_answer = (EditText) mContentView.findViewById(R.id.et_answer);
        return mContentView;
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing drops pending callbacks that would otherwise write to tv_notice and the
        // parent after the view is gone.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
        mProgressDialog.dismiss();
        super.onDestroyView();
    }

    /**
     * Stores the question and writes it into tv_question with a label prefix. A null question text
     * clears the label, and a null protection leaves the label as it was.
     */
    public void setProtection(CheckAccountResult.Protection protection) {
        this.mProtection = protection;
        if (protection != null) {
            ((TextView) mContentView.findViewById(R.id.tv_question)).setText(protection.question == null ? "" : "密保问题：" + protection.question);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_other_way:
                Fragment fragment = getParentFragment();
                // Step switching works only when the parent is a RetrievePasswordFragment; with
                // any other parent the tap does nothing.
                if (fragment != null && fragment instanceof RetrievePasswordFragment) {
                    ((RetrievePasswordFragment) fragment).selectStep(2);
                }
                break;
            case R.id.btn_next:
                String answer = et_answer.getText().toString();
                // Whitespace-only input such as "  " trims to length 0 and is rejected before any
                // request, but a valid answer is sent untrimmed.
                if (answer == null || answer.trim().length() == 0) {
                    tv_notice.setText("请输入密保答案");
                    return;
                }

                mProgressDialog.setMessage("请求中...");
                mProgressDialog.show();
                // The request runs on the IO scheduler and is observed on the main thread, so the
                // observer can touch views directly.
                mSubscription = mClientApi.protectionVerification(answer, mProtection.id)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Result>() {
                            @Override
                            public void onCompleted() {
                                // onCompleted and onError each dismiss the dialog, because either
                                // one ends the stream.
                                mProgressDialog.dismiss();
                            }

                            @Override
                            public void onError(Throwable e) {
                                mProgressDialog.dismiss();
                                tv_notice.setText("网络错误");
                            }

                            @Override
                            public void onNext(Result data) {
                                // A null result or null msg leaves the notice unchanged; the
                                // dialog is still closed later by onCompleted.
                                if (data != null && data.msg != null) {
                                    if (data.msg.type == 0) {
                                        Fragment fragment = getParentFragment();
                                        if (fragment != null && fragment instanceof RetrievePasswordFragment) {
                                            ((RetrievePasswordFragment) fragment).selectStep(5);
                                        }
                                    } else if (1 == data.msg.type) {
                                        tv_notice.setText(data.msg.content);
                                    } else {
                                        tv_notice.setText("访问失败");
                                    }
                                }
                            }
                        });
                break;
        }
    }
}
