/*
 * Last step of the password reset: its login button hands off to the parent reset fragment, which
 * logs in with the account and password it holds.
 */
package com.valteza.fzdianda.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valteza.fzdianda.R;

//密码重置成功页面
public class RetrievePasswordStep5Fragment extends Fragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.password_step5, container, false);
        // This is the only clickable view, so onClick needs no id check.
        view.findViewById(R.id.btn_login).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The parent holds the account and the new password handed over by step 4.
        Fragment fragment = getParentFragment();
        // Under any other parent, the button does nothing.
        if (fragment instanceof RetrievePasswordFragment) {
            ((RetrievePasswordFragment) fragment).login();
        }
    }
}
