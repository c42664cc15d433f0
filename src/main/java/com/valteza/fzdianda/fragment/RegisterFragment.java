/*
 * Collects and validates sign-up input for a new account, registers it with the server through an
 * RxJava chain and reports the outcome to the host activity. Optional arguments built by getBundle
 * describe a third-party account, and parseBundle reads them in onCreate. Whether such arguments
 * are present (type above -1) decides which form of signUp is sent. onViewCreated binds the
 * fields, live hints and blur validation, and onClick runs the full checks. It then chains a
 * name-availability check, the sign-up call and a background login that stores user data, and
 * finishes the activity with RESULT_OK. The sign-up subscription is kept in a field so onDestroy
 * can cancel it.
 */
package com.valteza.fzdianda.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.util.StringUtils;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.Result;
import com.valteza.fzdianda.bean.user.LoginResult;
import com.valteza.fzdianda.bean.user.SignUpResult;
import com.valteza.fzdianda.db.MySQLiteManager;
import com.valteza.fzdianda.utils.HelperUtils;

import java.util.regex.Pattern;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class RegisterFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Since matches() must cover the whole input, this accepts 4 to 20 letters, digits or
     * underscores; checkUserName applies its own 5-to-20 length check first, so a 4-character name
     * is rejected before reaching it.
     */
    private static final Pattern userNameer = Pattern.compile("[a-zA-Z0-9_]{4,20}$");
    /**
     * Accepts 4 to 16 ASCII letters or digits only, so any space or symbol inside the password
     * fails.
     */
    private static final Pattern passworder = Pattern.compile("^[0-9a-zA-Z]{4,16}$");
    /**
     * Account type codes stored under ACCOUNT_TYPE; parseBundle maps each one to the bindingType
     * string that signUp receives.
     */
    public static final int ACCOUNT_QQ = 0;
    public static final int ACCOUNT_WCHAT = 1;
    public static final int ACCOUNT_SINA = 2;

    /**
     * Hint texts shown under a field while it is empty and cleared as soon as it has text.
     */
    public static final String HINT_USERNAME = "5-20位，字母、数字、'_'的组合，或使用常用的邮箱";
    public static final String HINT_PASSWORD = "4~16个字符，不能包含特殊符号和空格";
    public static final String HINT_NAME = "请输入姓名";

    /**
     * Extra keys under which the registered credentials are returned in the result intent.
     */
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";

    /**
     * Argument keys written by getBundle and read back by parseBundle; the two must stay in step.
     */
    public static final String ACCOUNT_TYPE = "accountType";
    public static final String ACCOUNT_ID = "accountId";
    public static final String ACCOUNT_TOKEN = "accountToken";
    public static final String ACCOUNT_NAME = "accountName";
    public static final String ACCOUNT_ICON = "accountIcon";

    /**
     * -1 when the fragment has no arguments; otherwise the stored code, and Bundle.getInt yields 0
     * for a missing key, which reads as ACCOUNT_QQ.
     */
    private int type; // 帐号类型
    private String openId;
    private String token;
    private String icon;
    private String name;

    /**
     * Stays null unless type is one of the three account codes.
     */
    private String bindingType;

    private boolean createView = false;

    private EditText et_username, et_name, et_password, et_password2;
    private TextView tv_error;
    private TextView tv_username_hint, tv_password_hint, tv_name_hint;
    private RadioGroup radioGroup;

    /**
     * Sent to signUp; defaults to "MAN" until the radio group reports the female button.
     */
    String sex = "MAN";

    ProgressDialog progressDialog;
    /**
     * Kept so onDestroy can cancel a sign-up that is still running.
     */
    Subscription signUpSubscription;

    ClientApi service;
    BriteDatabase db;
    Gson gson = new Gson();

    /**
     * Builds arguments for a third-party-bound registration; a fragment given this bundle with any
     * of the three codes takes the binding branch of signUp in onClick.
     */
    public static Bundle getBundle(int type, final String openId, final String token, final String icon, final String name) {
        Bundle mBundle = new Bundle();
        mBundle.putInt(ACCOUNT_TYPE, type);
        mBundle.putString(ACCOUNT_ID, openId);
        mBundle.putString(ACCOUNT_TOKEN, token);
        mBundle.putString(ACCOUNT_ICON, icon);
        mBundle.putString(ACCOUNT_NAME, name);
        return mBundle;
    }

    private void parseBundle() {
        Bundle mBundle = getArguments();
        // No arguments means a plain registration, marked by -1 so onClick sends the full name
        // instead of third-party data.
        if (mBundle == null) {
            type = -1;
        } else {
            type = mBundle.getInt(ACCOUNT_TYPE);

            // A type outside the three codes leaves bindingType null, yet onClick still takes the
            // binding branch whenever type is above -1.
            switch (type) {
                case ACCOUNT_QQ:
                    bindingType = "QQ";
                    break;
                case ACCOUNT_WCHAT:
                    bindingType = "WEIXIN";
                    break;
                case ACCOUNT_SINA:
                    bindingType = "WEIBO";
                    break;

                default:
                    break;
            }

            openId = mBundle.getString(ACCOUNT_ID);
            token = mBundle.getString(ACCOUNT_TOKEN);
            icon = mBundle.getString(ACCOUNT_ICON);
            name = mBundle.getString(ACCOUNT_NAME);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parseBundle();

        service = ClientApiProvider.getInstance().getClientApi();
        db = MySQLiteManager.getInstance().getBriteDatabase();

        // The override makes the dialog non-cancelable on every show, so the user cannot close it
        // mid-request; only the subscriber callbacks in onClick dismiss it.
        progressDialog = new ProgressDialog(getActivity()) {
            @Override
            public void show() {
                setCancelable(false);
                super.show();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.register, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        et_username = (EditText) view.findViewById(R.id.et_username);
        et_name = (EditText) view.findViewById(R.id.et_name);
        et_password = (EditText) view.findViewById(R.id.et_password);
        et_password2 = (EditText) view.findViewById(R.id.et_repassword);
        tv_error = (TextView) view.findViewById(R.id.tv_error);
        tv_username_hint = (TextView) view.findViewById(R.id.tv_username_hint);
        tv_password_hint = (TextView) view.findViewById(R.id.tv_password_hint);
        tv_name_hint = (TextView) view.findViewById(R.id.tv_name_hint);

        // Hints start visible because every field starts empty.
        tv_username_hint.setText(HINT_USERNAME);
        tv_password_hint.setText(HINT_PASSWORD);
        tv_name_hint.setText(HINT_NAME);
        // Each watcher toggles its hint on emptiness alone; validity is checked separately on blur
        // and on submit. The repeat-password field gets no watcher or hint.
        et_username.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    tv_username_hint.setText(HINT_USERNAME);
                } else {
                    tv_username_hint.setText("");
                }
            }
        });

        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    tv_name_hint.setText(HINT_NAME);
                } else {
                    tv_name_hint.setText("");
                }
            }
        });

        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    tv_password_hint.setText(HINT_PASSWORD);
                } else {
                    tv_password_hint.setText("");
                }
            }
        });

        // The repeat field is registered too, but onFocusChange has no case for its id, so losing
        // focus there does nothing; the two passwords are compared only in onClick.
        et_username.setOnFocusChangeListener(this);
        et_password.setOnFocusChangeListener(this);
        et_password2.setOnFocusChangeListener(this);
        view.findViewById(R.id.btn_register).setOnClickListener(this);

        radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        // Any checked id other than the female button, including a cleared selection, sets "MAN".
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (R.id.radioFemale == checkedId) {
                    sex = "WOMAN";
                } else {
                    sex = "MAN";
                }
            }
        });

        createView = true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Validates only when a field loses focus; tv_error holds one message, so blurring a valid
        // password clears an earlier username error.
        switch (v.getId()) {
            case R.id.et_username:
                if (!hasFocus) {
                    String error = checkUserName(getUserName());
                    if (!StringUtils.isEmpty(error)) {
                        tv_error.setText(error);
                    } else {
                        tv_error.setText("");
                    }
                }
                break;
            case R.id.et_password:
                if (!hasFocus) {
                    String error = checkPassword(getPassword());
                    if (!StringUtils.isEmpty(error)) {
                        tv_error.setText(error);
                    } else {
                        tv_error.setText("");
                    }
                }
                break;
        }
    }

    /**
     * 检查用户名
     */
    private String checkUserName(String name) {
        // Returns an empty string when the name passes, else the message of the first failed rule;
        // every caller treats empty as valid.
        String message = "";
        if (StringUtils.isEmpty(name)) {
            message = "用户名不能为空！";
        } else {
            if (name.length() < 5 || name.length() > 20) {
                message = "用户名不能小于5位数或者大于20位数！";
            } else {
                // Any '@' sends the name to StringUtils.isEmail instead of the pattern, so an
                // email may contain characters the pattern rejects.
                if (name.indexOf("@") > -1) {
                    if (!StringUtils.isEmail(name)) {
                        message = "邮箱格式错误！";
                    }
                } else {
                    boolean result = userNameer.matcher(name).matches();
                    if (result) {
                        // Runs only after the pattern matches: a leading '_' fails at once;
                        // otherwise the loop stops with true at the first letter or underscore,
                        // and ends false if every character is a digit. Examples: "_abcd" fails,
                        // "12345" fails, "abc12" passes at index 0, "1a234" passes at index 1.
                        for (int i = 0; i < name.length(); ++i) {
                            char c = name.charAt(i);
                            if (i == 0) {
                                if (c == '_') {
                                    result = false;
                                    break;
                                }
                            }

                            if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') || c == '_') {
                                result = true;
                                break;
                            } else {
                                result = false;
                            }
                        }
                    }

                    if (!result) {
                        message = "账号格式错误";
                    }
                }
            }
        }

        return message;
    }

    private String checkPassword(String password) {
        // Same contract as checkUserName: an empty string means valid. Length is tested before the
        // pattern so it gets its own message, e.g. "abc" gives the length error and "ab cd" the
        // format error.
        String message = "";
        if (StringUtils.isEmpty(password)) {
            message = "密码不能为空";
        } else {
            if (password.length() < 4 || password.length() > 16) {
                message = "密码不能小于4位数或者大于16位数！";
            } else {
                if (!passworder.matcher(password).matches()) {
                    message = "密码格式错误";
                }
            }
        }

        return message;
    }

    private String getUserName() {
        // Each getter trims and returns "" while the view is still unbound, so validation reports
        // the empty-field message instead of failing on null.
        return et_username == null ? "" : et_username.getText().toString().trim();
    }

    private String getName() {
        return et_name == null ? "" : et_name.getText().toString().trim();
    }

    private String getPassword() {
        return et_password == null ? "" : et_password.getText().toString().trim();
    }

    private String getRePassword() {
        return et_password2 == null ? "" : et_password2.getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register:
                final String username = getUserName();
                final String password = getPassword();
                final String fullName = getName();

                // The password is checked only when the username passes, so at most one message is
                // shown at a time.
                String error = checkUserName(username);
                if (StringUtils.isEmpty(error)) {
                    error = checkPassword(password);
                    if (StringUtils.isEmpty(error)) {
                        tv_error.setText("");
                    } else {
                        tv_error.setText(error);
                    }
                } else {
                    tv_error.setText(error);
                }

                // tv_error's text doubles as the error flag: the passwords are compared only when
                // the earlier checks left it empty, and the trimmed values are compared.
                if (StringUtils.isEmpty(tv_error.getText().toString())) {
                    if (!getPassword().equals(getRePassword())) {
                        tv_error.setText("两次输入密码不一致");
                    } else {
                        tv_error.setText("");
                    }
                }

                if (!StringUtils.isEmpty(tv_error.getText().toString())) {
                    Toast.makeText(getActivity(), tv_error.getText().toString(), Toast.LENGTH_SHORT).show();
                } else {
                    // The full name is required on both branches, although the binding branch
                    // sends null in its place.
                    if (StringUtils.isEmpty(fullName)) {
                        Toast.makeText(getActivity(), "姓名不能为空", Toast.LENGTH_SHORT).show();
                    } else {
                        progressDialog.setMessage("注册中...");
                        progressDialog.show();

                        // flatMap makes the availability check gate signUp, so both requests run
                        // inside one subscription.
                        signUpSubscription = service.checkNameRepeat(username).flatMap(new Func1<Result, Observable<SignUpResult>>() {
                            @Override
                            public Observable<SignUpResult> call(Result result) {
                                // Emitted when the response, its msg or a non-zero msg.type shows
                                // the check failed; the null reaches onNext, which shows the
                                // generic failure toast.
                                Observable<SignUpResult> observable = Observable.<SignUpResult>just(null);
                                if (result != null && result.msg != null && result.msg.type == 0) {
                                    // Only content exactly "true" goes on to signUp; any other
                                    // content becomes a synthetic SignUpResult with type 1 and the
                                    // already-registered message, which onNext shows as a toast.
                                    if ("true".equals(result.msg.content)) {
                                        // The binding branch sends the third-party id, token,
                                        // bindingType, name and icon with a null full name; the
                                        // plain branch sends the full name with nulls. Both pass
                                        // the password through HelperUtils.encodeBase64.
                                        if (type > -1) {
                                            observable = service.signUp(username, HelperUtils.encodeBase64(password), null, sex, openId, token, bindingType, name, icon);
                                        } else {
                                            observable = service.signUp(username, HelperUtils.encodeBase64(password), fullName, sex, null, null, null, null, null);
                                        }
                                    } else {
                                        SignUpResult signUpResult = new SignUpResult();
                                        signUpResult.msg = new Result.Msg();
                                        signUpResult.msg.type = 1;
                                        signUpResult.msg.content = "用户名已经被注册！";

                                        observable = Observable.just(signUpResult);
                                    }
                                }

                                return observable;
                            }
                        }).doOnNext(new Action1<SignUpResult>() {
                            @Override
                            public void call(SignUpResult SignUp) {
                                // After a successful sign-up, a separate login is fired and its
                                // result stored by LoginFragment.saveUserData with the raw
                                // password. Its subscription is neither kept nor awaited, so
                                // onNext below may finish the activity first, and its empty
                                // onError makes a failed login silent.
                                if (SignUp != null && SignUp.msg != null && SignUp.msg.type == 0) {
                                    service.login(username, HelperUtils.encodeBase64(password)).subscribe(new Observer<LoginResult>() {
                                        @Override
                                        public void onCompleted() {
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                        }

                                        @Override
                                        public void onNext(LoginResult loginResult) {
                                            LoginFragment.saveUserData(loginResult, username, password);
                                        }
                                    });
                                }
                            }
                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<SignUpResult>() {
                                    @Override
                                    public void onCompleted() {
                                        // Each terminal callback dismisses the dialog, so it
                                        // closes whether the stream ends normally, fails or emits
                                        // a result.
                                        progressDialog.dismiss();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        progressDialog.dismiss();
                                        Toast.makeText(getActivity(), "注册失败", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onNext(SignUpResult result) {
                                        progressDialog.dismiss();
                                        if (result != null && result.msg != null) {
                                            // Type 0 means success: the activity's own intent is
                                            // returned as RESULT_OK with the raw username and
                                            // password as extras, and the activity finishes.
                                            if (result.msg.type == 0) {
                                                Toast.makeText(getActivity(), "注册成功", Toast.LENGTH_SHORT).show();
                                                Intent intent = getActivity().getIntent();
                                                intent.putExtra(USERNAME, username);
                                                intent.putExtra(PASSWORD, password);

                                                getActivity().setResult(Activity.RESULT_OK, intent);
                                                getActivity().finish();
                                            } else {
                                                Toast.makeText(getActivity(), result.msg.content, Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(getActivity(), "注册失败", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                    }
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Null until a sign-up is submitted; unsubscribing stops the chain from calling back into
        // a destroyed fragment.
        if (signUpSubscription != null) {
            signUpSubscription.unsubscribe();
        }
        super.onDestroy();
    }

}
