/*
 * Base fragment that switches one inflated layout between loading, content, empty and
 * network-error states. The three flags live in fields, and updateViews maps them onto view
 * visibility. Setters may be called before the view exists or after it is destroyed, and they take
 * effect on the next onCreateView. Tapping the error view calls refresh(), which subclasses can
 * override to reload.
 */
package com.valteza.comm.test.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valteza.fzdianda.R;

/**
 * 带加载中、内容、空数据和网络异常四种状态的 Fragment；子类在 onActivityCreated 中 setContentView
 */
public abstract class ProgressFragment extends Fragment {
    private View mProgressContainer;
    private View mContentContainer;
    private ViewGroup mContent;
    private View mEmptyView;
    private View mErrorView;
    private boolean mContentShown;
    private boolean mContentEmpty;
    private boolean mNetworkError;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.comm_fragment_progress, container, false);
        mProgressContainer = root.findViewById(R.id.comm_progress_container);
        mContentContainer = root.findViewById(R.id.comm_content_container);
        mContent = (ViewGroup) root.findViewById(R.id.comm_content);
        mEmptyView = root.findViewById(R.id.comm_empty);
        mErrorView = root.findViewById(R.id.comm_network_error);
        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        updateViews();
        return root;
    }

    @Override
    public void onDestroyView() {
        // Dropping the views makes updateViews a no-op until the next onCreateView, while the
        // flags keep their values.
        mProgressContainer = null;
        mContentContainer = null;
        mContent = null;
        mEmptyView = null;
        mErrorView = null;
        super.onDestroyView();
    }

    public void setContentView(View view) {
        if (mContent == null) {
            throw new IllegalStateException("Content view can be set only after onCreateView");
        }
        mContent.removeAllViews();
        mContent.addView(view);
    }

    public void setContentShown(boolean shown) {
        mContentShown = shown;
        updateViews();
    }

    public void setContentEmpty(boolean empty) {
        mContentEmpty = empty;
        updateViews();
    }

    public void setNetworkError(boolean error) {
        mNetworkError = error;
        updateViews();
    }

    /**
     * 重新加载数据；基类只清除网络异常状态
     */
    public void refresh() {
        // Clearing the error brings back the progress view when content has not been shown yet.
        setNetworkError(false);
    }

    private void updateViews() {
        if (mContent == null) {
            return;
        }
        // A network error hides progress, empty and content. Otherwise progress shows until
        // content is shown, and then mContentEmpty picks empty or content; for example, shown and
        // empty without an error shows the container with only the empty view.
        mProgressContainer.setVisibility(!mContentShown && !mNetworkError ? View.VISIBLE : View.GONE);
        mContentContainer.setVisibility(mContentShown || mNetworkError ? View.VISIBLE : View.GONE);
        mErrorView.setVisibility(mNetworkError ? View.VISIBLE : View.GONE);
        mEmptyView.setVisibility(!mNetworkError && mContentEmpty ? View.VISIBLE : View.GONE);
        mContent.setVisibility(!mNetworkError && !mContentEmpty ? View.VISIBLE : View.GONE);
    }
}
