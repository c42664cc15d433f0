/*
 * Lists the current user's annotations on an open book in a pull-to-refresh list, loaded ten at a
 * time from SQLite on an IO thread and delivered on the main thread into the shared mDatas list. A
 * tap in normal mode asks the host activity, which must implement MenuPanelFragment.CallBack, to
 * jump to the annotation and dismisses the dialog tagged with the toc string. A long press
 * switches the list into multi-select mode with a select-all box and a delete button. Deleting
 * removes the Attachment and Comment rows, tells the activity, and reloads from page one. One of
 * two inner adapters is chosen by platform type: the phone one has two row layouts, and the pad
 * one has four, with inline audio playback and image viewing.
 */
package com.valteza.epub3reader.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.test.activity.i.AudioPlay;
import com.valteza.epub3reader.Platform;
import com.valteza.epub3reader.R;
import com.valteza.epub3reader.activity.MyDialog;
import com.valteza.epub3reader.db.Attachment;
import com.valteza.epub3reader.db.Comment;
import com.valteza.epub3reader.db.MySQLiteManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.util.StringUtil;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Serves as its own listener: pull down or up loads pages, a long press toggles selection mode,
 * button clicks handle delete and cancel, and the select-all box's check changes tick every row.
 */
public class CommentListFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2,
        AdapterView.OnItemLongClickListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Shared BriteDatabase, queried synchronously through raw cursors here and in the background
     * loader.
     */
    private BriteDatabase db;
    private ListView mListView;
    private PullToRefreshListView pullToRefreshListView;
    private BaseAdapter mAdapter;
    /**
     * Maps a TOC resource id to its title, so each row can be labelled by its comment's page_id; a
     * missing or empty title shows the "unknown" string.
     */
    private Map<String, String> mTitles;
    /**
     * Maps an audio row's AnimationDrawable toString key to its attachment file path, so a tap on
     * the play button can find the file to play.
     */
    private Map<String, String> mPaths;
    /**
     * Maps a comment id to its Attachment; it is synchronized because doOnNext writes it on an IO
     * thread while getView reads it on the main thread.
     */
    private Map<Long, Attachment> mAttachments;
    private View contentView;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Total number of this user's comments on this book; compared with mDatas.size() to decide
     * whether pull-up loading stays enabled, and decremented once per deleted row.
     */
    private int counts = 0;


    /**
     * Disables both memory and disk caching, so every bind decodes the attachment file again; the
     * custom displayer sets the bitmap with no fade or other effect.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.img_load_fail) // 设置图片Uri为空或是错误的时候显示的图片
            .showImageOnFail(R.drawable.img_load_fail) // 设置图片加载或解码过程中发生错误显示的图片
            .cacheInMemory(false)
            .cacheOnDisk(false) // 设置下载的图片是否缓存在SD卡中
            .considerExifParams(true)
            .displayer(new BitmapDisplayer() {
                @Override
                public void display(Bitmap arg0, ImageAware arg1, LoadedFrom arg2) {
                    arg1.setImageBitmap(arg0);
                }
            }).build();// 构建完成

    /**
     * Backing list for both adapters; a page-one load replaces it and later pages append to it.
     */
    private List<Comment> mDatas;
    private CheckBox checkBox;
    private TextView tv_delete;
    private LinearLayout llyt_edit;
    private TextView tv_all_select;
    private TextView tv_cancel;
    private AudioPlay audioPlay;
    /**
     * Holds only the most recent load's subscription; onDestroy unsubscribes it so no result is
     * delivered into a destroyed fragment.
     */
    private Subscription mSubscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks up a custom system service by name; onPause and start check the result for null
        // before using it.
        audioPlay = (AudioPlay) getActivity().getSystemService("audioplay_service");
        db = MySQLiteManager.getInstance().getBriteDatabase();
        mTitles = new HashMap<>();
        mPaths = new HashMap<>();
        // The map is wrapped because it is filled from the background thread during loading.
        mAttachments = Collections.synchronizedMap(new HashMap<Long, Attachment>());
        mDatas = new ArrayList<>();
        // Pad devices get the four-type adapter with audio and image handling; every other
        // platform gets the simpler two-type phone adapter.
        int platformType = Platform.getPlatformType(getActivity());
        if (platformType == Platform.PLATFORM_PAD) {
            mAdapter = new MyPadAdapter();
        } else {
            mAdapter = new MyPhoneAdapter();
        }
        // Starts loading page one during onCreate, before the list view exists; results arrive
        // later on the main thread through layoutView.
        initData();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        // Starts with pull-from-start only; layoutView switches to BOTH once it knows more rows
        // remain beyond the loaded pages.
        pullToRefreshListView.setEmptyView(view.findViewById(R.id.empty));
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshListView.setOnRefreshListener(this);
        // The inner ListView carries the choice mode, the checked positions and the header and
        // footer counts used throughout.
        mListView = pullToRefreshListView.getRefreshableView();
        mListView.setOnItemLongClickListener(this);
        // Enters normal, non-selection mode and hides the edit bar.
        showDeletePanel(false);
        pullToRefreshListView.setAdapter(mAdapter);
        pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // In normal mode a tap navigates; in selection mode the ListView has already
                // toggled the row, so only the select-all box and delete button need syncing.
                if (mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
                    // Click positions include the refresh header views, so subtracting the header
                    // count gives the adapter index; with one header, position 3 is mDatas index
                    // 2.
                    int headerCounts = mListView.getHeaderViewsCount();
                    ((MenuPanelFragment.CallBack) getActivity()).locationAttachment(((Comment) mAdapter.getItem(position - headerCounts)).page_id(), ((Comment) mAdapter.getItem(position - headerCounts)).commentId());
                    ((DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(getString(R.string.toc))).dismiss();
                } else {
                    // The listener is detached while the box is set, because onCheckedChanged
                    // would otherwise check or uncheck every row.
                    checkBox.setOnCheckedChangeListener(null);
                    // The select-all box is ticked only when the checked count reaches the
                    // adapter's row count.
                    if (mListView.getCheckedItemCount() >= mAdapter.getCount()) {
                        checkBox.setChecked(true);
                    } else {
                        checkBox.setChecked(false);
                    }
                    checkBox.setOnCheckedChangeListener(CommentListFragment.this);
                    deleteState();
                }
            }
        });

    }

    /**
     * A long press toggles selection mode either way; returning true consumes the event so no item
     * click follows it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        if (mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
            showDeletePanel(true);
        } else {
            showDeletePanel(false);
        }
        return true;
    }

    /**
     * The delete button is visible only while at least one row is checked.
     */
    private void deleteState() {
        if (mListView.getCheckedItemCount() == 0) {
            tv_delete.setVisibility(View.GONE);
        } else {
            tv_delete.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Entering enables multiple choice and shows the edit bar. Leaving resets the select-all box
     * without firing its listener, clears every choice, returns to CHOICE_MODE_NONE and hides the
     * bar and delete button. Row checkboxes follow the choice mode the next time getView binds
     * them.
     */
    private void showDeletePanel(boolean show) {
        if (show) {
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            llyt_edit.setVisibility(View.VISIBLE);
        } else {
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(false);
            checkBox.setOnCheckedChangeListener(this);
            mListView.clearChoices();
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            llyt_edit.setVisibility(View.GONE);
            tv_delete.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Delete goes through a confirmation dialog; the removal runs only in its positive
        // callback.
        if (id == R.id.tv_delete) {
            new MyDialog().setContent("删除所选批注？").setPositive("删除", new MyDialog.OnClickPositiveListener() {
                @Override
                public void onClickPositive() {
                    // Keys are ListView positions including headers; the array can also hold
                    // entries whose value is false, so each one is filtered with valueAt.
                    SparseBooleanArray sparse = mListView.getCheckedItemPositions();
                    int headerCounts = mListView.getHeaderViewsCount();
                    for (int i = sparse.size() - 1; i >= 0; i--) {
                        if (sparse.valueAt(i)) {
                            // The header count is subtracted to turn a list position into an
                            // mDatas index, just as in the item click handler.
                            Comment comment = (Comment) mAdapter.getItem(sparse.keyAt(i) - headerCounts);
                            // The attachment row is removed by the comment's attachment_id, then
                            // the comment row by its own id.
                            db.delete("Attachment", "_id = ?", String.valueOf(comment.attachment_id()));
                            db.delete("Comment", "_id = ?", String.valueOf(comment.id()));
                            // Keeps the total in step with the database so the has-more check
                            // after the reload compares against the new count.
                            counts--;
                            ((MenuPanelFragment.CallBack) getActivity()).deleteAttachment(comment);
                        }
                    }
                    // Leaves selection mode, clearing the stale checked positions, and then
                    // reloads from the first page so the list shows the remaining rows.
                    showDeletePanel(false);
                    page = 1;
                    refreshDataAndIsMoreData();
                }
            }).setNegative("取消", null).show(getActivity().getSupportFragmentManager(), "");
        } else if (id == R.id.tv_cancel) {
            showDeletePanel(false);
        }
    }

    /**
     * Select-all handler. It walks only the data rows between the header and footer views; with 10
     * rows, 1 header and 1 footer, getCount is 12, so i runs from 10 down to 1.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int headerCounts = mListView.getHeaderViewsCount();
        int footerCounts = mListView.getFooterViewsCount();
        for (int i = mListView.getCount() - footerCounts - 1; i >= headerCounts; i--) {
            mListView.setItemChecked(i, isChecked);
        }
        // Refreshes the delete button to match the new checked count.
        deleteState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any playing clip when the fragment leaves the foreground.
        if (audioPlay != null) {
            audioPlay.stop(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the pending load before the maps and list it writes into are dropped.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        audioPlay = null;
        mAttachments = null;
        mTitles = null;
        // After this, getCount in both adapters reports 0 rather than dereferencing null.
        mDatas = null;
        mPaths = null;
    }

    /**
     * Walks the TOC depth-first, storing each parent before its children; a child sharing a
     * resource id with an earlier entry overwrites that entry's title.
     */
    public void add2List(TOCReference tocReference, Map titles) {
        titles.put(tocReference.getResourceId(), tocReference.getTitle());
        for (TOCReference childRef : tocReference.getChildren()) {
            add2List(childRef, titles);
        }
    }

    /**
     * Fills the title map from every top-level TOC entry, counts the total rows with a separate
     * query, then loads page one. A null cursor counts as zero.
     */
    private void initData() {
        List<TOCReference> references = ((MenuPanelFragment.CallBack) getActivity()).getEpub3Book().getBook().getTableOfContents().getTocReferences();
        for (TOCReference ref : references) {
            add2List(ref, mTitles);
        }
        Cursor cur = db.query("select * from Comment where book_id = ? AND user_id = ? ", ((MenuPanelFragment.CallBack) getActivity()).getEpub3Book().getBookId(), String.valueOf(((MenuPanelFragment.CallBack) getActivity()).getUserId_2()));
        counts = cur == null ? 0 : cur.getCount();
        // The counting cursor is closed at once, since only its row count is needed.
        if (cur != null)
            cur.close();
        page = 1;
        refreshDataAndIsMoreData();
    }

    /**
     * On page one the list is emptied and the adapter notified straight away, so stale rows vanish
     * while the new page loads.
     */
    private void refreshDataAndIsMoreData() {
        if (1 == page) {
            mDatas.clear();
            mAdapter.notifyDataSetChanged();
        }
        // The ids are read on the calling thread and captured as finals for use inside the
        // background query.
        final String bookId = ((MenuPanelFragment.CallBack) getActivity()).getEpub3Book().getBookId();
        final String userId = String.valueOf(((MenuPanelFragment.CallBack) getActivity()).getUserId_2());
        mSubscription = Observable.create(new Observable.OnSubscribe<Cursor>() {

            @Override
            public void call(Subscriber<? super Cursor> subscriber) {
                int count = 0;
                // Paging is done by positioning the cursor, not with LIMIT; rows come newest first
                // by update_date.
                Cursor cur = db.query("select * from Comment where book_id = ? AND user_id = ? order by update_date desc ", bookId, userId);
                if (null != cur) {
                    // The offset is (page - 1) * 10, so page 2 starts at row 10. An empty cursor
                    // fails moveToFirst, and an offset past the end fails moveToPosition; either
                    // way nothing is emitted.
                    if (cur.moveToFirst() && cur.moveToPosition((page - 1) * DEFAULT_PAGE_SIZE)) {
                        do {
                            // The same cursor is passed each time; the synchronous map step reads
                            // the current row before the loop advances it.
                            subscriber.onNext(cur);
                            count++;
                        } while (count < DEFAULT_PAGE_SIZE && cur.moveToNext());
                    }
                    // The cursor is closed only after every emitted row has been mapped.
                    cur.close();
                }
                // Completion is signalled even when the query returns null, so the refresh
                // indicator still finishes.
                subscriber.onCompleted();
            }
        }).map(Comment.MAPPER).doOnNext(new Action1<Comment>() {
            @Override
            public void call(Comment comment) {
                // The subquery resolves the comment's attachment_id; only the first matching row
                // is kept, and no match leaves no map entry, which getAttachmentPath turns into an
                // empty path.
                Cursor cur = db.query("SELECT * FROM Attachment WHERE _id in (SELECT attachment_id FROM Comment WHERE _id = ? )", String.valueOf(comment.id()));
                if (null != cur) {
                    if (cur.moveToFirst()) {
                        mAttachments.put(comment.id(), Attachment.MAPPER.call(cur));
                    }
                    cur.close();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Comment>() {
            // Buffers this page's comments and hands them to mDatas only on completion, so the
            // adapter never sees a half-loaded page.
            List<Comment> datas = new ArrayList<>();

            @Override
            public void onCompleted() {
                // A page-one result replaces whatever mDatas holds by the time it completes.
                if (page == 1) {
                    mDatas.clear();
                }
                mDatas.addAll(datas);
                // More rows remain while fewer than counts are loaded; with counts 23, page 2
                // leaves 20 loaded so pull-up stays on, and page 3 reaches 23 and turns it off.
                if (mDatas.size() >= counts) {
                    layoutView(false);
                } else {
                    layoutView(true);
                }
                // The page number advances only on completion, so the next pull-up asks for the
                // following page; an error leaves it unchanged.
                page++;
            }

            @Override
            public void onError(Throwable e) {
                // On error the buffered rows are dropped, the refresh indicator ends and pull-up
                // is disabled.
                layoutView(false);
            }

            @Override
            public void onNext(Comment comment) {
                datas.add(comment);
            }
        });
    }

    /**
     * Ends the refresh animation, rebinds the rows and sets the pull mode. In selection mode it
     * also re-syncs the select-all box and delete button, because the row count may have changed.
     */
    private void layoutView(boolean isHasMoreData) {
        pullToRefreshListView.onRefreshComplete();
        mAdapter.notifyDataSetChanged();
        if (isHasMoreData) {
            pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        } else {
            pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
        if (mListView.getChoiceMode() != ListView.CHOICE_MODE_NONE) {
            checkBox.setOnCheckedChangeListener(null);
            if (mListView.getCheckedItemCount() >= mAdapter.getCount()) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            checkBox.setOnCheckedChangeListener(this);
            deleteState();
        }
    }

    /**
     * One-based number of the next page to load; reset to 1 by pull-down and by deletion.
     */
    private int page = 1;
    /**
     * Rows per page, used both for the cursor offset and for the emission limit.
     */
    private final int DEFAULT_PAGE_SIZE = 10;

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Pull-down always restarts from the newest page.
        page = 1;
        refreshDataAndIsMoreData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Pull-up loads whatever page the last completed load advanced to.
        refreshDataAndIsMoreData();
    }

    /**
     * Phone list adapter. TYPE_NOTE rows use the word item layout with the note text; every other
     * type shares the fabric layout, whose badge and icon are chosen per bind.
     */
    private class MyPhoneAdapter extends BaseAdapter {

        /**
         * Renders update_date as a millisecond Date, with two spaces between the date and the
         * time.
         */
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm");

        @Override
        public int getCount() {
            // Guards against the list being nulled in onDestroy.
            return mDatas == null ? 0 : mDatas.size();
        }

        @Override
        public Comment getItem(int i) {
            return mDatas.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are the comments' database ids.
            return getItem(i).id();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            Comment data = getItem(position);
            viewHolder holder = null;
            viewHolder2 holder2 = null;
            int type = getItemViewType(position);

            if (view == null) {
                switch (type) {
                    case 0:// 词条
                        holder = new viewHolder();
                        view = getActivity().getLayoutInflater().inflate(R.layout.word_comment_item, null);
                        holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
                        holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
                        holder.tv_content = (TextView) view.findViewById(R.id.tv_content);
                        holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                        holder.tv_comment = (TextView) view.findViewById(R.id.tv_comment_content);
                        view.setTag(holder);
                        break;

                    case 1: // 批注
                        holder2 = new viewHolder2();
                        view = getActivity().getLayoutInflater().inflate(R.layout.fabric_comment_item, null);
                        holder2.tv_title = (TextView) view.findViewById(R.id.tv_title);
                        holder2.tv_time = (TextView) view.findViewById(R.id.tv_time);
                        holder2.tv_content = (TextView) view.findViewById(R.id.tv_content);
                        holder2.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                        holder2.iv_icon = (ImageView) view.findViewById(R.id.iv_image);
                        view.setTag(holder2);
                        break;
                }
            } else {
                switch (type) {
                    case 0:
                        holder = (viewHolder) view.getTag();
                        break;
                    case 1:
                        holder2 = (viewHolder2) view.getTag();
                        break;
                }
            }
            switch (type) {
                case 0:
                    // Html.fromHtml renders any markup in the TOC title; a missing title falls
                    // back to the unknown string.
                    holder.tv_title.setText(Html.fromHtml(StringUtil.isEmpty(mTitles.get(data.page_id())) ? getString(R.string.unknown) : mTitles.get(data.page_id())));
                    holder.tv_time.setText(format.format(new Date(data.update_date())));
                    holder.tv_content.setText(data.name());
                    holder.tv_comment.setText(data.content());
                    // Row checkboxes show only in selection mode; the ListView's checked state
                    // drives their ticks.
                    if (mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
                        holder.checkBox.setVisibility(View.GONE);
                    } else {
                        holder.checkBox.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1:
                    holder2.tv_title.setText(Html.fromHtml(StringUtil.isEmpty(mTitles.get(data.page_id())) ? getString(R.string.unknown) : mTitles.get(data.page_id())));
                    holder2.tv_time.setText(format.format(new Date(data.update_date())));
                    holder2.tv_content.setText(data.name());
                    if (mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
                        holder2.checkBox.setVisibility(View.GONE);
                    } else {
                        holder2.checkBox.setVisibility(View.VISIBLE);
                    }
                    // The badge is reset on every bind because audio, scrawl and image rows share
                    // view type 1 and can recycle into one another; any type other than audio or
                    // scrawl gets the image badge.
                    if ("TYPE_AUDIO".equals(data.comment_type())) {
                        view.findViewById(R.id.iv_corner).setBackgroundResource(R.drawable.corners_blue);
                        ((TextView) view.findViewById(R.id.tv_comment_title)).setText(getString(R.string.comment_audio));
                        ((TextView) view.findViewById(R.id.tv_comment_title)).setTextColor(getResources().getColor(R.color.text_blue));
                        holder2.iv_icon.setImageResource(R.drawable.phone_audio_icon);
                    } else if ("TYPE_SCRAWL".equals(data.comment_type())) {
                        view.findViewById(R.id.iv_corner).setBackgroundResource(R.drawable.corners_purple);
                        ((TextView) view.findViewById(R.id.tv_comment_title)).setText(getString(R.string.comment_scrawl));
                        ((TextView) view.findViewById(R.id.tv_comment_title)).setTextColor(getResources().getColor(R.color.text_purple));
                        holder2.iv_icon.setImageResource(R.drawable.phone_fabric_icon);
                    } else {
                        view.findViewById(R.id.iv_corner).setBackgroundResource(R.drawable.corners_green);
                        ((TextView) view.findViewById(R.id.tv_comment_title)).setText(getString(R.string.comment_image));
                        ((TextView) view.findViewById(R.id.tv_comment_title)).setTextColor(getResources().getColor(R.color.text_green));
                        holder2.iv_icon.setImageResource(R.drawable.phone_image_icon);
                    }
                    break;
            }
            return view;
        }

        @Override
        public int getItemViewType(int position) {
            int type;
            Comment comment = mDatas.get(position);
            if (phone_types[0].equals(comment.comment_type())) {
                type = 0;
            } else {
                type = 1;
            }
            return type;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, matching the length of phone_types.
            return phone_types.length;
        }

        class viewHolder {
            TextView tv_title;
            TextView tv_time;
            TextView tv_content;
            TextView tv_comment;
            CheckBox checkBox;
        }

        class viewHolder2 {
            TextView tv_title;
            TextView tv_time;
            TextView tv_content;
            TextView tv_audio_time;
            ImageView iv_icon;
            CheckBox checkBox;
        }
    }


    /**
     * Pad list adapter with four row types taken from pad_types. Audio rows have a play button
     * sized by clip length and animated while playing; scrawl and image rows load the attachment
     * file and open it in a viewer when tapped. Passed to audioPlay.play as the stop listener, so
     * stop() halts the last tapped animation.
     */
    public class MyPadAdapter extends BaseAdapter implements AudioPlay.StopListener, View.OnClickListener {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm");

        /**
         * Animation of the last tapped audio row; it tells onClick whether a tap hits the clip
         * already in use or a different one.
         */
        AnimationDrawable preAnimation;
        /**
         * Widest audio bar in pixels, measured from the row layout; it is -1 until measured and is
         * recomputed on each call while it stays below 102.
         */
        int maxWith = -1;

        @Override
        public int getCount() {
            return mDatas == null ? 0 : mDatas.size();
        }

        @Override
        public Comment getItem(int i) {
            return mDatas.get(i);
        }

        @Override
        public long getItemId(int i) {
            return getItem(i).id();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Comment data = getItem(i);
            viewHolder1 holder1 = null;
            viewHolder2 holder2 = null;
            viewHolder3 holder3 = null;
            int type = getItemViewType(i);
            if (view == null) {
                switch (type) {
                    case 0:// 词条
                        holder1 = new viewHolder1();
                        view = getActivity().getLayoutInflater().inflate(R.layout.word_comment_item, null);
                        holder1.tv_title = (TextView) view.findViewById(R.id.tv_title);
                        holder1.tv_time = (TextView) view.findViewById(R.id.tv_time);
                        holder1.tv_content = (TextView) view.findViewById(R.id.tv_content);
                        holder1.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                        holder1.tv_comment = (TextView) view.findViewById(R.id.tv_comment_content);
                        view.setTag(holder1);
                        break;
                    case 1: // 音频
                        holder2 = new viewHolder2();
                        view = getActivity().getLayoutInflater().inflate(R.layout.audio_comment_item, null);
                        holder2.tv_title = (TextView) view.findViewById(R.id.tv_title);
                        holder2.tv_time = (TextView) view.findViewById(R.id.tv_time);
                        holder2.tv_content = (TextView) view.findViewById(R.id.tv_content);
                        holder2.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                        holder2.rlyt_progress = (RelativeLayout) view.findViewById(R.id.rlyt_progress);
                        holder2.tv_audio_time = (TextView) view.findViewById(R.id.tv_audio_time);
                        holder2.iv_content = (ImageView) view.findViewById(R.id.iv_content);
                        holder2.iv_animation = (ImageView) view.findViewById(R.id.iv_audio_animation);
                        // The row's animation drawable is kept in the holder; its toString serves
                        // as the key into mPaths and its identity as the button's tag.
                        holder2.animation = (AnimationDrawable) holder2.iv_animation.getDrawable();
                        view.setTag(holder2);
                        break;
                    // Covers types 2 and 3; the badge is set once at inflate, because per-type
                    // recycling keeps scrawl and image views apart.
                    default:// 涂写、图片
                        holder3 = new viewHolder3();
                        view = getActivity().getLayoutInflater().inflate(R.layout.fabric_comment_item, null);
                        if (2 == type) {
                            view.findViewById(R.id.iv_corner).setBackgroundResource(R.drawable.corners_purple);
                            ((TextView) view.findViewById(R.id.tv_comment_title)).setText(getString(R.string.comment_scrawl));
                            ((TextView) view.findViewById(R.id.tv_comment_title)).setTextColor(getResources().getColor(R.color.text_purple));
                        } else if (3 == type) {
                            view.findViewById(R.id.iv_corner).setBackgroundResource(R.drawable.corners_green);
                            ((TextView) view.findViewById(R.id.tv_comment_title)).setText(getString(R.string.comment_image));
                            ((TextView) view.findViewById(R.id.tv_comment_title)).setTextColor(getResources().getColor(R.color.text_green));
                        }
                        holder3.tv_title = (TextView) view.findViewById(R.id.tv_title);
                        holder3.tv_time = (TextView) view.findViewById(R.id.tv_time);
                        holder3.tv_content = (TextView) view.findViewById(R.id.tv_content);
                        holder3.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                        holder3.iv_content = (ImageView) view.findViewById(R.id.iv_image);
                        view.setTag(holder3);
                        break;
                }
            } else {
                switch (type) {
                    case 0:
                        holder1 = (viewHolder1) view.getTag();
                        break;
                    case 1:
                        holder2 = (viewHolder2) view.getTag();
                        break;
                    default:
                        holder3 = (viewHolder3) view.getTag();
                        break;
                }
            }
            switch (type) {
                case 0:
                    holder1.tv_title.setText(Html.fromHtml(StringUtil.isEmpty(mTitles.get(data.page_id())) ? getString(R.string.unknown) : mTitles.get(data.page_id())));
                    holder1.tv_time.setText(format.format(new Date(data.update_date())));
                    holder1.tv_content.setText(data.name());
                    holder1.tv_comment.setText(data.content());
                    if (mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
                        holder1.checkBox.setVisibility(View.GONE);
                    } else {
                        holder1.checkBox.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1:
                    holder2.tv_title.setText(Html.fromHtml(StringUtil.isEmpty(mTitles.get(data.page_id())) ? getString(R.string.unknown) : mTitles.get(data.page_id())));
                    holder2.tv_time.setText(format.format(new Date(data.update_date())));
                    holder2.tv_content.setText(data.name());
                    if (mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
                        holder2.checkBox.setVisibility(View.GONE);
                    } else {
                        holder2.checkBox.setVisibility(View.VISIBLE);
                    }

                    // The player's duration for the file is divided by 1000 and truncated, so 2500
                    // becomes 2 and anything under 1000 becomes 0.
                    int time = (int) (audioPlay.getDuration(getAttachmentPath(mAttachments.get(data.id()))) / 1000);

                    showAudioProgressImageAndTime(holder2.tv_audio_time, holder2.iv_content, holder2.iv_animation, time, holder2.rlyt_progress);
                    // The button is tagged with this row's drawable, and the path is stored under
                    // that drawable's key; a recycled row overwrites the entry with its new
                    // comment's path.
                    holder2.iv_content.setTag(holder2.animation);
                    mPaths.put(holder2.animation.toString(), getAttachmentPath(mAttachments.get(data.id())));
                    holder2.iv_content.setOnClickListener(this);
                    break;
                default:
                    holder3.tv_title.setText(Html.fromHtml(StringUtil.isEmpty(mTitles.get(data.page_id())) ? getString(R.string.unknown) : mTitles.get(data.page_id())));
                    holder3.tv_time.setText(format.format(new Date(data.update_date())));
                    holder3.tv_content.setText(data.name());
                    if (mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
                        holder3.checkBox.setVisibility(View.GONE);
                    } else {
                        holder3.checkBox.setVisibility(View.VISIBLE);
                    }
                    // The file path is turned into a file URL for the image loader; the fail and
                    // empty-URI drawables cover load errors.
                    imageLoader.displayImage("file:///" + getAttachmentPath(mAttachments.get(data.id())), holder3.iv_content, options);
                    // The adapter position is stored as the tag so the image click can find its
                    // comment.
                    holder3.iv_content.setTag(i);
                    holder3.iv_content.setOnClickListener(this);
                    break;
            }
            return view;
        }

        /**
         * Returns an empty path when no attachment was loaded for the comment.
         */
        private String getAttachmentPath(Attachment attachment) {
            return attachment == null ? "" : attachment.attachment_path();
        }

        /**
         * Sizes the bar immediately and again after the next global layout, when the label and
         * container widths are known; the layout listener removes itself after its first call. The
         * label shows the seconds followed by a double prime, as in "12 ″".
         */
        private void showAudioProgressImageAndTime(final TextView tv_time, final ImageView iv_content, ImageView iv_animation, final int audioTime, final RelativeLayout rlyt_audio_progress) {
            tv_time.setVisibility(View.VISIBLE);
            iv_content.setVisibility(View.VISIBLE);
            iv_animation.setVisibility(View.VISIBLE);
            ViewTreeObserver vto2 = tv_time.getViewTreeObserver();
            vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    setLayout(tv_time, iv_content, audioTime, rlyt_audio_progress);
                    tv_time.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            tv_time.setText(audioTime + " \u2033");
            setLayout(tv_time, iv_content, audioTime, rlyt_audio_progress);
        }

        /**
         * Scales the bar width linearly over 0 to 60 seconds. With maxWith 600, a 30 s clip gets
         * 600 * 30 / 60 = 300, a 1 s clip gets the 102 minimum, and 70 s gets the full 600.
         * Multiplying before dividing keeps short clips from truncating to zero. Height is fixed
         * at 62 pixels.
         */
        private void setLayout(TextView tv_time, ImageView iv_content, int audioTime, RelativeLayout rlyt_audio_progress) {
            int with;
            int minWith = 102;
            int maxSecond = 60;
            // Before the first layout the measured widths are 0, which makes maxWith non-positive,
            // so it is measured again on a later call.
            if (maxWith < minWith)
                maxWith = rlyt_audio_progress.getWidth() - rlyt_audio_progress.getPaddingLeft() - rlyt_audio_progress.getPaddingRight() - tv_time.getWidth() - iv_content.getPaddingLeft() - iv_content.getPaddingRight();
            int height = 62;
            if (audioTime < 2) {
                with = minWith;
            } else if (audioTime < maxSecond) {
                with = maxWith * audioTime / maxSecond;
                // 动画长度
                if (with < minWith) {
                    with = minWith;
                }
            } else {
                with = maxWith;
                if (with < minWith) {
                    with = minWith;
                }
            }
            iv_content.setLayoutParams(new RelativeLayout.LayoutParams(with, height));
        }

        /**
         * Called back through the listener passed to audioPlay.play; it stops the animation of the
         * last tapped clip.
         */
        @Override
        public void stop() {
            stop(preAnimation);
        }

        public void stop(AnimationDrawable animation) {
            // Stopping, then starting and stopping again, leaves the drawable on its first frame
            // rather than the frame where it halted.
            if (animation != null && animation.isRunning()) {
                animation.stop();// 停止动画
                animation.start();
                animation.stop();
            }
        }

        /**
         * Plays the file with this adapter as its stop listener, then starts the row's animation
         * if it is not already running.
         */
        public void start(AnimationDrawable animation, String path) {
            if (audioPlay != null) {
                audioPlay.play(path, MyPadAdapter.this);
            }
            if (!animation.isRunning()) {
                animation.start();
            }
        }

        /**
         * Audio taps cover four cases: nothing tapped yet plays the clip; the same clip while
         * animating stops the player; the same clip while idle replays it; a different clip stops
         * the current one and plays the new one. Clips are compared by the same toString keys used
         * in mPaths.
         */
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.iv_content) {
                AnimationDrawable animationDrawable = (AnimationDrawable) view.getTag();
                if (preAnimation == null) {
                    start(animationDrawable, mPaths.get(animationDrawable.toString()));
                } else {
                    if (preAnimation.toString().equals(animationDrawable.toString())) {
                        if (animationDrawable.isRunning()) {
                            audioPlay.stop(null);
                        } else {
                            start(animationDrawable, mPaths.get(animationDrawable.toString()));
                        }
                    } else {
                        audioPlay.stop(null);
                        start(animationDrawable, mPaths.get(animationDrawable.toString()));
                    }
                }
                preAnimation = animationDrawable;
            } else if (id == R.id.iv_image) {
                // Reads back the adapter position stored as the tag in getView.
                int position = Integer.parseInt(view.getTag().toString());//图片位置
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(ImageCommentFragment.getOutputMediaFileUri(getAttachmentPath(mAttachments.get(getItem(position).id()))), "image/*");
                startActivity(intent);
            }
        }

        @Override
        public int getItemViewType(int position) {
            int type = 0;
            Comment comment = mDatas.get(position);
            for (int i = 0; i < pad_types.length; i++) {
                if (pad_types[i].equals(comment.comment_type())) {
                    type = i;
                    break;
                }
            }
            return type;
        }

        @Override
        public int getViewTypeCount() {
            // Four view types, one per entry in pad_types.
            return pad_types.length;
        }

        class viewHolder1 {
            TextView tv_title;
            TextView tv_time;
            TextView tv_content;
            TextView tv_comment;
            CheckBox checkBox;
        }

        class viewHolder2 {
            TextView tv_title;
            TextView tv_time;
            TextView tv_content;
            ImageView iv_content;
            ImageView iv_animation;
            AnimationDrawable animation;
            TextView tv_audio_time;
            RelativeLayout rlyt_progress;
            CheckBox checkBox;
        }

        class viewHolder3 {
            TextView tv_title;
            TextView tv_time;
            TextView tv_content;
            ImageView iv_content;
            CheckBox checkBox;
        }
    }

    /**
     * Array order fixes the pad view type numbers used by getView's switch: 0 note, 1 audio, 2
     * scrawl, 3 image.
     */
    private String[] pad_types = {"TYPE_NOTE", "TYPE_AUDIO", "TYPE_SCRAWL", "TYPE_IMAGE",};

    /**
     * The phone adapter checks only the first entry; the array length sets its view type count of
     * two.
     */
    private String[] phone_types = {"TYPE_NOTE", "TYPE_IMAGE"};
}
