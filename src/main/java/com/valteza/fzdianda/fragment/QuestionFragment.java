/*
 * Sends a new question about one book and waits for the server's verdict. The book id comes from
 * getBundle's arguments, and the form is checked when the send button is tapped. A non-cancelable
 * progress dialog covers the request until it completes or fails. A reply with message type 0
 * counts as success. Any other reply shows the server's message, or a default failure text, and
 * leaves the form open.
 */
package com.valteza.fzdianda.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.valteza.fzdianda.R;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.Result;
import com.valteza.fzdianda.utils.HelperUtils;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Asks a question about a book. A saved question sets RESULT_OK and closes the screen, so the
 * book details reload their questions.
 */
public class QuestionFragment extends Fragment implements View.OnClickListener {
    private static final String BOOK_ID = "bookId";
    private EditText et_title;
    private EditText et_content;
    private ProgressDialog progressDialog;
    private ClientApi service;
    /**
     * Stays -1 when no arguments were given.
     */
    private int bookId = -1;

    public static Bundle getBundle(int bookId) {
        Bundle bundle = new Bundle();
        bundle.putInt(BOOK_ID, bookId);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = ClientApiProvider.getInstance().getClientApi();
        if (getArguments() != null) bookId = getArguments().getInt(BOOK_ID, -1);
        // show() turns off cancelling each time it runs, so the back key cannot dismiss the dialog
        // while a request is running.
        progressDialog = new ProgressDialog(getActivity()) {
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
        View view = inflater.inflate(R.layout.fragment_question, container, false);
        et_title = (EditText) view.findViewById(R.id.et_question_title);
        et_content = (EditText) view.findViewById(R.id.et_question_content);
        view.findViewById(R.id.btn_question_send).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Input is trimmed, so a title or description made only of spaces is rejected like an
        // empty one.
        String title = et_title.getText().toString().trim();
        String content = et_content.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(getActivity(), "问题标题不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(getActivity(), "问题描述不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // Shown only after both fields pass the checks.
        progressDialog.show();
        service.questionSave(bookId, title, content, HelperUtils.getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result>() {
                    @Override
                    public void onCompleted() {
                        // Rx calls onCompleted after onNext on success and onError on failure, so
                        // the dialog is dismissed on both paths.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        // A request that fails after the screen has closed shows no toast.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.networkErr, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onNext(Result result) {
                        Activity activity = getActivity();
                        // The reply can come after the activity is gone; then nothing is shown.
                        if (activity == null) return;
                        if (result != null && result.msg != null && result.msg.type == 0) {
                            Toast.makeText(activity, "提问成功", Toast.LENGTH_SHORT).show();
                            // The result is set before finish so that the caller sees RESULT_OK.
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                        } else {
                            // Falls back to a fixed failure text when there is no result, no
                            // message or no message content.
                            Toast.makeText(activity, result == null || result.msg == null || result.msg.content == null
                                    ? "提问失败" : result.msg.content, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
