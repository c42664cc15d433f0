/*
 * Composes and sends a message to one contact. Tapping the recipient field or the choose button
 * opens ContactsFragment inside ContainerActivity for a result, and onActivityResult fills in the
 * recipient's name and id. Send requires a chosen recipient and non-empty content, then calls
 * sendMessage with the current user's id on an IO thread. On success it tells MailFragment to
 * refresh and finishes the host activity.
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

import com.valteza.comm.util.StringUtils;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.activity.ContainerActivity;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.Result;
import com.valteza.fzdianda.utils.HelperUtils;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Keeps the recipient in two places: its display name in et_name and its id in receiverId.
 */
public class SendMessageFragment extends Fragment implements View.OnClickListener {
    private EditText et_name;
    /**
     * -1 means no contact is chosen, and send refuses while the id is negative. A returned result
     * that lacks contact_id also sets it back to -1.
     */
    private int receiverId = -1;
    private EditText et_content;
    private ClientApi service;
    private ProgressDialog progressDialog;
    /**
     * The request code that onActivityResult matches to recognise the contact picker's reply.
     */
    public static final int SELECT_CONTACT_CODE = 12110;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity()) {
            @Override
            public void show() {
                setCancelable(false);
                super.show();
            }
        };
        service = ClientApiProvider.getInstance().getClientApi();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sendmessage, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_choose).setOnClickListener(this);
        view.findViewById(R.id.et_send_to).setOnClickListener(this);
        view.findViewById(R.id.btn_send).setOnClickListener(this);
        et_name = ((EditText) view.findViewById(R.id.et_send_to));
        et_content = ((EditText) view.findViewById(R.id.et_content));
        // Passes a 1000 limit for the content field to HelperUtils along with the activity.
        HelperUtils.limitEditTextContentSize(getActivity(), et_content, 1000);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            // The recipient field acts as a button: tapping it opens the same contact picker as
            // the choose button.
            case R.id.et_send_to:
            case R.id.btn_choose:
                intent = new Intent(getActivity(), ContainerActivity.class);
                // The extras tell ContainerActivity which fragment class to host and which title
                // to show.
                intent.putExtra("className", ContactsFragment.class.getName());
                intent.putExtra("title", getString(R.string.select_contact));
                startActivityForResult(intent, SELECT_CONTACT_CODE);
                break;
            case R.id.btn_send:
                if (receiverId < 0) {
                    Toast.makeText(getActivity(), "请选择联系人", Toast.LENGTH_SHORT).show();
                    return;
                }
                String content = et_content.getText().toString();
                if (StringUtils.isEmpty(content)) {
                    Toast.makeText(getActivity(), "内容不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                progressDialog.setMessage("发送中...");
                progressDialog.show();
                // The sender id comes from HelperUtils.getUserId() and the recipient id from the
                // picker result.
                service.sendMessage(HelperUtils.getUserId(), receiverId, content)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Result>() {
                            @Override
                            public void onCompleted() {
                                progressDialog.dismiss();
                            }

                            @Override
                            public void onError(Throwable e) {
                                progressDialog.dismiss();
                                // The response can arrive after the fragment detaches; then
                                // getActivity() is null and the toast is skipped.
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), "发送失败", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onNext(Result result) {
                                // Dismissed here as well because success finishes the activity,
                                // possibly before onCompleted runs.
                                progressDialog.dismiss();
                                if (getActivity() == null) {
                                    return;
                                }
                                if (result != null && result.msg != null && result.msg.type == 0) {
                                    Toast.makeText(getActivity(), "发送成功", Toast.LENGTH_SHORT).show();
                                    et_content.setText("");
                                    // Sets MailFragment's static refresh flag so that screen
                                    // reloads later, then finish closes the composer.
                                    MailFragment.setIsShouldRefresh(true);
                                    getActivity().finish();
                                } else {
                                    Toast.makeText(getActivity(), "发送失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply with non-null data updates the recipient; a cancelled pick keeps
        // the previous choice.
        if (SELECT_CONTACT_CODE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                if (data != null) {
                    et_name.setText(data.getStringExtra("contact_name"));
                    receiverId = data.getIntExtra("contact_id", -1);
                }
            }
        }
    }
}
