/*
 * A fragment for recovering a password. onCreate obtains the API client, the database and a
 * progress dialog that cannot be cancelled. onViewCreated binds the username, new-password and
 * security-code fields, fills in the username from the USERNAME argument when one is present, and
 * routes the send and register buttons to onClick, whose switch has only a default branch.
 */
package com.valteza.fzdianda.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;
import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.db.MySQLiteManager;

/**
 * 找回密码
 */
public class ForgotPasswordFragment extends Fragment implements View.OnClickListener{
	
	/**用户名*/
	public  static final String USERNAME = "username";
	/**密码*/
	public  static final String PASSWORD = "password";
	
	ClientApi service;
	BriteDatabase db;
	ProgressDialog progressDialog;
	EditText et_username,et_password,et_securityCode;
	/**
	 * Set to true once onViewCreated has bound the fields.
	 */
	private boolean createView = false;
	Gson gson = new Gson();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		service = ClientApiProvider.getInstance().getClientApi();
		db = MySQLiteManager.getInstance().getBriteDatabase();
		// show() is overridden so the user cannot cancel the dialog while it is showing.
		progressDialog = new ProgressDialog(getActivity()){
			@Override
			public void show() {
				setCancelable(false);
				super.show();
			}
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forgotpassword, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// getView() returns the same view passed in here, because the fragment stores it when
		// onCreateView returns.
		et_username = (EditText) getView().findViewById(R.id.et_username);
		et_password = (EditText) getView().findViewById(R.id.et_newPassword);
		et_securityCode = (EditText) view.findViewById(R.id.et_securityCode);
		view.findViewById(R.id.btn_send).setOnClickListener(this);
		view.findViewById(R.id.btn_register).setOnClickListener(this);
		// If the argument bundle is missing, or USERNAME is missing or empty, the field keeps its
		// layout default.
		String username = getArguments() == null ? "" : getArguments().getString(USERNAME);
		if (username != null && !"".equals(username)) {
			et_username.setText(username);
		}
		createView = true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}
}
