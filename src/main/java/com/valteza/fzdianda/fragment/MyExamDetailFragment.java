/*
 * Fetches one report page as HTML and shows it in a WebView. onCreate takes the API client;
 * onViewCreated then asks loadPage for the request, reads the body to a string on an io thread and
 * loads it on the main thread, hiding the spinner on success or failure. loadPage and hasTitleBar
 * are the hooks ExamReportFragment overrides to fetch an exercise report without this screen's own
 * title bar.
 */
package com.valteza.fzdianda.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.valteza.fzdianda.R;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.utils.HelperUtils;
import com.valteza.fzdianda.utils.ValtezaConfig;

import java.io.IOException;

import okhttp3.ResponseBody;
import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The page of one finished exam of the current user, as HTML from the server, under its own
 * title bar.
 */
public class MyExamDetailFragment extends Fragment implements View.OnClickListener {
    /**
     * Package-private, so the subclass reads the same argument keys.
     */
    static final String SCOPE_ID = "scopeId";
    static final String ID = "id";
    private static final int VIEW_TYPE = 1;
    /**
     * Set in onCreate; loadPage in both classes relies on it being set before onViewCreated runs.
     */
    ClientApi service;
    private WebView webView;
    private View progressBar;

    public static Bundle getBundle(int scopeId, int id) {
        Bundle bundle = new Bundle();
        bundle.putInt(SCOPE_ID, scopeId);
        bundle.putInt(ID, id);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = ClientApiProvider.getInstance().getClientApi();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exam_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.llyt_exam_titlebar).setVisibility(hasTitleBar() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.tv_exam_back).setOnClickListener(this);
        progressBar = view.findViewById(R.id.pb_exam);
        webView = (WebView) view.findViewById(R.id.wv_exam);
        // Without arguments, both ids read as 0.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        loadPage(args, HelperUtils.getUserId())
                .map(new Func1<ResponseBody, String>() {
                    @Override
                    public String call(ResponseBody body) {
                        try {
                            // Reads the whole body; this runs on the io thread because of the
                            // subscribeOn below.
                            return body.string();
                        } catch (IOException e) {
                            // Rethrows the failure unchecked, so a failed read reaches onError
                            // like a network error does.
                            throw Exceptions.propagate(e);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // The reply can arrive after the fragment is detached; its views and
                        // activity are then left alone.
                        if (isAdded()) {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(getActivity(), R.string.networkErr, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onNext(String html) {
                        if (isAdded()) {
                            progressBar.setVisibility(View.GONE);
                            // Using the host as base URL lets relative links and resources in the
                            // HTML resolve against the server.
                            webView.loadDataWithBaseURL(ValtezaConfig.getInstance().getHost(), html, "text/html", "UTF-8", null);
                        }
                    }
                });
    }

    /** The activity's title bar is hidden for this screen, so it shows its own. */
    boolean hasTitleBar() {
        return true;
    }

    Observable<ResponseBody> loadPage(Bundle args, int userId) {
        // The first argument is the fixed VIEW_TYPE; the two ids come from getBundle's keys.
        return service.myExamView(VIEW_TYPE, args.getInt(SCOPE_ID), args.getInt(ID), userId);
    }

    @Override
    public void onClick(View v) {
        // The title bar's back button closes the hosting activity.
        getActivity().finish();
    }
}
