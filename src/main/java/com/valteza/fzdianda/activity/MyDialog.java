/*
 * A chainable dialog fragment: the setters store text and listeners and return this, and
 * onCreateView applies them when the dialog is shown. Because the values are read only in
 * onCreateView, the setters must be called before show. Setting neutral text switches the layout
 * from the positive and negative pair to a single neutral button. Each click runs its listener, if
 * one was set, and then dismisses the dialog.
 */
package com.valteza.fzdianda.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valteza.comm.util.StringUtils;
import com.valteza.fzdianda.R;

public class MyDialog extends DialogFragment implements View.OnClickListener {
    /**
     * 标题，内容框
     */
    private TextView mTitle, mContent;

    /**
     * 底部按钮
     */
    private Button mPositive, mNegative, mNeutral;

    /**
     * 根视图
     */
    private View mContentView;

    /**
     * Plain fields read in onCreateView; an empty or null title or content hides its row.
     */
    private String mTitleString, mContentString, mPositiveString, mNegativeString, mNeutralString;

    private OnClickPositiveListener mPositiveListener;
    private OnClickNegativeListener mNegativeListener;
    private OnClickNeutralListener mNeutralListener;

    public MyDialog setTitle(String title) {
        mTitleString = title;
        return this;
    }

    public MyDialog setContent(String content) {
        mContentString = content;
        return this;
    }

    /**
     * The listener may be null; the button then only dismisses the dialog.
     */
    public MyDialog setPositive(String positive, OnClickPositiveListener onClickPositiveListener) {
        mPositiveListener = onClickPositiveListener;
        mPositiveString = positive;
        return this;
    }

    public MyDialog setNegative(String negative, OnClickNegativeListener onClickNegativeListener) {
        mNegativeString = negative;
        mNegativeListener = onClickNegativeListener;
        return this;
    }

    public MyDialog setNeutral(String neutral, OnClickNeutralListener onClickNeutralListener) {
        mNeutralString = neutral;
        mNeutralListener = onClickNeutralListener;
        return this;
    }

    /**
     * Passes through to DialogFragment.setCancelable, which controls dismissal by back press and
     * by touching outside the dialog.
     */
    public MyDialog setCancelEnable(boolean isCancelable) {
        setCancelable(isCancelable);
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature must be requested before the content view is attached; the
        // transparent window background lets the inflated layout's own background show.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mContentView = inflater.inflate(R.layout.layout_my_dialog, container, false);
        mTitle = (TextView) mContentView.findViewById(R.id.dialog_title);
        mContent = (TextView) mContentView.findViewById(R.id.dialog_content);

        mPositive = (Button) mContentView.findViewById(R.id.dialog_positive);
        mNegative = (Button) mContentView.findViewById(R.id.dialog_negative);
        mNeutral = (Button) mContentView.findViewById(R.id.dialog_neutral);

        mTitle.setText(mTitleString == null ? "" : mTitleString);

        if (!StringUtils.isEmpty(mContentString)) {
            if (mContentString.indexOf("</")>-1 || mContentString.indexOf("/>") >-1) {
                mContent.setText(Html.fromHtml(mContentString));
            } else {
                mContent.setText(mContentString);
            }
        } else {
            mContent.setText("未知");
        }

        // Unset button texts are null here, so those buttons show no label.
        mPositive.setText(mPositiveString);
        mNegative.setText(mNegativeString);
        mNeutral.setText(mNeutralString);
        mContentView.findViewById(R.id.llty_dialog_title).setVisibility(StringUtils.isEmpty(mTitleString) ? View.GONE : View.VISIBLE);
        mContentView.findViewById(R.id.llty_dialog_content).setVisibility(StringUtils.isEmpty(mContentString) ? View.GONE : View.VISIBLE);

        // Without neutral text, the pair container is shown and gets click handling. With neutral
        // text, the pair is hidden and only the neutral button is wired.
        if (StringUtils.isEmpty(mNeutralString)) {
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
        // The view id chooses which optional listener runs, and every button dismisses after its
        // listener returns.
        switch (v.getId()) {
            case R.id.dialog_positive:
                if (null != mPositiveListener) mPositiveListener.onClickPositive();
                this.dismiss();
                break;
            case R.id.dialog_negative:
                if (null != mNegativeListener) mNegativeListener.onClickNegative();
                this.dismiss();
                break;
            case R.id.dialog_neutral:
                if (null != mNeutralListener) mNeutralListener.onClickNeutral();
                this.dismiss();
                break;
            default:
                break;
        }
    }

    public interface OnClickPositiveListener {
        public void onClickPositive();
    }

    public interface OnClickNegativeListener {
        public void onClickNegative();
    }

    public interface OnClickNeutralListener {
        public void onClickNeutral();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
