/*
 * Shows the current book's bookmarks for the current user in a list and lets the user jump to one
 * or delete several. initData builds a resource-id-to-title map from the book's table of contents.
 * It then loads the bookmarks on an io thread and hands the list to MyAdapter on the main thread.
 * A tap in browse mode asks the host activity to open that bookmark and closes the dialog
 * registered under the toc string. A long press switches the list to multiple choice and shows an
 * edit panel with select-all, delete and cancel. Deleting removes rows from the Bookmark table,
 * tells the activity about each one, and reloads the list.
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
import com.valteza.epub3reader.db.Bookmark;
import com.valteza.epub3reader.db.MySQLiteManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.siegmann.epublib.domain.TOCReference;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The fragment is its own listener for long clicks, the panel buttons and the select-all checkbox.
 * The refresh callbacks are empty.
 */
public class BookmarkFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2, AdapterView.OnItemLongClickListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private LinearLayout llyt_edit;
    private PullToRefreshListView pullToRefreshListView;
    private MyAdapter mAdapter;
    private List<Bookmark> datas;
    private ListView mListView;
    private BriteDatabase db;
    private TextView tv_all_select;
    private TextView tv_delete;
    private TextView tv_cancel;
    private CheckBox checkBox;
    /**
     * Holds the bookmark count read by initData; each deleted bookmark lowers it by one, and the
     * next initData resets it.
     */
    int counts = 0;
    private View contentView;

    public BookmarkFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same BriteDatabase serves the synchronous count, the background list query and the
        // deletes.
        db = MySQLiteManager.getInstance().getBriteDatabase();

        mAdapter = new MyAdapter();

        // Runs in onCreate, before any view exists, and casts the activity to
        // MenuPanelFragment.CallBack, so the host activity must implement that interface.
        initData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_bookmark, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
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
        checkBox.setOnClickListener(this);
        checkBox.setOnCheckedChangeListener(this);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listView);
        pullToRefreshListView.setEmptyView(view.findViewById(R.id.empty));
        // With the mode DISABLED, pull gestures never start a refresh, so the empty refresh
        // callbacks are never reached from a pull.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        pullToRefreshListView.setOnRefreshListener(this);
        mListView = pullToRefreshListView.getRefreshableView();
        mListView.setOnItemLongClickListener(this);
        // Starts in browse mode: choice mode is none and the edit panel and delete button are
        // hidden.
        showDeletePanel(false);
        pullToRefreshListView.setAdapter(mAdapter);
        pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int listPosition, long itemId) {
                if (mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
                    // ListView positions include header views, so the header count is subtracted
                    // to get the adapter index. For example, with one header, list position 3 is
                    // bookmark 2.
                    int headerCounts = ((ListView) pullToRefreshListView.getRefreshableView()).getHeaderViewsCount();
                    int position = listPosition - headerCounts;
                    ((MenuPanelFragment.CallBack) getActivity()).locationBookmark(mAdapter.getItem(position).page_id(), mAdapter.getItem(position).selection());
                    ((DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(getString(R.string.toc))).dismiss();

                } else {
                    // In selection mode the tap has already toggled the row. The listener is
                    // detached while the checkbox is synced; otherwise unchecking it would make
                    // onCheckedChanged uncheck every row.
                    checkBox.setOnCheckedChangeListener(null);
                    if (mListView.getCheckedItemCount() >= mAdapter.getCount()) {
                        checkBox.setChecked(true);
                    } else {
                        checkBox.setChecked(false);
                    }
                    checkBox.setOnCheckedChangeListener(BookmarkFragment.this);
                    deleteState();
                }
            }
        });
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // A long press toggles between browse mode and selection mode, whichever row was pressed.
        if (mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
            showDeletePanel(true);
        } else {
            showDeletePanel(false);
        }
        return true;
    }

    /**
     * The delete button is shown only while at least one row is checked.
     */
    private void deleteState() {
        if (mListView.getCheckedItemCount() == 0) {
            tv_delete.setVisibility(View.GONE);
        } else {
            tv_delete.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {

    }

    /**
     * true turns on multiple choice and shows the panel. false quietly unchecks the select-all
     * box, clears the checked rows, returns to no choice mode and hides the panel and delete
     * button.
     */
    private void showDeletePanel(boolean isShowDeletePanel) {
        if (isShowDeletePanel) {
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            llyt_edit.setVisibility(View.VISIBLE);
        } else {
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(false);
            checkBox.setOnCheckedChangeListener(this);
            // Choices are cleared before leaving multiple-choice mode, so old positions do not
            // come back checked the next time selection starts.
            mListView.clearChoices();
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            llyt_edit.setVisibility(View.GONE);

            tv_delete.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The select-all label only flips the checkbox. Because the listener stays attached,
        // onCheckedChanged then checks or clears every row.
        if (viewId == R.id.tv_all_select) {
            if (checkBox.isChecked()) {
                checkBox.setChecked(false);
            } else {
                checkBox.setChecked(true);
            }

        } else if (viewId == R.id.tv_delete) {
            new MyDialog().setContent("删除所选书签？").setPositive("删除", new MyDialog.OnClickPositiveListener() {
                @Override
                public void onClickPositive() {
                    // Keys are ListView positions that include headers, so each key minus
                    // headerCounts gives the adapter index. For example, key 4 with one header
                    // deletes datas[3].
                    SparseBooleanArray sparse = mListView.getCheckedItemPositions();
                    int headerCounts = mListView.getHeaderViewsCount();
                    for (int i = sparse.size() - 1; i >= 0; i--) {
                        if (sparse.valueAt(i)) {
                            Bookmark bookmark = mAdapter.getItem(sparse.keyAt(i) - headerCounts);
                            db.delete("Bookmark", "_id = ?",
                                    String.valueOf(bookmark.id()));
                            counts--;
                            ((MenuPanelFragment.CallBack) getActivity()).deleteBookmark(bookmark);
                        }
                    }
                    // The list leaves selection mode first and then reloads from the database, so
                    // the deleted rows disappear from the adapter.
                    showDeletePanel(false);
                    initData();
                }
            }).setNegative("取消", null).show(getActivity().getSupportFragmentManager(), "");
        } else if (viewId == R.id.tv_cancel) {
            showDeletePanel(false);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int headerCounts = mListView.getHeaderViewsCount();
        int footerCounts = mListView.getFooterViewsCount();
        // Only data rows are visited, from the last one back to the first after the headers. For
        // example, one header, no footer and five bookmarks give a count of 6, so i runs from 5
        // down to 1.
        for (int i = mListView.getCount() - footerCounts - 1; i >= headerCounts; i--) {
            mListView.setItemChecked(i, isChecked);
        }
        deleteState();
    }

    /**
     * Walks the TOC depth first, parent before children. A child that shares its parent's resource
     * id overwrites the parent's title in the map.
     */
    public void add2List(TOCReference tocReference, Map titles) {
        titles.put(tocReference.getResourceId(), tocReference.getTitle());
        for (TOCReference childRef : tocReference.getChildren()) {
            add2List(childRef, titles);
        }
    }

    private Map<String, String> mTitles;

    private void initData() {
        // The map is rebuilt on every call, so titles always come from the current book's table of
        // contents.
        mTitles = new HashMap<>();
        List<TOCReference> references = ((MenuPanelFragment.CallBack) getActivity()).getEpub3Book().getBook().getTableOfContents().getTocReferences();
        for (TOCReference ref : references) {
            add2List(ref, mTitles);
        }

        // This synchronous count runs on the calling thread, separate from the asynchronous list
        // query below.
        Cursor cur = db.query("select * from Bookmark where book_id = ? AND user_id = ? ",
                ((MenuPanelFragment.CallBack) getActivity()).getEpub3Book().getBookId(), String.valueOf(((MenuPanelFragment.CallBack) getActivity()).getUserId_2()));
        counts = cur.getCount();
        cur.close();
        final String bookId = ((MenuPanelFragment.CallBack) getActivity()).getEpub3Book().getBookId();
        final String userId = String.valueOf(((MenuPanelFragment.CallBack) getActivity()).getUserId_2());
        // Emits exactly one list and then completes. The query runs on the io scheduler and the
        // result is delivered on the Android main thread.
        Observable.create(new Observable.OnSubscribe<List<Bookmark>>() {
            @Override
            public void call(Subscriber<? super List<Bookmark>> subscriber) {
                List<Bookmark> bookmarks = new ArrayList<Bookmark>();
                // Runs on the io thread. The book and user ids were read from the activity
                // beforehand, on the calling thread.
                Cursor cur = db.query("SELECT * FROM Bookmark WHERE book_id = ? AND user_id = ? order by update_date desc ",
                        bookId, userId);
                // A null cursor, or one with no rows, still emits an empty list, which makes the
                // adapter show the empty view.
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        do {
                            bookmarks.add(Bookmark.MAPPER.call(cur));
                        } while (cur.moveToNext());
                    }
                    cur.close();

                }
                subscriber.onNext(bookmarks);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<Bookmark>>() {
            @Override
            public void call(List<Bookmark> bookmarks) {
                // The whole list is replaced. Bookmarks arrive newest first because the query
                // sorts by update_date descending.
                datas = bookmarks;
                mAdapter.notifyDataSetChanged();
                // If selection mode is still active after a reload, the select-all box is synced
                // to whether every row is checked, again without firing its listener.
                if (mListView.getChoiceMode() != ListView.CHOICE_MODE_NONE) {
                    checkBox.setOnCheckedChangeListener(null);
                    if (mListView.getCheckedItemCount() >= mAdapter.getCount()) {
                        checkBox.setChecked(true);
                    } else {
                        checkBox.setChecked(false);
                    }
                    checkBox.setOnCheckedChangeListener(BookmarkFragment.this);
                    deleteState();
                }
            }
        });
    }

    /**
     * Reads the fragment's datas and mTitles directly, so it shows whatever list the last load
     * delivered.
     */
    public class MyAdapter extends BaseAdapter {

        public int getCount() {
            // Reports zero rows until the first background load delivers a list.
            return datas == null ? 0 : datas.size();
        }

        public Bookmark getItem(int position) {
            return datas.get(position);
        }

        public long getItemId(int position) {
            // The item id is the bookmark's database id, not its position in the list.
            return getItem(position).id();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            viewHolder holder = null;
            // Inflates a row once and keeps its child views in a holder tag, so recycled rows skip
            // findViewById.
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

            Bookmark dataItem = getItem(position);
            // The title is looked up in the TOC map by the bookmark's page_id. A page missing from
            // the TOC gives null.
            holder.tv_title.setText(mTitles.get(dataItem.page_id()));
            // update_date is read as epoch milliseconds for java.util.Date.
            holder.tv_time.setText(format.format(new Date(dataItem.update_date())));
            // Eight non-breaking spaces are prepended through Html.fromHtml to indent the excerpt.
            holder.tv_content.setText(
                    Html.fromHtml("<font>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + dataItem.content() + "</font>"));

            // Row checkboxes are visible only while the list is in a choice mode.
            if (mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
                holder.checkBox.setVisibility(View.GONE);
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * The date and time are separated by two spaces, as in 2020-01-31  09:05.
         */
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm");

        class viewHolder {
            TextView tv_title;
            TextView tv_time;
            TextView tv_content;
            CheckBox checkBox;
        }
    }


}
