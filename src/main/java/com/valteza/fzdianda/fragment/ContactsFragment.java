/*
 * Loads the user's contacts from ClientApi.getUserList page by page and lets the user pick one,
 * which is returned to the host activity as its result. Refresh requests with no keyword, search
 * sends the text field's contents, and state records which of them the pull gestures repeat. A
 * successful response replaces result on page 1 or is appended on later pages, and page then moves
 * forward. layoutView then updates the list, the pull mode and the result count. createView guards
 * the view updates, so responses that arrive while no view exists only change result.
 */
package com.valteza.fzdianda.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.comm.util.BitmapUtils;
import com.valteza.comm.util.StringUtils;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.user.ContactsListResult;
import com.valteza.fzdianda.utils.HelperUtils;
import com.valteza.fzdianda.utils.ValtezaConfig;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 联系人列表
 */
public class ContactsFragment extends ProgressFragment implements
        AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2,
        View.OnClickListener {
    private ClientApi service;
    private MyAdapter mAdapter;
    private View mContentView;
    /**
     * Data gathered across pages. Null means nothing has loaded yet, which hasData treats as
     * empty.
     */
    private ContactsListResult result;
    /**
     * Next page to request, starting at 1. It moves forward only after a successful response and
     * is reset to 1 by a new search or a pull down.
     */
    private int page = 1;
    /**
     * Keys of the extras put on the activity's intent when a contact is chosen.
     */
    public static final String CONTACT_NAME = "contact_name";
    public static final String CONTACT_ID = "contact_id";
    private PullToRefreshListView pullToRefreshListView;
    private AutoCompleteTextView et_content;
    /**
     * True from onActivityCreated until onDestroyView. Outside that span layoutView leaves the
     * views alone.
     */
    private boolean createView = false;


    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Missing photos and failed loads show the face drawable. Loaded photos are made round, padded
     * by 2 pixels on each side and combined with the face_border drawable.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.face)
            .showImageOnFail(R.drawable.face)
            .displayer(new BitmapDisplayer() {
                @Override
                public void display(Bitmap arg0, ImageAware arg1, LoadedFrom arg2) {
                    View view = arg1.getWrappedView();
                    if (view != null) {
                        arg1.setImageBitmap(BitmapUtils.createBitmap(BitmapUtils.addPadding(BitmapUtils.toRoundBitmap(arg0), new int[]{2, 2, 2, 2}),
                                BitmapFactory.decodeResource(view.getResources(), R.drawable.face_border)));
                    }
                }
            })
            .build();


    private final int DEFAULT_PAGE_SIZE = 10;
    final int STATE_REFRESH = 1;

    /**
     * Holds STATE_REFRESH or STATE_SEARCH. It decides what the pull gestures run again and whether
     * the result count is shown.
     */
    int state;
    final int STATE_SEARCH = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new MyAdapter();
        service = ClientApiProvider.getInstance().getClientApi();
        // The first request starts here, before any view exists. createView is still false, so its
        // response only fills result, and the list reads it through the adapter once it is set up.
        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_contacts, container, false);

        pullToRefreshListView = (PullToRefreshListView) mContentView.findViewById(R.id.listView);
        pullToRefreshListView.getRefreshableView().setFooterDividersEnabled(true);
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshListView.setOnItemClickListener(this);
        pullToRefreshListView.setOnRefreshListener(this);
        pullToRefreshListView.setAdapter(mAdapter);
        et_content = (AutoCompleteTextView) mContentView.findViewById(R.id.et_search_content);
        mContentView.findViewById(R.id.iv_search_button).setOnClickListener(this);

        // The layout built above is not what this returns. It goes to setContentView in
        // onActivityCreated.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(mContentView);
        createView = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_search_button:
                page = 1;
                search();
                break;
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        state = STATE_REFRESH;
        // If nothing has loaded yet, the content area is marked empty and hidden while the request
        // runs.
        if (createView && !hasData()) {
            setContentEmpty(true);
            setContentShown(false);
        }
        service.getUserList(HelperUtils.getUserId(), page, DEFAULT_PAGE_SIZE, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ContactsListResult>() {

                    @Override
                    public void onCompleted() {
                        // Completion and error both lead to layoutView, which ends the pull
                        // indicator with onRefreshComplete.
                        layoutView();
                    }

                    @Override
                    public void onError(Throwable e) {
                        layoutView();
                    }

                    @Override
                    public void onNext(ContactsListResult contactsListResult) {
                        // Only a response whose msg.type is 0 is used. Any other response leaves
                        // result and page as they were.
                        if (contactsListResult != null && contactsListResult.msg != null
                                && contactsListResult.msg.type == 0) {//success
                            if (result != null && result.pager != null && result.pager.resultList != null) {
                                if (contactsListResult != null && contactsListResult.pager != null) {
                                    // Example: page 1 replaces result and page becomes 2. A pull
                                    // up then asks for page 2, its entries are appended, and page
                                    // becomes 3.
                                    if (1 == page) {
                                        result = contactsListResult;
                                    } else {//加载更多
                                        result.pager.resultList.addAll(contactsListResult.pager.resultList);
                                        result.pager.currentPage = contactsListResult.pager.currentPage;
                                        result.pager.pageCount = contactsListResult.pager.pageCount;
                                    }
                                }
                            } else {
                                // With no usable result yet, the response is taken whole, whatever
                                // page it is for.
                                result = contactsListResult;
                            }

                            page++;
                        }
                    }
                });
    }

    /**
     * Pages and merges like refresh, but sends the field's untrimmed text as the keyword. The
     * caller sets page first: 1 for a new search, or the advanced value for the next page.
     */
    private void search() {
        state = STATE_SEARCH;
        if (createView && !hasData()) {
            setContentEmpty(true);
            setContentShown(false);
        }
        String key = et_content.getText().toString();
        // An empty key sends no request, but layoutView is still called for this attempt.
        if (StringUtils.isEmpty(key)) {
            Toast.makeText(getActivity(), "输入内容不能为空", Toast.LENGTH_SHORT).show();
            layoutView();
        } else {
            service.getUserList(HelperUtils.getUserId(), page, DEFAULT_PAGE_SIZE, key)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ContactsListResult>() {

                        @Override
                        public void onCompleted() {
                            layoutView();
                        }

                        @Override
                        public void onError(Throwable e) {
                            layoutView();
                        }

                        @Override
                        public void onNext(ContactsListResult contactsListResult) {
                            if (contactsListResult != null && contactsListResult.msg != null
                                    && contactsListResult.msg.type == 0) {//success
                                if (result != null && result.pager != null && result.pager.resultList != null) {
                                    if (contactsListResult != null && contactsListResult.pager != null) {
                                        if (1 == page) {
                                            result = contactsListResult;
                                        } else {//加载更多
                                            result.pager.resultList.addAll(contactsListResult.pager.resultList);
                                            result.pager.currentPage = contactsListResult.pager.currentPage;
                                            result.pager.pageCount = contactsListResult.pager.pageCount;
                                        }
                                    }
                                } else {
                                    result = contactsListResult;
                                }

                                page++;
                            }
                        }
                    });

        }
    }

    private void layoutView() {
        if (createView) {
            int size = -1;
            pullToRefreshListView.onRefreshComplete();
            if (hasData()) {
                // Example: pageCount 3 and currentPage 2 make hasMore true, so pull up is enabled.
                // On the last page only pull down remains.
                if (hasMore()) {
                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                } else {
                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
                mAdapter.notifyDataSetChanged();
                // This counts all entries loaded so far, so after two full pages of 10 it reads
                // 20.
                size = mAdapter.getCount();
                setContentEmpty(false);
                setContentShown(true);

            } else {
                // With no result at all, the empty and network-error states are set, and size
                // stays -1, which hides the count line.
                setContentEmpty(true);
                setNetworkError(true);
            }
            setSearchResultSize(size);

        }
    }

    private void setSearchResultSize(int size) {
        if (mContentView != null) {
            // In refresh mode the count line is hidden regardless of size; it shows only for
            // searches.
            if (STATE_REFRESH == state) {
                size = -1;
            }
            TextView tv = (TextView) mContentView.findViewById(R.id.tv_search_result);
            if (size < 0) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.VISIBLE);
                tv.setText("共" + size + "条搜索结果...");
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared before the views are destroyed so that later responses stop touching them.
        createView = false;
        super.onDestroyView();
    }

    private boolean hasData() {
        return result != null;
    }

    private boolean hasMore() {
        return result != null && result.pager != null &&
                (result.pager.pageCount > result.pager.currentPage);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        int headerCounts = pullToRefreshListView.getRefreshableView().getHeaderViewsCount();
        // Subtracts the list's header views, clamped at 0, to get the adapter index. With one
        // header, position 1 is the first contact.
        int i1 = i - headerCounts < 0 ? 0 : i - headerCounts;
        Intent intent = getActivity().getIntent();
        ContactsListResult.Data item = mAdapter.getItem(i1);
        if (intent != null && item != null) {
            intent.putExtra(CONTACT_NAME, item.name);
            intent.putExtra(CONTACT_ID, item.id);
            // The activity's own intent carries the choice back as the activity's result, and the
            // activity then closes.
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Pull down starts again from page 1 in whichever mode is active.
        page = 1;
        if (STATE_REFRESH == state) {
            refresh();
        } else {
            search();
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Pull up keeps page as the last success left it, so it fetches the next page in the
        // current mode.
        if (STATE_REFRESH == state) {
            refresh();
        } else {
            search();
        }
    }

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return result != null && result.pager != null && result.pager.resultList != null
                    ? result.pager.resultList.size()
                    : 0;
        }

        @Override
        public ContactsListResult.Data getItem(int i) {
            return result.pager.resultList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return getItem(i).id;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.contacts_list_item, null);
                holder = new ViewHolder();
                holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
                holder.tv_content = (TextView) view.findViewById(R.id.tv_content);
                holder.iv_face = (ImageView) view.findViewById(R.id.iv_face);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            ContactsListResult.Data item = getItem(position);

            // Without a photo URL an empty string is passed, which shows the face placeholder.
            // Otherwise the URL is the configured host followed by fileUrl.
            imageLoader.displayImage(item.photo == null || item.photo.fileUrl == null
                            ? ""
                            : ValtezaConfig.getInstance().getHost() + item.photo.fileUrl,
                    holder.iv_face,
                    options);

            holder.tv_name.setText(item.name);
            holder.tv_content.setText(item.acct);

            return view;
        }

        class ViewHolder {
            ImageView iv_face;
            TextView tv_name;
            TextView tv_content;
        }
    }
}
