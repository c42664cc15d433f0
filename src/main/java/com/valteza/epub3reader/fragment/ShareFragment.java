package com.valteza.epub3reader.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.valteza.epub3reader.R;

/**
 * Shown when the host app does not share books itself: tells the user sharing is unavailable.
 */
public class ShareFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.share_unavailable)
                .setPositiveButton(R.string.close, null)
                .create();
    }
}
