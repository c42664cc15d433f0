/*
 * Shows a dialog fragment with an optional title, optional message and either a positive/negative
 * pair or a single neutral button. Callers chain the setters to store text and listeners, then
 * show the dialog; onCreateView reads those fields once to fill and lay out the view. Empty title
 * or content hides its row, and a non-empty neutral text switches the button area to the neutral
 * button alone. Every button click runs its listener, if one was given, and then dismisses.
 */
package com.valteza.epub3reader.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valteza.epub3reader.R;

import nl.siegmann.epublib.util.StringUtil;

/**
 * 自定义Dialog
 *
 *      可设置 :  title             可选，为空时隐藏
 *                    content            可选，为空时隐藏
 *                    positive / negative  按钮
 *                    neutral           设置后只显示该按钮
 */
public class MyDialog extends DialogFragment implements View.OnClickListener{
    private String mTitleString;
    private String mContentString;
    private String mPositiveString;
    private String mNegativeString;
    private String mNeutralString;

    private View mContentView;
    private TextView mTitle;
    private TextView mContent;
    private Button   mPositive;
    private Button   mNegative;
    private Button   mNeutral;

    private OnClickPositiveListener mPositiveListener;
    private OnClickNegativeListener mNegativeListener;
    private OnClickNeutralListener  mNeutralListener;

    public MyDialog() {
    }

    /**
     * Setters only store values; they must be called before the view is built, since later calls
     * do not update a dialog already on screen.
     */
    public MyDialog setTitle(String title) {
        mTitleString = title;
        return this;
    }

    public MyDialog setContent(String content) {
        mContentString = content;
        return this;
    }

    public MyDialog setPositive(String positive, OnClickPositiveListener listener) {
        mPositiveListener = listener;
        mPositiveString = positive;
        return this;
    }

    public MyDialog setNegative(String negative, OnClickNegativeListener listener) {
        mNegativeString = negative;
        mNegativeListener = listener;
        return this;
    }

    public MyDialog setNeutral(String neutral, OnClickNeutralListener listener) {
        mNeutralString = neutral;
        mNeutralListener = listener;
        return this;
    }

    /**
     * Delegates to DialogFragment.setCancelable, which controls back-key and outside-touch
     * dismissal.
     */
    public MyDialog setCancelEnable(boolean isCancelable) {
        this.setCancelable(isCancelable);
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be dropped before the content view is attached, and the
        // transparent background lets the layout's own shape show instead of the default window
        // frame.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        mContentView = inflater.inflate(R.layout.layout_my_dialog,container,false);
        mTitle = ((TextView)mContentView.findViewById(R.id.dialog_title));
        mContent = ((TextView) mContentView.findViewById(R.id.dialog_content));
        mPositive = ((Button)mContentView.findViewById(R.id.dialog_positive));
        mNegative = ((Button) mContentView.findViewById(R.id.dialog_negative));
        mNeutral = ((Button)mContentView.findViewById(R.id.dialog_neutral));

        mTitle.setText(mTitleString);
        mContent.setText(mContentString);
        mPositive.setText(mPositiveString);
        mNegative.setText(mNegativeString);
        mNeutral.setText(mNeutralString);

        // StringUtil.isEmpty treats null as empty, so a title or content that was never set hides
        // its whole row.
        mContentView.findViewById(R.id.llty_dialog_title).setVisibility(StringUtil.isEmpty(mTitleString)?View.GONE:View.VISIBLE);
        mContentView.findViewById(R.id.llty_dialog_content).setVisibility(StringUtil.isEmpty(mContentString)?View.GONE:View.VISIBLE);

        // With no neutral text the pair row is shown and wired; otherwise only the neutral button
        // gets a listener, so the hidden positive and negative buttons stay inert.
        if(StringUtil.isEmpty(mNeutralString)) {
            mNeutral.setVisibility(View.GONE);
            mContentView.findViewById(R.id.dialog_button).setVisibility(View.VISIBLE);
            mPositive.setOnClickListener(this);
            mNegative.setOnClickListener(this);
        } else {
            mNeutral.setVisibility(View.VISIBLE);
            mContentView.findViewById(R.id.dialog_button).setVisibility(View.GONE);
            mNeutral.setOnClickListener(this);
        }

        return mContentView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The listener runs before dismiss, so it still sees the dialog attached; a null listener
        // just closes the dialog.
        if(id == R.id.dialog_positive) {
            if(mPositiveListener != null)mPositiveListener.onClickPositive();
            dismiss();
        } else if(id == R.id.dialog_negative) {
            if(mNegativeListener != null)mNegativeListener.onClickNegative();
            dismiss();
        } else if(id == R.id.dialog_neutral) {
            if(mNeutralListener != null)mNeutralListener.onClickNeutral();
            dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    public interface OnClickPositiveListener{
        void onClickPositive();
    }

    public interface OnClickNegativeListener{
        void onClickNegative();
    }

    public interface OnClickNeutralListener{
        void onClickNeutral();
    }
}
