/*
 * Shows the current book's highlights for the current user as a paged list and lets the user jump
 * to one or delete several at once. Setup reads a total row count and builds a map from
 * table-of-contents resource id to chapter title. Pages of ten rows are then loaded on an IO
 * thread and appended on the main thread. The host activity must implement
 * MenuPanelFragment.CallBack, because every cast to that type would otherwise throw
 * ClassCastException. A long press switches the list into multi-select mode, where a bottom panel
 * offers select-all, delete and cancel.
 */
package com.valteza.epub3reader.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.epub3reader.R;
import com.valteza.epub3reader.activity.MyDialog;
import com.valteza.epub3reader.db.Highlight;
import com.valteza.epub3reader.db.MySQLiteManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.siegmann.epublib.domain.TOCReference;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as its own listener for pull-to-refresh, long press, panel button clicks and the select-all
 * checkbox.
 */
public class HighlightFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2, AdapterView.OnItemLongClickListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener{
    private BriteDatabase db;
    private View contentView;
    private PullToRefreshListView pullToRefreshListView;
    private ListView mListView;
    private List<Highlight> mDatas;
    /**
     * Maps a resource id to its table-of-contents title and is filled once in initData; rows whose
     * page_id has no entry show a null title.
     */
    private Map<String, String> mTitles;
    /**
     * Total number of highlight rows for this book and user. It is read once in initData, lowered
     * by one for each deleted row, and compared with mDatas.size() to decide whether another page
     * exists.
     */
    private int counts = 0;
    /**
     * One-based number of the next page to load. It is reset to 1 to reload from the top and
     * raised only after a load completes.
     */
    private int page = 1;
    private MyAdapter mAdapter;//荧光标记的适配器

