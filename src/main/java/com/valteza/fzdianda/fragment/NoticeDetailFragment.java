/*
 * Shows the detail of one notice. onCreate gets the API client and requests the detail for the id
 * stored in the arguments. onNext stores the response in result. On completion or failure,
 * layoutView fills in the title, the author/time line and a WebView body, or shows an empty,
 * network-error state. The createView flag is set in onActivityCreated and cleared in
 * onDestroyView, and it gates all view work, so a response that arrives before the view exists is
 * stored but not drawn. Tapped links in the body that begin with "http" open a new
 * ContainerActivity hosting NoticeWebFragment instead of loading inline.
 */
package com.valteza.fzdianda.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.comm.util.StringUtils;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.activity.ContainerActivity;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.user.NoticeDetailResult;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NoticeDetailFragment extends ProgressFragment {
    /**
     * Key under which getBundle stores the notice id and refresh reads it back from the arguments.
     */
    static final String NOTICE_ID = "noticeId";
    private ClientApi service;
    private View mContentView;

    /**
     * Builds the argument bundle for this fragment; NoticeFragment sends it as the "bundleExtra1"
     * intent extra along with this class name.
     */
    public static Bundle getBundle(int noticeId) {
        Bundle mBundle = new Bundle();
        mBundle.putInt(NOTICE_ID, noticeId);
        return mBundle;
    }

    /**
     * True only between onActivityCreated and onDestroyView; refresh and layoutView check it
     * before touching any view.
     */
    private boolean createView = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = ClientApiProvider.getInstance().getClientApi();

        // The request starts here, before onCreateView, so createView is still false and the
        // empty/loading step inside refresh is skipped on this first call.
        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated layout is kept rather than returned; the base class builds the returned
        // view, and onActivityCreated hands this layout to setContentView.
        mContentView = inflater.inflate(R.layout.fragment_noticedetail, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(this.mContentView);
        this.createView = true;
    }

    @Override
    public void refresh() {
        super.refresh();
        // The placeholder state is set only when the view exists and nothing has loaded yet; on a
        // repeat refresh the previous content stays visible.
        if(this.createView && !hasData()){
            setContentEmpty(true);
            setContentShown(false);
        }

        // Without arguments the id sent is -1.
        service.getNoticeDetail(getArguments() ==  null ? -1:getArguments().getInt(NOTICE_ID))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NoticeDetailResult>() {
                    @Override
                    public void onCompleted() {
                        // Completion and error both end in layoutView, which picks content or
                        // network error solely by whether result is set.
                        layoutView();
                    }

                    @Override
                    public void onError(Throwable e) {
                        layoutView();
                    }

                    @Override
                    public void onNext(NoticeDetailResult noticeDetailResult) {
                        // The first response is kept whatever its msg holds; a later one replaces
                        // it only when msg.type is 0. For example, a second response with type 1
                        // leaves the earlier result in place.
                        if(NoticeDetailFragment.this.result == null)
                            NoticeDetailFragment.this.result = noticeDetailResult;
                        else if(noticeDetailResult != null && noticeDetailResult.msg != null
                                && noticeDetailResult.msg.type == 0)
                            NoticeDetailFragment.this.result = noticeDetailResult;
                    }
                });
    }

    private NoticeDetailResult result;

    private void layoutView() {
        if(!createView)
            return;
        if(hasData()){
            // If info is null the header and body are left untouched, but the content is still
            // marked shown below.
            if(result.info != null){
                ((TextView)mContentView.findViewById(R.id.tv_title)).setText(result.info.noticeType == null || StringUtils.isEmpty(result.info.noticeType.name) ? result.info.title:result.info.noticeType.name);
                ((TextView)mContentView.findViewById(R.id.tv_title2)).setText((result.info.createBy == null || result.info.createBy.name == null ? "":result.info.createBy.name) + " " +result.info.createTime);

                WebView webView = (WebView)mContentView.findViewById(R.id.wv_content);
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Starts as true, so handled links are not also loaded in this WebView.
                        boolean result = true;
                        // The "http" prefix matches both http and https links.
                        if(url != null && url.startsWith("http")){
                            Intent intent = new Intent(getActivity(), ContainerActivity.class);
                            intent.putExtra("className", NoticeWebFragment.class.getName());
                            intent.putExtra("title",getString(R.string.notice_detail));
                            Bundle mBundle = new Bundle();
                            mBundle.putString(NoticeWebFragment.WEBURL,url);
                            intent.putExtra("bundleExtra1",mBundle);
                            startActivity(intent);
                        }
                        else{
                            // Any other scheme, or a null url, gets the default WebViewClient
                            // behaviour.
                            result = super.shouldOverrideUrlLoading(view, url);
                        }
                        return result;
                    }
                });
                // The charset is passed as the encoding argument and no base URL is set. A null
                // body loads as an empty page.
                webView.loadDataWithBaseURL(null, result.info.body == null ? "":result.info.body,"text/html", "UTF-8", null
                );
            }
            setContentEmpty(false);
            setContentShown(true);
        }else {
            // No response was stored at all, for example after onError on the first load, so the
            // error state is shown.
            setContentEmpty(true);
            setNetworkError(true);
        }
    }

    @Override
    public void onDestroyView() {
        this.createView = false;
        super.onDestroyView();
    }

    private boolean hasData() {
        return this.result != null;
    }
}
