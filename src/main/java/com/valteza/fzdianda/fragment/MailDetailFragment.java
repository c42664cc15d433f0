/*
 * Shows a paged conversation with the user whose id arrives under MAIL_ID, and lets the current
 * user send a reply. refresh requests page `page` of size 10 on an IO thread, merges the response
 * into `result` and advances `page`. layoutView then sets the list's pull mode, redraws the
 * adapter, restores the scroll position and switches ProgressFragment's content state, but only
 * while a view exists (createView). A successful send clears the input, flags MailFragment to
 * refresh, resets `page` to 1 and refetches. The adapter draws each message on one side or the
 * other depending on whether the current user sent it.
 */
package com.valteza.fzdianda.fragment;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.valteza.fzdianda.bean.Result;
import com.valteza.fzdianda.bean.user.MailDetailResult;
import com.valteza.fzdianda.utils.HelperUtils;
import com.valteza.fzdianda.utils.ValtezaConfig;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MailDetailFragment extends ProgressFragment implements PullToRefreshBase.OnRefreshListener2, View.OnClickListener {
    /**
     * 前一页面传过
     */
    static final String MAIL_ID = "mailId";
    /**
     * Inflated in onCreateView but installed through setContentView in onActivityCreated, because
     * onCreateView returns ProgressFragment's own view.
     */
    private View mContentView;
    private ListView mListView;
    private MyAdapter mAdapter;
    private ClientApi service;
    private PullToRefreshListView pullToRefreshListView;
    private Button btn_send;
    private EditText et_content;
    private ProgressDialog progressDialog;
    /**
     * Merged conversation data; null means nothing has been accepted yet, which hasData treats as
     * no data.
     */
    private MailDetailResult result;

    /**
     * True from onActivityCreated until onDestroyView. refresh first runs from onCreate, before
     * any view exists, so layoutView and refresh's empty-state calls check this flag before
     * touching widgets.
     */
    private boolean createView = false;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Avatar options: a missing or failed image shows the face drawable. The displayer crops the
     * bitmap round, pads it 2 pixels on each side and passes it with the face_border drawable to
     * BitmapUtils.createBitmap. Nothing is set when the wrapped view is gone, since its resources
     * are needed for the border.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.face).showImageOnFail(R.drawable.face).
            displayer(new BitmapDisplayer() {
                @Override
                public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                    View view = imageAware.getWrappedView();
                    if (view != null) {
                        Bitmap roundBitmap = BitmapUtils.toRoundBitmap(bitmap);
                        Bitmap newBitmap = BitmapUtils.addPadding(roundBitmap, new int[]{2, 2, 2, 2});
                        Bitmap border = BitmapFactory.decodeResource(view.getResources(), R.drawable.face_border);
                        imageAware.setImageBitmap(BitmapUtils.createBitmap(newBitmap, border));
                    }
                }
            }).build();
    /**
     * Next page to request, counting from 1; advanced after each accepted response and reset to 1
     * by a send and by pull-up.
     */
    private int page = 1;
    private final int DEFAULT_PAGE_SIZE = 10;
    /**
     * Adapter count after the latest layout; prePosition keeps the count from the layout before
     * it, so the scroll position can be restored after older items are merged in.
     */
    private int position = 0;
    private int prePosition = 0;

    /**
     * The id is read back in onClick and refresh, which use -1 when arguments are absent.
     */
    public static Bundle getBundle(int mailId) {
        Bundle mBundle = new Bundle();
        mBundle.putInt(MAIL_ID, mailId);
        return mBundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new MyAdapter();
        progressDialog = new ProgressDialog(getActivity()) {
            @Override
            public void show() {
                setCancelable(false);//点击屏幕，键盘，返回键不会取消
                super.show();
            }
        };
        service = ClientApiProvider.getInstance().getClientApi();
        // The request starts before the view exists; while createView is false, layoutView does
        // nothing with the response.
        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_maildetail, container, false);
        btn_send = (Button) mContentView.findViewById(R.id.btn_send);
        btn_send.setOnClickListener(this);
        // Stays disabled until the text watcher sees non-blank text.
        btn_send.setEnabled(false);
        et_content = (EditText) mContentView.findViewById(R.id.et_content);
        et_content.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Caps input at 1000 characters. Pasting 1005 keeps the first 1000 and moves the
                // cursor to the end. The nested setText call re-enters here with length 1000, so
                // it does not truncate again.
                int limitSize = 1000;
                if (editable != null && editable.length() > limitSize) {
                    Toast.makeText(getActivity(), "不能超过" + limitSize + "字", Toast.LENGTH_SHORT).show();
                    et_content.setText(editable.toString().substring(0, limitSize));
                    et_content.setSelection(limitSize);
                }
                // Send is enabled only when the trimmed text is non-empty.
                if (editable.toString().trim().length() > 0) {
                    btn_send.setEnabled(true);
                } else {
                    btn_send.setEnabled(false);
                }
            }
        });
        pullToRefreshListView = (PullToRefreshListView) mContentView.findViewById(R.id.listView);
        mListView = pullToRefreshListView.getRefreshableView();
        mListView.setFooterDividersEnabled(true);
        mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // 加载更多
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pullToRefreshListView.setOnItemClickListener(null);
        pullToRefreshListView.setOnRefreshListener(this);
        pullToRefreshListView.setAdapter(mAdapter);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send:
                // Receiver id is -1 when the fragment has no arguments.
                int receiverId = -1;
                if (getArguments() != null) {
                    receiverId = getArguments().getInt(MAIL_ID, -1);
                }
                // The text is sent untrimmed.
                String content = et_content.getText().toString();
                if (StringUtils.isEmpty(content)) {
                    Toast.makeText(getActivity(), "内容不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                progressDialog.setMessage("发送中...");
                progressDialog.show();
                service.sendMessage(HelperUtils.getUserId(), receiverId, content).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Result>() {
                    @Override
                    public void onCompleted() {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "发送失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onNext(Result result) {
                        progressDialog.dismiss();
                        // A missing result or msg, or any non-zero type, counts as a failed send.
                        if (result == null || result.msg == null || result.msg.type != 0) {
                            Toast.makeText(getActivity(), "发送失败", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), "发送成功", Toast.LENGTH_SHORT).show();
                            et_content.setText("");
                            MailFragment.setIsShouldRefresh(true);
                            // Resetting to page 1 makes refresh replace the list instead of
                            // merging, so the new message appears.
                            page = 1;
                            refresh();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(mContentView);
        createView = true;
    }

    @Override
    public void refresh() {
        super.refresh();
        // Only with a view and no data yet does this put ProgressFragment into its empty,
        // not-shown state while loading.
        if (createView && !hasData()) {
            setContentEmpty(true);
            setContentShown(false);
        }
        // Both completion and error lead to layoutView, so the pull indicator stops either way.
        service.getMailDetail(HelperUtils.getUserId(), getArguments() != null ? getArguments().getInt(MAIL_ID, -1) : -1, page, DEFAULT_PAGE_SIZE).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<MailDetailResult>() {
            @Override
            public void onCompleted() {
                layoutView();
            }

            @Override
            public void onError(Throwable e) {
                layoutView();
            }

            @Override
            public void onNext(MailDetailResult mailDetailResult) {
                // A rejected response leaves result and page unchanged.
                if (mailDetailResult == null || mailDetailResult.msg == null || mailDetailResult.msg.type != 0) {

                } else {
                    // The first accepted response, or one arriving while the held data has no
                    // list, replaces result outright.
                    if (result == null || result.pager == null || result.pager.resultList == null) {
                        result = mailDetailResult;
                    } else {
                        // This inner null check on mailDetailResult can only fail on a null pager,
                        // since the outer branch already excludes a null response.
                        if (mailDetailResult == null || mailDetailResult.pager == null) {

                        } else {
                            if (1 == page) {
                                result = mailDetailResult;
                            } else {
                                // The new page's list gets the held list appended after it and
                                // then becomes result. With items A–J held, a page of K–T yields
                                // K–T followed by A–J.
                                mailDetailResult.pager.resultList.addAll(result.pager.resultList);
                                result = mailDetailResult;
                            }
                        }
                    }
                    // Advanced for every accepted response, including page 1, so the next request
                    // asks for the following page.
                    page++;
                }
            }
        });
    }

    private void layoutView() {
        if (createView) {
            pullToRefreshListView.onRefreshComplete();
            if (hasData()) {
                // BOTH while pageCount exceeds currentPage, otherwise only PULL_FROM_END.
                if (hasMore()) {
                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                } else {
                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                }
                mAdapter.notifyDataSetChanged();
                position = mAdapter.getCount();
                // Example: the first load of 10 gives position 10, page 2, so the else branch
                // selects 10. Merging a second page gives count 20 and page 3; since 20 > 10, row
                // 20 - 10 + 1 = 11 is selected and prePosition becomes 20.
                if (result.pager.resultList.size() > prePosition && page > 2) {
                    mListView.setSelection((position - prePosition) + 1);
                } else {
                    mListView.setSelection(position);
                }
                prePosition = position;
                setContentEmpty(false);
                setContentShown(true);
            } else {
                // With nothing loaded, the empty state and the network-error flag are both set.
                setContentEmpty(true);
                setNetworkError(true);
            }
        }

    }

    @Override
    public void onDestroyView() {
        // Cleared before super so a response arriving after the view is gone skips layoutView.
        createView = false;
        super.onDestroyView();
    }

    private boolean hasData() {
        // True once any response is accepted, even if its pager or list is null.
        return result != null;
    }

    private boolean hasMore() {
        // Requires every level to be non-null and the server's page count to exceed the current
        // page.
        return result != null && result.pager != null && result.pager.resultList != null && result.pager.pageCount > result.pager.currentPage;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Pull-down keeps the current page counter, so it fetches the next page and merges it.
        refresh();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Pull-up resets to page 1, so the response replaces the held list.
        page = 1;
        refresh();
    }

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero until a response with a list has been accepted.
            return result != null && result.pager != null && result.pager.resultList != null ? result.pager.resultList.size() : 0;
        }

        @Override
        public MailDetailResult.Data getItem(int i) {
            return result.pager.resultList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return getItem(i).id;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.message_list_item, null);
                holder = new ViewHolder();
                holder.tv_date = (TextView) view.findViewById(R.id.tv_date);
                holder.tv_content = (TextView) view.findViewById(R.id.tv_content);
                holder.tv_content2 = (TextView) view.findViewById(R.id.tv_content2);
                holder.iv_other = (ImageView) view.findViewById(R.id.iv_other);
                holder.iv_me = (ImageView) view.findViewById(R.id.iv_me);
                holder.me = (TextView) view.findViewById(R.id.me);
                holder.other = (TextView) view.findViewById(R.id.other);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            MailDetailResult.Data item = getItem(position);

            holder.tv_date.setText(item.sendTime);
            // A sender other than the current user gets a gray bubble in tv_content and an avatar
            // in iv_other. A null sendBy falls to the else branch and is drawn as one's own
            // message. Every visibility is set in both branches because recycled rows keep earlier
            // state; INVISIBLE keeps the unused avatar's space.
            if (item.sendBy != null && item.sendBy.id != HelperUtils.getUserId()) {
                holder.other.setVisibility(View.GONE);
                holder.me.setVisibility(View.VISIBLE);
                holder.iv_me.setVisibility(View.INVISIBLE);
                holder.tv_content.setVisibility(View.VISIBLE);
                holder.tv_content2.setVisibility(View.GONE);
                holder.iv_other.setVisibility(View.VISIBLE);

                holder.tv_content.setTextColor(getResources().getColor(R.color.text_black));
                holder.tv_content.setBackgroundResource(R.drawable.message_gray_bg);
                // The body is rendered as HTML; a null body becomes an empty string.
                holder.tv_content.setText(Html.fromHtml(item.body == null ? "" : item.body));
                // The avatar URL is the configured host plus fileUrl. Without a photo the URI is
                // empty, so the options show the face drawable.
                imageLoader.displayImage(item.sendBy != null && item.sendBy.photo != null ? ValtezaConfig.getInstance().getHost() + item.sendBy.photo.fileUrl : "", holder.iv_other, options);
            } else {
                holder.other.setVisibility(View.VISIBLE);
                holder.me.setVisibility(View.GONE);
                holder.iv_me.setVisibility(View.VISIBLE);
                holder.tv_content2.setVisibility(View.VISIBLE);
                holder.tv_content.setVisibility(View.GONE);
                holder.iv_other.setVisibility(View.INVISIBLE);

                holder.tv_content2.setTextColor(getResources().getColor(R.color.text_white));
                holder.tv_content2.setBackgroundResource(R.drawable.message_blue_bg);
                holder.tv_content2.setText(Html.fromHtml(item.body == null ? "" : item.body));
                imageLoader.displayImage(item.sendBy != null && item.sendBy.photo != null ? ValtezaConfig.getInstance().getHost() + item.sendBy.photo.fileUrl : "", holder.iv_me, options);
            }
            return view;
        }

        /**
         * Cached child lookups, stored as the row's tag so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView tv_date;
            TextView tv_content;
            TextView tv_content2;
            ImageView iv_other;
            ImageView iv_me;
            TextView me;
            TextView other;
        }
    }
}
