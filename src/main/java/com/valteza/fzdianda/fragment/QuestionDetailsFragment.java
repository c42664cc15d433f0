/*
 * Shows one question with its paged replies and lets the user post a reply to it. The question id
 * comes from the fragment arguments, and onCreate starts two async requests: one for the question
 * details and one for the first page of replies. Their results are kept in the questionResult and
 * replyListResult fields. When a request ends, initView1 fills the list header from questionResult
 * and initView2 redraws the reply rows and sets which pull gestures are allowed. Replies longer
 * than 140 characters are shown collapsed, and onClick switches each row between collapsed and
 * full text using per-position flags in itemIsOpens.
 */
package com.valteza.fzdianda.fragment;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.valteza.comm.util.BitmapUtils;
import com.valteza.comm.util.StringUtils;
import com.valteza.epub3reader.utils.HelperUtils;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.Result;
import com.valteza.fzdianda.bean.resource.QuestionResult;
import com.valteza.fzdianda.bean.resource.ReplyListResult;
import com.valteza.fzdianda.utils.ValtezaConfig;

import java.text.SimpleDateFormat;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class QuestionDetailsFragment extends Fragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
    /**
     * Argument key written by getBundle and newInstance; onCreate reads it back through the
     * literal "id", which has the same value.
     */
    private static final String ID = "id";
    static String TAG = "QuestionFragment";
    EditText et_reply;
    View headerView;
    BaseAdapter myAdapter;
    private DisplayImageOptions options;
    ProgressDialog progressDialog;
    PullToRefreshListView pullToRefreshListView;
    QuestionResult questionResult;
    ReplyListResult replyListResult;
    View send;
    ClientApi service;
    /**
     * Stays -1 when no arguments were supplied, and is then sent as is to every service call.
     */
    int id=-1;
    private ImageLoader imageLoader;
    /**
     * Last page of replies that loaded with a success status; onPullUpToRefresh asks for
     * currentPage + 1.
     */
    int currentPage=0;
    /**
     * Keyed by list position, not by reply id; true means the row shows its full text. A missing
     * key reads as false, so every row starts collapsed.
     */
    private SparseBooleanArray itemIsOpens;


    /**
     * Fragments are re-created through a public no-argument constructor, so arguments go in the
     * Bundle and only argument-free setup happens here.
     */
    public QuestionDetailsFragment() {
        imageLoader = ImageLoader.getInstance();
        itemIsOpens = new SparseBooleanArray();
    }

    /**
     * Builds the same arguments as newInstance, for callers that create and attach the fragment
     * themselves.
     */
    public static Bundle getBundle(int id) {
        Bundle bundle = new Bundle();
        bundle.putInt(ID, id);
        return bundle;
    }

    public static QuestionDetailsFragment newInstance(int id) {
        QuestionDetailsFragment fragment = new QuestionDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ID, id);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service= ClientApiProvider.getInstance().getClientApi();
        // Avatar options: the face drawable stands in while loading, for an empty URI and on
        // failure. The custom displayer makes the bitmap round, pads it by 2 on each side and
        // combines it with the face_border drawable.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.face).showImageForEmptyUri(R.drawable.face).showImageOnFail(R.drawable.face).cacheInMemory(true).cacheOnDisc(true).considerExifParams(false).displayer(new BitmapDisplayer() {
            public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                View wrappedView = imageAware.getWrappedView();
                // When the image target no longer has a view, nothing is set.
                if (wrappedView != null) {
                    imageAware.setImageBitmap(BitmapUtils.createBitmap(BitmapUtils.addPadding(BitmapUtils.toRoundBitmap(bitmap), new int[]{2, 2, 2, 2}), BitmapFactory.decodeResource(wrappedView.getResources(), R.drawable.face_border)));
                }
            }
        }).build();
        // Both requests start before any view exists. Their callbacks go through initView1 and
        // initView2, which return early while the fragment is not added.
        if(getArguments()!=null) id=getArguments().getInt("id");
        getQuestionDetails();
        getQuestionReplys(1);
    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_listview, container, false);
    }

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.llyt_reply).setVisibility(View.VISIBLE);
        et_reply = (EditText) view.findViewById(R.id.input);
        et_reply.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                // Text over the limit is cut back to its first 1000 characters, with the cursor at
                // the end. For example, a paste that makes 1005 characters shows a toast and
                // leaves 1000. The setText call fires this watcher again, this time under the
                // limit.
                int limitSize=1000;
                if ((editable != null) && (editable.length() > limitSize)) {
                    Toast.makeText(QuestionDetailsFragment.this.getActivity(), "不能超过"+limitSize+"字", Toast.LENGTH_SHORT).show();
                    QuestionDetailsFragment.this.et_reply.setText(editable.toString().substring(0,limitSize));
                    QuestionDetailsFragment.this.et_reply.setSelection(limitSize);
                }
                // Send is enabled only when the text holds something other than whitespace, so "
                // " keeps it disabled.
                if (editable.toString().trim().length() > 0) {
                    QuestionDetailsFragment.this.send.setEnabled(true);
                } else {
                    QuestionDetailsFragment.this.send.setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        send = view.findViewById(R.id.send);
        send.setOnClickListener(this);
        // Starts disabled because the input starts empty; the watcher above turns it on later.
        send.setEnabled(false);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listView);
        // The question itself is shown as a list header so it scrolls with the replies; initView1
        // fills its fields.
        headerView = getActivity().getLayoutInflater().inflate(R.layout.fragment_question_details, null);
        ListView listView = pullToRefreshListView.getRefreshableView();
        // A transparent selector, so tapped rows get no highlight.
        listView.setSelector(new ColorDrawable(0));
        listView.setDivider(getResources().getDrawable(R.drawable.divider24dp));
        listView.setDividerHeight(1);
        listView.setHeaderDividersEnabled(false);
        listView.addHeaderView(headerView);
        pullToRefreshListView.setOnRefreshListener(this);
        // Only pull-down at first; initView2 adds pull-up once it knows more pages exist.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        myAdapter = new BaseAdapter() {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

            // Returns 0 until a reply page with a pager and list has arrived, so the list can bind
            // before any data loads.
            public int getCount() {
                if ((replyListResult != null) && (replyListResult.pager != null) && (replyListResult.pager.resultList != null)) {
                    return replyListResult.pager.resultList.size();
                }
                return 0;
            }

            public ReplyListResult.Data getItem(int position) {
                return replyListResult.pager.resultList.get(position);
            }

            public long getItemId(int position) {
                // Uses the server's reply id as the row id.
                return getItem(position).id;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder;
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.comment_list_item, parent, false);
                    viewHolder = new ViewHolder();
                    viewHolder.iv_face = ((ImageView) convertView.findViewById(R.id.iv_face));
                    viewHolder.btn_close= (ImageView) convertView.findViewById(R.id.btn_close);
                    viewHolder.btn_open= (ImageView) convertView.findViewById(R.id.btn_open);
                    viewHolder.tv_title = ((TextView) convertView.findViewById(R.id.tv_title));
                    viewHolder.tv_score = ((TextView) convertView.findViewById(R.id.tv_score));
                    viewHolder.tv_date = ((TextView) convertView.findViewById(R.id.tv_date));
                    viewHolder.tv_content = ((TextView) convertView.findViewById(R.id.tv_content));
                    viewHolder.tv_blank = (TextView) convertView.findViewById(R.id.tv_blank);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                ReplyListResult.Data data = getItem(position);
                // A reply with no creator gets the default face and the guest label.
                if (data.createBy == null) {
                    viewHolder.iv_face.setImageResource(R.drawable.face);
                    viewHolder.tv_title.setText("游客");
                } else {
                    // An empty URI makes the loader show the face placeholder. Otherwise the
                    // photo's relative fileUrl is appended to the configured host.
                    imageLoader.displayImage(((data == null) || (data.createBy == null) || (data.createBy.photo == null)) ? "" : ValtezaConfig.getInstance().getHost() + data.createBy.photo.fileUrl, viewHolder.iv_face, options);
                    viewHolder.tv_title.setText(data.createBy.name);
                }
                viewHolder.tv_date.setText(data.createTime);
                String content = data.content;
                // A reply of 200 characters shows its first 140 plus "..." (143 characters) and
                // the open button while collapsed. When expanded it shows the full text and the
                // close button.
                if ((!StringUtils.isEmpty(content)) && (content.length() > 140)) {
                    viewHolder.tv_blank.setOnClickListener(QuestionDetailsFragment.this);
                    if(itemIsOpens.get(position)){
                        viewHolder.btn_open.setVisibility(View.GONE);
                        viewHolder.btn_close.setVisibility(View.VISIBLE);
                    }else{
                        content = content.substring(0, 140) + "...";
                        viewHolder.btn_open.setVisibility(View.VISIBLE);
                        viewHolder.btn_close.setVisibility(View.GONE);
                    }
                } else {
                    // setOnClickListener makes a view clickable. A recycled row that last held a
                    // long reply must therefore be made unclickable again here, and its buttons
                    // hidden.
                    viewHolder.tv_blank.setClickable(false);
                    viewHolder.btn_open.setVisibility(View.GONE);
                    viewHolder.btn_close.setVisibility(View.GONE);
                }
                viewHolder.btn_close.setOnClickListener(QuestionDetailsFragment.this);
                viewHolder.btn_open.setOnClickListener(QuestionDetailsFragment.this);
                // The position is stored in the tags on every bind, because rows are recycled;
                // onClick reads it to find which flag to change.
                viewHolder.tv_blank.setTag(position);
                viewHolder.btn_open.setTag(position);
                viewHolder.btn_close.setTag(position);
                viewHolder.tv_content.setText(content);
                return convertView;
            }
            class ViewHolder {
                ImageView btn_close;
                ImageView btn_open;
                ImageView iv_face;
                TextView tv_blank;
                TextView tv_content;
                TextView tv_date;
                TextView tv_score;
                TextView tv_title;

            }
        };
        pullToRefreshListView.setAdapter(this.myAdapter);
        initView1();
        initView2();
    }

    public void onClick(View v) {
        // Views without a tag, such as the send button, fall back to position 0. The send path
        // does not use the position.
        int position= Integer.parseInt(v.getTag() != null && !StringUtils.isEmpty(v.getTag().toString()) ? v.getTag().toString() : "0");
        switch (v.getId()) {
            case R.id.btn_close:
                itemIsOpens.put(position,false);
                break;
            case R.id.btn_open:
                itemIsOpens.put(position,true);
                break;
            case R.id.tv_blank:
                // A tap on the text area flips the current state; an unset position counts as
                // collapsed, so it opens.
                if(itemIsOpens.get(position)){
                    itemIsOpens.put(position,false);
                }else{
                    itemIsOpens.put(position,true);
                }
                break;
            case R.id.send:
                // Whitespace-only text is rejected with a toast before any request is made.
                if (TextUtils.isEmpty(et_reply.getText().toString().trim())) {
                    Toast.makeText(getActivity(), "回复内容不能为空", Toast.LENGTH_LONG).show();
                    return;
                }
                // Created once and reused. The show override sets it non-cancelable on every show,
                // so the user cannot dismiss it while a reply is being saved.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getActivity()) {
                        public void show() {
                            setCancelable(false);
                            super.show();
                        }
                    };
                }
                progressDialog.show();
                // Saves the reply against this question id with the current user id. The request
                // runs on the io scheduler and the callbacks run on the main thread.
                service.replySave(this.id, et_reply.getText().toString(), HelperUtils.getUserId()).doOnNext(new Action1<Result>() {
                    public void call(Result result) {
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Result>() {
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");
                        // The dialog is dismissed on both completion and error, so it never stays
                        // up after the request ends.
                        QuestionDetailsFragment.this.progressDialog.dismiss();
                    }

                    public void onError(Throwable e) {
                        Log.d(TAG, "onError");
                        e.printStackTrace();
                        QuestionDetailsFragment.this.progressDialog.dismiss();
                    }

                    public void onNext(Result result) {
                        Log.d(TAG, "onNext");
                        // A msg.type of 0 counts as success, the same test used for reply pages.
                        // Clearing the input also disables send through the watcher, and page 1 is
                        // reloaded so the new reply shows up.
                        if ((result != null) && (result.msg != null) && (result.msg.type == 0)) {
                            Toast.makeText(getActivity(), "回复成功", Toast.LENGTH_LONG).show();
                            et_reply.setText("");
                            getQuestionReplys(1);
                        } else {
                            Toast.makeText(getActivity(), "回复失败", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            default:
                break;

        }
        int viewId = v.getId();
        // Only expand and collapse clicks change itemIsOpens, so only they need the rows redrawn.
        if (R.id.tv_blank == viewId || R.id.btn_open == viewId || R.id.btn_close == viewId) {
            myAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Pull-down reloads both the question and the first page of replies.
     */
    public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
        getQuestionDetails();
        getQuestionReplys(1);
    }

    public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
        // Asks for the page after the last one that loaded with a success status.
        getQuestionReplys(currentPage + 1);
    }

    public void getQuestionReplys(final int page) {
        // Requests 10 replies per page.
        service.questionReplyList(this.id, page, 10).doOnNext(new Action1<ReplyListResult>() {
            public void call(ReplyListResult result) {
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ReplyListResult>() {
            public void onCompleted() {
                Log.d(TAG, "onCompleted");
                // Both onCompleted and onError call initView2, so the refresh indicator stops
                // however the request ends.
                QuestionDetailsFragment.this.initView2();
            }

            public void onError(Throwable e) {
                Log.d(TAG, "onError");
                e.printStackTrace();
                QuestionDetailsFragment.this.initView2();
            }

            public void onNext(ReplyListResult result) {
                Log.d(TAG, "onNext");
                // The first response is stored whatever its status. Later responses change the
                // list only on type 0: page 1 replaces it, and any other page appends its replies
                // and copies the pager's currentPage and pageCount. For example, page 2 adds up to
                // 10 replies below the current ones.
                if (replyListResult == null) {
                    replyListResult = result;
                }else if ((result != null) && (result.msg != null) && (result.msg.type == 0)) {
                    if (page == 1) {
                        replyListResult = result;
                    } else {
                        replyListResult.pager.resultList.addAll(result.pager.resultList);
                        replyListResult.pager.currentPage = result.pager.currentPage;
                        replyListResult.pager.pageCount = result.pager.pageCount;
                    }

                }
                // Set to the requested page only when the response succeeded, so the next
                // pull-up asks for the page after this one.
                if (result != null && result.msg != null && result.msg.type == 0) {
                    // This update runs after the branches above, so a failed page-3 request leaves
                    // currentPage at 2 and the next pull-up asks for page 3 again.
                    currentPage = page;
                }
            }
        });
    }

    public void getQuestionDetails() {
        // The same pattern as the reply request: fetch on the io scheduler, store the result on
        // the main thread, then update the view.
        service.questionDetail(this.id).doOnNext(new Action1<QuestionResult>() {
            public void call(QuestionResult result) {
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<QuestionResult>() {
            public void onCompleted() {
                Log.d(TAG, "onCompleted");
                QuestionDetailsFragment.this.initView1();
            }

            public void onError(Throwable e) {
                Log.d(TAG, "onError");
                e.printStackTrace();
                QuestionDetailsFragment.this.initView1();
            }

            public void onNext(QuestionResult result) {
                Log.d(TAG, "onNext");
                // A null result keeps the question that was loaded before, if any.
                if (result != null) {
                    questionResult = result;
                }
            }
        });
    }


    public void initView1() {
        // Returns early while the fragment is detached or no question has loaded yet. The header
        // keeps whatever it showed before.
        if ((!isAdded()) || (questionResult == null) || (questionResult.info == null)) {
            return;
        }
        ImageView iv_face = (ImageView) headerView.findViewById(R.id.iv_face);
        TextView tv_name = (TextView) headerView.findViewById(R.id.tv_name);
        TextView tv_date = (TextView) headerView.findViewById(R.id.tv_date);
        TextView tv_title = (TextView) headerView.findViewById(R.id.tv_title);
        TextView tv_content = (TextView) headerView.findViewById(R.id.tv_content);
        if (questionResult.info.createBy == null) {
            iv_face.setImageResource(R.drawable.face);
            tv_name.setText("游客");
        } else {
            // Builds the avatar URL by the same rule as the reply rows: an empty URI without a
            // photo, otherwise host plus fileUrl.
            imageLoader.displayImage(((questionResult.info.createBy == null) || (questionResult.info.createBy.photo == null)) ? "" : ValtezaConfig.getInstance().getHost() + questionResult.info.createBy.photo.fileUrl, iv_face, options);
            tv_name.setText(questionResult.info.createBy.name);
        }
        tv_date.setText(questionResult.info.createTime);
        tv_title.setText(questionResult.info.title);
        tv_content.setText(questionResult.info.content);
    }


    public void initView2() {
        // Skips view work when a response arrives while the fragment is not added.
        if (!isAdded()) {
            return;
        }
        myAdapter.notifyDataSetChanged();
        // Ends the refresh animation for either pull direction.
        pullToRefreshListView.onRefreshComplete();
        // Pull-up is allowed only while pages remain. For example, pageCount 3 with currentPage 2
        // gives BOTH, while 3 of 3 allows only pull-down.
        if ((replyListResult != null) && (replyListResult.pager != null) && (replyListResult.pager.pageCount > replyListResult.pager.currentPage)) {
            pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        } else {
            pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }
}
