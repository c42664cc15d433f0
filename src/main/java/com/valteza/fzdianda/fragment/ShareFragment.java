/*
 * Shows a borderless dialog of share targets and, when one is tapped, either fires an SMS intent
 * or fills a ShareSDK ShareParams for the chosen platform and hands it to that platform's share
 * call. The shared link is the app download link unless the arguments carry a resource id of 1 or
 * more, in which case a resource page URL is built. The fragment registers itself as the
 * platform's action listener, so the SDK's complete, error and cancel callbacks come back here.
 * They are turned into toasts through mHandler, and only a successful share closes the dialog.
 */
package com.valteza.fzdianda.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.valteza.comm.util.StringUtils;
import com.valteza.fzdianda.R;

import java.util.HashMap;

/**
 * 分享
 */
public class ShareFragment extends DialogFragment implements View.OnClickListener, PlatformActionListener {
    /**
     * Argument key read in onClick; an id below 1, including the 0 returned when the key is
     * absent, means no specific resource.
     */
    public final static String RESOURCE_ID = "resourceId";
    private View mContentView;
    /**
     * Platform picked by the latest share tap; it is given this fragment as its action listener
     * before sharing.
     */
    private Platform platform;
    /**
     * Message code that onError sends to mHandler when the WeChat client is missing or does not
     * support the share.
     */
    final int WECHAT_SHARE_ERROR = 1;
    /**
     * Bundle key under which the error text travels inside that message.
     */
    final String CONTENT = "content";


    /**
     * Stores the id in the arguments bundle rather than a field, so the value survives the
     * fragment being re-created by the system.
     */
    public static ShareFragment getInstance(int id) {
        ShareFragment fragment = new ShareFragment();
        Bundle mBundle = new Bundle();
        mBundle.putInt(RESOURCE_ID, id);
        fragment.setArguments(mBundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialises the SDK before onClick asks it for any platform.
        ShareSDK.initSDK(getActivity());
    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog's title bar is removed and its window made transparent, so only the inflated
        // layout's own background shows.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mContentView = inflater.inflate(R.layout.fragment_share, container, false);
        mContentView.findViewById(R.id.sms).setOnClickListener(this);
        if (com.valteza.fzdianda.utils.Platform.getPlatformType() == com.valteza.fzdianda.utils.Platform.PLATFORM_PAD) {
            mContentView.findViewById(R.id.sms).setVisibility(View.GONE);
        }else{
            mContentView.findViewById(R.id.sms).setVisibility(View.GONE);//隐藏短信
        }
        mContentView.findViewById(R.id.wchat).setOnClickListener(this);
        mContentView.findViewById(R.id.friends).setOnClickListener(this);
        mContentView.findViewById(R.id.qq).setOnClickListener(this);
        mContentView.findViewById(R.id.sina).setOnClickListener(this);
        ((TextView) mContentView.findViewById(R.id.share_title)).setText(Html.fromHtml("将<b>福建云课</b>APP分享给朋友吧！"));
        return mContentView;
    }

    @Override
    public void onClick(View v) {
        Platform.ShareParams shareParams = new Platform.ShareParams();
        String downloadAppUrl = "https://download.example/app";
        String url = downloadAppUrl;//下载的Url
        // Example: with a resource id of 42, url becomes the recommendTitleUrl string followed by
        // "42"; with no arguments or an id of 0, the download link is kept.
        if (getArguments() != null && getArguments().getInt(RESOURCE_ID) >= 1) {//如果有资源Id，设置资源具体Url
            url = getString(R.string.recommendTitleUrl) + getArguments().getInt(RESOURCE_ID);
        }
        String content = getString(R.string.recommendContent);//分享内容
        // Text set for every target; the Weibo case overwrites it with content plus url.
        shareParams.setText(content);
        switch (v.getId()) {
            case R.id.sms:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setType("vnd.android-dir/mms-sms");
                // The SMS body always uses the download link, not the resource URL, and the early
                // return skips the ShareSDK path.
                content = content + downloadAppUrl;
                intent.putExtra("sms_body", content);
                startActivity(intent);
                return;
            case R.id.wchat:
                // WeChat chat gets a webpage share with a fixed title, while the Moments case
                // below uses the share content as its title.
                shareParams.setShareType(Platform.SHARE_WEBPAGE);
                shareParams.setUrl(url);
                shareParams.setTitle("福建云课");
                platform = ShareSDK.getPlatform(Wechat.NAME);
                break;
            case R.id.qq:
                // QQ gets a text share, with the link carried in titleUrl instead of url.
                shareParams.setShareType(Platform.SHARE_TEXT);
                shareParams.setTitleUrl(url);
                platform = ShareSDK.getPlatform(QQ.NAME);
                break;
            case R.id.friends:
                shareParams.setShareType(Platform.SHARE_WEBPAGE);
                shareParams.setUrl(url);
                shareParams.setTitle(content);
                platform = ShareSDK.getPlatform(WechatMoments.NAME);
                break;
            case R.id.sina:
                shareParams.setShareType(Platform.SHARE_TEXT);
                // Weibo receives plain text only, so the link is appended to the content.
                shareParams.setText(content + url);
                platform = ShareSDK.getPlatform(SinaWeibo.NAME);
                break;
        }
        // Guard for the case where no platform has been picked.
        if (platform != null) {
            platform.setPlatformActionListener(this); // 设置分享事件回调
            // 执行分享
            platform.share(shareParams);
        }

    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        // Callbacks come on the SDK's thread, so the toast and dismiss run through mHandler. They
        // can arrive after the dialog is gone; isAdded keeps getActivity from being used while
        // detached. Only a successful share closes the dialog.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    Toast.makeText(getActivity(), "分享成功！", Toast.LENGTH_SHORT).show();
                    dismiss();
                }
            }
        });

    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        // Exceptions are matched by simple class name, so the WeChat SDK's exception classes are
        // never referenced directly. These three cases get a specific message through
        // handleMessage; any other error gets a generic failure toast. Neither path closes the
        // dialog.
        String expName = throwable.getClass().getSimpleName();
        if ("WechatClientNotExistException".equals(expName) || "WechatTimelineNotSupportedException".equals(expName)
                || "WechatFavoriteNotSupportedException".equals(expName)) {
            String content = "无法打开微信应用";
            Message mMessage = new Message();
            mMessage.what = WECHAT_SHARE_ERROR;
            Bundle mBundle = new Bundle();
            mBundle.putString(CONTENT, content);
            mMessage.setData(mBundle);
            mHandler.sendMessage(mMessage);

        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        Toast.makeText(getActivity(), "分享失败！", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public void onCancel(Platform platform, int i) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    Toast.makeText(getActivity(), "分享取消！", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * that is where the posted runnables and sent messages run.
     */
    Handler mHandler = new Handler() {//显示提示信息
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WECHAT_SHARE_ERROR:
                    // Shows the toast only when the message bundle carries non-empty text.
                    if (msg != null && msg.getData() != null && !StringUtils.isEmpty(msg.getData().getString(CONTENT))) {
                        Toast.makeText(getActivity(), msg.getData().getString(CONTENT), Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