    private final int DEFAULT_PAGE_SIZE = 10;//每页的条目数量
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = MySQLiteManager.getInstance().getBriteDatabase();
        mAdapter = new MyAdapter();
        // Must run after db and mAdapter are set, because the first load uses both.
        initData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the bookmark screen's layout, so the panel, checkbox and list ids below come from
        // it.
        contentView = inflater.inflate(R.layout.fragment_bookmark, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        llyt_edit = (LinearLayout) view.findViewById(R.id.llyt_edit);
        tv_all_select = (TextView) view.findViewById(R.id.tv_all_select);
        tv_delete = (TextView) view.findViewById(R.id.tv_delete);
        tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        tv_all_select.setOnClickListener(this);
        tv_delete.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
        checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        checkBox.setClickable(true);
        checkBox.setOnCheckedChangeListener(this);

        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listView);
        pullToRefreshListView.setEmptyView(view.findViewById(R.id.empty));
        // Only pull-down is allowed at first; layoutView turns on pull-up once more pages exist.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshListView.setOnRefreshListener(this);
        //获得下拉刷新下的listview
        mListView = pullToRefreshListView.getRefreshableView();
        mListView.setOnItemLongClickListener(this);
        //绑定adapter
        showDeletePanel(false);
        pullToRefreshListView.setAdapter(mAdapter);
        pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions passed here include header views, so the header count is subtracted
                // first. For example, with one header a tap at position 3 maps to adapter item 2.
                if (mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
                    int headerCounts = mListView.getHeaderViewsCount();//获得HeaderView的个数
                    position = position - headerCounts;
                    ((MenuPanelFragment.CallBack) getActivity()).locationHighlight(mAdapter.getItem(position).page_id(),
                            mAdapter.getItem(position).highlightId());
                    ((DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(getString(R.string.toc))).dismiss();
                } else {
                    // Detaches the listener so setChecked does not reach onCheckedChanged, which
                    // would check or uncheck every row.
                    checkBox.setOnCheckedChangeListener(null);
                    // Select-all is shown as checked only when the checked count reaches the
                    // number of loaded items.
                    if (mListView.getCheckedItemCount() >= mAdapter.getCount()) {
                        checkBox.setChecked(true);
                    } else {
                        checkBox.setChecked(false);
                    }
                    checkBox.setOnCheckedChangeListener(HighlightFragment.this);
                    deleteState();
                }
            }
        });
    }

    private LinearLayout llyt_edit;
    private TextView tv_all_select;
    private TextView tv_delete;
    private TextView tv_cancel;
    private CheckBox checkBox;

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press toggles between normal and multi-select mode and consumes the event, so no
        // item click follows.
        if (mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
            showDeletePanel(true);
        } else {
            showDeletePanel(false);
        }
        return true;
    }

    private void deleteState() {
        // The delete button is shown only while at least one row is checked.
        if (mListView.getCheckedItemCount() == 0) {
            tv_delete.setVisibility(View.GONE);
        } else {
            tv_delete.setVisibility(View.VISIBLE);
        }
    }

    private void showDeletePanel(boolean show) {
        if (show) {
            //show
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            llyt_edit.setVisibility(View.VISIBLE);
        } else {
            //hide
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(false);
            checkBox.setOnCheckedChangeListener(HighlightFragment.this);
            // Checks are cleared before the list leaves multi-select mode, so that none remain
            // when the mode is entered again.
            mListView.clearChoices();
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            llyt_edit.setVisibility(View.GONE);
            tv_delete.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.tv_delete) {
            new MyDialog().setContent("删除所选荧光标记？")
                    .setPositive("删除", new MyDialog.OnClickPositiveListener() {
                        @Override
                        public void onClickPositive() {
                            // Keys are list positions that include headers, and a false value
                            // marks a row that was checked and then unchecked. Each checked row is
                            // deleted by its _id, counts is lowered, and the activity is told
                            // about the removal.
                            SparseBooleanArray sparse = mListView.getCheckedItemPositions();
                            int headerCounts = mListView.getHeaderViewsCount();//获得HeaderView的个数
                            for (int i = sparse.size() - 1; i >= 0; i--) {
                                if (sparse.valueAt(i)) {
                                    Highlight h = mAdapter.getItem(sparse.keyAt(i) - headerCounts);
                                    db.delete("Highlight", "_id = ? ", String.valueOf(h.id()));
                                    counts--;
                                    ((MenuPanelFragment.CallBack) getActivity()).deleteHighlight(h);
                                }
                            }
                            // Leaves selection mode and reloads from the first page so the list
                            // matches the table again.
                            showDeletePanel(false);
                            page = 1;
                            refreshDataAndIsMoreData();
                        }
                    }).setNegative("取消", null).show(getActivity().getSupportFragmentManager(), "");
        } else if (viewId == R.id.tv_cancel) {
            // Cancel only leaves selection mode and deletes nothing.
            showDeletePanel(false);
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int headerCounts = mListView.getHeaderViewsCount();//获得HeaderView的个数
        int footerCounts = mListView.getFooterViewsCount();
        // Visits only data rows, skipping headers and footers. For example, one header, ten items
        // and one footer give getCount 12, so i runs from 10 down to 1.
        for (int i = mListView.getCount() - footerCounts - 1; i >= headerCounts; i--) {
            mListView.setItemChecked(i, isChecked);
        }
        deleteState();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Pull-down reloads from the first page, while pull-up below loads the page held in page.
        page = 1;
        refreshDataAndIsMoreData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        refreshDataAndIsMoreData();
    }

    public class MyAdapter extends BaseAdapter {
        /**
         * Formats update_date, read as epoch milliseconds, into text such as "2020-01-31  14:05".
         */
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm");

        @Override
        public int getCount() {
            // Reports an empty list until initData has created mDatas.
            return mDatas == null ? 0 : mDatas.size();
        }

        @Override
        public Highlight getItem(int position) {
            // Expects an index without headers, which callers get by subtracting
            // getHeaderViewsCount.
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).id();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            viewHolder holder;
            if (convertView == null) {
                holder = new viewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.bookmark_list_item, null);
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_bookmark_title);
                holder.tv_time = (TextView) convertView.findViewById(R.id.tv_bookmark_time);
                holder.tv_content = (TextView) convertView.findViewById(R.id.tv_bookmark_content);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
                convertView.setTag(holder);
            } else {
                holder = (viewHolder) convertView.getTag();
            }
            Highlight dataItem = getItem(position);
            holder.tv_title.setText(mTitles.get(dataItem.page_id()));
            holder.tv_time.setText(format.format(new Date(dataItem.update_date())));
            // Eight non-breaking spaces indent the highlighted text, since ordinary spaces would
            // collapse in HTML.
            holder.tv_content.setText(Html.fromHtml("<font>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + dataItem.name() + "</font>"));
            // Row checkboxes are visible only while the list is in multi-select mode.
            if (mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
                holder.checkBox.setVisibility(View.GONE);
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /*ViewHolder*/
        class viewHolder {
            TextView tv_title;
            TextView tv_time;
            TextView tv_content;
            CheckBox checkBox;
        }
    }

    /**
     * 递归遍历{@link TOCReference}，以资源id为键、标题为值存入到Map中
     *
     * @param tocReference
     */
    public void add2List(TOCReference tocReference, Map map) {
        // Walks depth first and stores a parent before its children; if a resource id repeats, the
        // entry written last wins.
        map.put(tocReference.getResourceId(), tocReference.getTitle());
        for (TOCReference c : tocReference.getChildren()) {
            add2List(c, map);
        }
    }

    /**
     * 获得所有的荧光标记数据
     */
    private void initData() {
        mDatas = new ArrayList<>();
        mTitles = new HashMap<>();
        // The table of contents is flattened so that each highlight's page_id can be looked up as
        // a chapter title.
        List<TOCReference> references = ((MenuPanelFragment.CallBack) getActivity()).getEpub3Book().getBook().
                getTableOfContents().getTocReferences();
        for (TOCReference ref : references) {
            add2List(ref, mTitles);
        }
        // This query is used only for its row count, and the cursor is closed at once.
        Cursor cur = db.query("select * from Highlight where book_id = ? AND user_id = ? ",
                ((MenuPanelFragment.CallBack) getActivity()).getEpub3Book().getBookId(),
                String.valueOf(((MenuPanelFragment.CallBack) getActivity()).getUserId_2()));
        counts = cur == null ? 0 : cur.getCount();
        if (cur != null) {
            cur.close();
        }
        page = 1;
        refreshDataAndIsMoreData();
    }

    /**
     * 分页加载荧光标记数据
     */
    private void refreshDataAndIsMoreData() {
        // On the first page, old rows are cleared right away so the list does not show stale items
        // while the query runs.
        if (1 == page) {
            mDatas.clear();
            mAdapter.notifyDataSetChanged();
        }
        // The ids are read on the main thread, because getActivity is not touched from the IO
        // thread.
        final String bookId = ((MenuPanelFragment.CallBack) getActivity()).getEpub3Book().getBookId();
        final String userId = String.valueOf(((MenuPanelFragment.CallBack) getActivity()).getUserId_2());
        // Emits the same cursor once per row on the IO thread. Highlight.MAPPER turns each row
        // into a Highlight synchronously before the cursor moves on, and results are delivered on
        // the main thread.
        Observable.create(new Observable.OnSubscribe<Cursor>() {
            @Override
            public void call(Subscriber<? super Cursor> subscriber) {
                int count = 0;
                Cursor cur = db.query("select * from Highlight where book_id = ? AND user_id = ? order by update_date desc ",
                        bookId, userId);
                if (cur != null) {
                    // Skips to the first row of the page. For example, page 3 starts at row 20; if
                    // there are fewer rows, moveToPosition fails and nothing is emitted.
                    if (cur.moveToFirst() && cur.moveToPosition((page - 1) * DEFAULT_PAGE_SIZE)) {
                        do {
                            subscriber.onNext(cur);
                        } while (++count < DEFAULT_PAGE_SIZE && cur.moveToNext());
                    }
                    cur.close();
                }
                subscriber.onCompleted();
            }
        }).map(Highlight.MAPPER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Highlight>() {
                    // Rows are collected here and merged into mDatas only on completion, so the
                    // adapter sees each page as a single change.
                    List<Highlight> datas = new ArrayList<>();

                    @Override
                    public void onCompleted() {
                        // The first page is cleared again here so that mDatas holds only this
                        // result, even if rows were added after the earlier clear.
                        if (page == 1) {
                            mDatas.clear();
                        }
                        mDatas.addAll(datas);
                        // For example, with counts of 25, the size reaches 25 after page 3, so
                        // pull-up is turned off.
                        if (mDatas.size() >= counts) {
                            //如果没有更多的数据//下拉刷新
                            layoutView(false);
                        } else {
                            layoutView(true);
                        }
                        // Raised only on success; on error page stays the same, so the next
                        // pull-up asks for the same page again.
                        page++;
                    }

                    @Override
                    public void onError(Throwable e) {
                        layoutView(false);
                    }

                    @Override
                    public void onNext(Highlight highlight) {
                        datas.add(highlight);
                    }
                });
    }

    private void layoutView(boolean isHasMoreData) {
        // Ends the refresh spinner and redraws the rows before the pull mode is changed.
        pullToRefreshListView.onRefreshComplete();
        mAdapter.notifyDataSetChanged();
        if (isHasMoreData) {//如果有更多的数据
            pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        } else {
            pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
        // After new rows arrive in selection mode, select-all and the delete button are synced to
        // the checks without firing the select-all listener.
        if (mListView.getChoiceMode() != ListView.CHOICE_MODE_NONE) {
            checkBox.setOnCheckedChangeListener(null);
            if (mListView.getCheckedItemCount() >= mAdapter.getCount()) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            checkBox.setOnCheckedChangeListener(HighlightFragment.this);
            deleteState();
        }
    }
}
