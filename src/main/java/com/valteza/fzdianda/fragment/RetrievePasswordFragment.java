/*
 * Hosts a multi-step password-recovery flow as six child fragments stacked in one container, with
 * one shown at a time. onCreateView either reuses step fragments the child FragmentManager already
 * holds, or adds all six and shows step 1, or step 4 when the launching Intent carries a data URI.
 * Step fragments report back through setAccountInfo, selectStep, setPassword and login. This
 * fragment keeps the shared account state that selectStep pushes into the step it reveals, and
 * login signs in with the stored account and password.
 */
package com.valteza.fzdianda.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valteza.comm.util.StringUtils;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.retrievepassword.CheckAccountResult;
import com.valteza.fzdianda.bean.user.LoginResult;
import com.valteza.fzdianda.utils.HelperUtils;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class RetrievePasswordFragment extends Fragment {
    /**
     * Step identifiers accepted by selectStep; they run 1 to 6 in the same order as the classes in
     * mTags, and any other value leaves every step hidden.
     */
    public static final int STEP_1 = 1;
    public static final int STEP_2 = 2;
    public static final int STEP_3_1 = 3;
    public static final int STEP_3_2 = 4;
    public static final int STEP_4 = 5;
    public static final int STEP_5 = 6;
    private View mContentView;
    /**
     * One tag per step class name, used when adding the steps and when finding them again after
     * the child fragments are restored.
     */
    private String[] mTags;
    private RetrievePasswordStep1Fragment mStep1Fragment;
    private RetrievePasswordStep2Fragment mStep2Fragment;
    private RetrievePasswordStep3_1Fragment mStep3_1Fragment;
    private RetrievePasswordStep3_2Fragment mStep3_2Fragment;
    private RetrievePasswordStep4Fragment mStep4Fragment;
    private RetrievePasswordStep5Fragment mStep5Fragment;
    private ProgressDialog mProgressDialog;
    private ClientApi mClientApi;

    /**
     * Shared account state filled by setAccountInfo or the launch URI and handed to the step
     * fragments in selectStep; mUserId stays 0 until one of those sets it.
     */
    public int mUserId;
    private int mCurrentStep;
    private String mAccount;
    private String mEmail;
    private CheckAccountResult.Protection mProtection;
    private String mPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTags = new String[]{
                RetrievePasswordStep1Fragment.class.getName(),
                RetrievePasswordStep2Fragment.class.getName(),
                RetrievePasswordStep3_1Fragment.class.getName(),
                RetrievePasswordStep3_2Fragment.class.getName(),
                RetrievePasswordStep4Fragment.class.getName(),
                RetrievePasswordStep5Fragment.class.getName(),
        };
        mClientApi = ClientApiProvider.getInstance().getClientApi();
        // Overriding show makes every display of this dialog non-cancelable, so the back key
        // cannot close it while a request runs.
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
        mContentView = inflater.inflate(R.layout.fragment_retrieve_password, container, false);
        // A Step1 tag already in the child FragmentManager means the steps were restored with
        // their hidden or shown state, so only the references are recovered and no second set is
        // added.
        if (getChildFragmentManager().findFragmentByTag(mTags[0]) != null) {
            mStep1Fragment = (RetrievePasswordStep1Fragment) getChildFragmentManager().findFragmentByTag(mTags[0]);
            mStep2Fragment = (RetrievePasswordStep2Fragment) getChildFragmentManager().findFragmentByTag(mTags[1]);
            mStep3_1Fragment = (RetrievePasswordStep3_1Fragment) getChildFragmentManager().findFragmentByTag(mTags[2]);
            mStep3_2Fragment = (RetrievePasswordStep3_2Fragment) getChildFragmentManager().findFragmentByTag(mTags[3]);
            mStep4Fragment = (RetrievePasswordStep4Fragment) getChildFragmentManager().findFragmentByTag(mTags[4]);
            mStep5Fragment = (RetrievePasswordStep5Fragment) getChildFragmentManager().findFragmentByTag(mTags[5]);
            return mContentView;
        }
        mStep1Fragment = new RetrievePasswordStep1Fragment();
        mStep2Fragment = new RetrievePasswordStep2Fragment();
        mStep3_1Fragment = new RetrievePasswordStep3_1Fragment();
        mStep3_2Fragment = new RetrievePasswordStep3_2Fragment();
        mStep4Fragment = new RetrievePasswordStep4Fragment();
        mStep5Fragment = new RetrievePasswordStep5Fragment();

        // All six steps go into the same container in one transaction, so each inflates its view
        // even while hidden; the Step2 and Step3_1 setters called from selectStep write into those
        // views.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.container, mStep1Fragment, mTags[0]);
        fragmentTransaction.add(R.id.container, mStep2Fragment, mTags[1]);
        fragmentTransaction.add(R.id.container, mStep3_1Fragment, mTags[2]);
        fragmentTransaction.add(R.id.container, mStep3_2Fragment, mTags[3]);
        fragmentTransaction.add(R.id.container, mStep4Fragment, mTags[4]);
        fragmentTransaction.add(R.id.container, mStep5Fragment, mTags[5]);

        fragmentTransaction.hide(mStep2Fragment).hide(mStep3_1Fragment).hide(mStep3_2Fragment).hide(mStep4Fragment)
                .hide(mStep5Fragment).hide(mStep1Fragment);

        Uri data = null;
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            data = intent.getData();
        }
        // A data URI on the launching Intent opens the flow directly at step 4, taking the user id
        // from the id query parameter and the account from acct.
        if (data != null) {
            String id = data.getQueryParameter("id");
            if (id == null) {
                id = "";
            }
            // A missing id becomes an empty string, so parseInt throws and the caught exception
            // leaves mUserId unchanged, 0 on a new instance; id=42 sets 42, id=abc leaves 0.
            try {
                mUserId = Integer.parseInt(id);
            } catch (Exception e) {
            }
            mAccount = data.getQueryParameter("acct");
            if (mAccount == null) {
                mAccount = "";
            }
            mStep4Fragment.setUserId(mUserId);
            fragmentTransaction.show(mStep4Fragment);
            // Clearing the data means a later pass through this branch with the same Intent starts
            // at step 1 rather than step 4.
            intent.setData(null);
        } else {
            fragmentTransaction.show(mStep1Fragment);
        }

        fragmentTransaction.commit();
        return mContentView;
    }

    /**
     * Called by step 1 once the account check succeeds; stores the details and moves to step 2,
     * which receives them through selectStep.
     */
    public void setAccountInfo(int id, String acct, String email, CheckAccountResult.Protection protection) {
        mUserId = id;
        mAccount = acct;
        mEmail = email;
        mProtection = protection;
        selectStep(STEP_2);
    }

    /**
     * Hides all six steps, copies the state the target step needs into it, then shows it in the
     * same transaction; an unknown step value leaves the container blank.
     */
    public void selectStep(int step) {
        mCurrentStep = step;
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.hide(mStep2Fragment).hide(mStep3_1Fragment).hide(mStep3_2Fragment).hide(mStep4Fragment)
                .hide(mStep5Fragment).hide(mStep1Fragment);
        switch (step) {
            case STEP_1:
                fragmentTransaction.show(mStep1Fragment);
                break;
            case STEP_2:
                // Each case passes only what its step displays or sends; for example STEP_3_1 gets
                // the id, account and email that fill its sent-mail message.
                mStep2Fragment.setAccountInfo(mUserId, mAccount, mEmail, mProtection);
                fragmentTransaction.show(mStep2Fragment);
                break;
            case STEP_3_1:
                mStep3_1Fragment.setAccountInfo(mUserId, mAccount, mEmail);
                fragmentTransaction.show(mStep3_1Fragment);
                break;
            case STEP_3_2:
                mStep3_2Fragment.setProtection(mProtection);
                fragmentTransaction.show(mStep3_2Fragment);
                break;
            case STEP_4:
                mStep4Fragment.setUserId(mUserId);
                fragmentTransaction.show(mStep4Fragment);
                break;
            case STEP_5:
                fragmentTransaction.show(mStep5Fragment);
                break;
        }
        fragmentTransaction.commit();
    }

    /**
     * Stores the password that login reads, so it has to be called before login.
     */
    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * An empty account or password closes the dialog and shows a toast without any request;
     * otherwise the password is sent Base64-encoded.
     */
    public void login() {
        mProgressDialog.setMessage("登录中...");
        mProgressDialog.show();
        final String username = mAccount;
        final String password = mPassword;
        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            mProgressDialog.dismiss();
            Toast.makeText(getActivity(), "用户名和密码不能为空", Toast.LENGTH_SHORT).show();
        } else
            mClientApi
                    .login(username, HelperUtils.encodeBase64(password))
                    .subscribeOn(Schedulers.io())
                    .doOnNext(new Action1<LoginResult>() {
                        @Override
                        public void call(LoginResult user) {
                            // doOnNext runs on the io thread before observeOn, so the login data
                            // is saved for every emitted result, before onNext checks msg.type.
                            LoginFragment.saveUserData(user, username, password);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<LoginResult>() {
                        @Override
                        public void onCompleted() {
                            mProgressDialog.dismiss();
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), R.string.networkErr, Toast.LENGTH_SHORT).show();
                            mProgressDialog.dismiss();
                        }

                        @Override
                        public void onNext(LoginResult result) {
                            // Type 0 means success and finishes the activity with RESULT_OK; other
                            // types show the server's message, or a generic failure text when it
                            // is null; a null result or msg is reported as a network error.
                            if (result != null && result.msg != null) {
                                if (result.msg.type == 0) {
                                    Toast.makeText(getActivity(), "登录成功", Toast.LENGTH_SHORT).show();
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                } else {
                                    Toast.makeText(getActivity(), result.msg.content == null ? "登录失败" : result.msg.content, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getActivity(), R.string.networkErr, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
    }
}
