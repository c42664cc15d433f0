/*
 * Shows which third-party accounts (QQ, WeChat, Sina Weibo) are bound to the user and lets each
 * one be bound or unbound. refresh loads the binding list from ClientApi on an IO thread, and
 * layoutView then fills recordIds and sets each row's text and selected state. A tap looks up that
 * type's record id. If the id is positive, loginPlatform removes the SDK account and calls
 * cancelThirdBinding; otherwise it authorises the platform through mPaListener, and binding posts
 * the SDK's user id, token, name and icon to the server. Both paths close the progress dialog
 * through setConfiguration and reload the list after a successful server reply.
 */
package com.valteza.fzdianda.fragment;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.comm.util.StringUtils;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.Result;
import com.valteza.fzdianda.bean.user.ThirdBindingListResult;
import com.valteza.fzdianda.utils.HelperUtils;

import java.util.HashMap;
import java.util.Map;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ThirdBindingFragment extends ProgressFragment implements View.OnClickListener {
    private View mContentView;//视图布局
    private ClientApi service;
    private ImageView iv_qq_icon, iv_wchat_icon, iv_sina_icon;
    private ImageView iv_qq_btn, iv_wchat_btn, iv_sina_btn;
    private TextView tv_qq_state, tv_wchat_state, tv_sina_state;
    private ThirdBindingListResult result;
    /**
     * Maps an identity type ("QQ", "WEIXIN", "WEIBO") to the server's binding record id; rebuilt
     * by every layoutView and read by onClick.
     */
    private Map<String, Integer> recordIds;
    /**
     * These strings are compared with identityType from the list and sent to the server as
     * bindingType.
     */
    public final static String TYPE_QQ = "QQ";//qq登录
    public final static String TYPE_WEIXIN = "WEIXIN";//微信登录
    public final static String TYPE_WEIBO = "WEIBO";//新浪微博登录
    /**
     * Values for type, which loginPlatform uses to choose the SDK platform.
     */
    public final static int ACCOUNT_QQ = 0;
    public final static int ACCOUNT_WCHAT = 1;
    public final static int ACCOUNT_SINA = 2;
    String bindingType;
    /**
     * True from onActivityCreated until onDestroyView. Network callbacks can arrive when no view
     * exists, so refresh and layoutView touch the views only while this is set.
     */
    private boolean createView = false;
    int type = -1;//绑定类型
    /**
     * A value above 0 means the tapped account is already bound and will be unbound; -1 means it
     * will be bound.
     */
    int recordId = -1;//解绑记录id
    Platform platform;//第三方平台账号
    /**
     * Set by setPortrait from recordId. It selects authorise or unbind in loginPlatform, and
     * setConfiguration restores landscape only when it is true.
     */
    boolean isBinding = false;
    ProgressDialog progressDialog;//进度条
    /**
     * Captured in setPortrait before the SDK flow starts and read back by setConfiguration.
     */
    int orientation;//屏幕方向

    final int WECHAT_LOGIN_ERROR = 1;
    final String CONTENT = "content";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareSDK.initSDK(getActivity());//初始化ShareSDK
        // Created before refresh because the load's callbacks go through layoutView, which clears
        // this map.
        recordIds = new HashMap<>();
        service = ClientApiProvider.getInstance().getClientApi();
        // Loading starts before any view exists; if it finishes first, layoutView leaves the views
        // alone because createView is still false.
        refresh();
        // The override makes the dialog non-cancelable every time it is shown, so setPortrait
        // re-enables cancel for WeChat only after calling show.
        progressDialog = new ProgressDialog(getActivity()) {//dialog加载中
            @Override
            public void show() {
                setCancelable(false);
                super.show();
            }
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_thirdbinding, container, false);
        tv_qq_state = (TextView) mContentView.findViewById(R.id.tv_qq_state);
        tv_wchat_state = (TextView) mContentView.findViewById(R.id.tv_wchat_state);
        tv_sina_state = (TextView) mContentView.findViewById(R.id.tv_sina_state);
        iv_qq_icon = (ImageView) mContentView.findViewById(R.id.iv_qq_icon);
        iv_wchat_icon = (ImageView) mContentView.findViewById(R.id.iv_wchat_icon);
        iv_sina_icon = (ImageView) mContentView.findViewById(R.id.iv_sina_icon);
        iv_qq_btn = (ImageView) mContentView.findViewById(R.id.iv_qq_btn);
        iv_wchat_btn = (ImageView) mContentView.findViewById(R.id.iv_wchat_btn);
        iv_sina_btn = (ImageView) mContentView.findViewById(R.id.iv_sina_btn);
        iv_qq_btn.setOnClickListener(this);
        iv_wchat_btn.setOnClickListener(this);
        iv_sina_btn.setOnClickListener(this);
        // The superclass builds ProgressFragment's own container; the inflated layout is attached
        // later in onActivityCreated.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(mContentView);
        createView = true;//布局已创建
    }

    /**
     * 是否有数据
     */
    private boolean hasData() {
        return result != null;
    }

    @Override
    public void refresh() {
        super.refresh();
        // The loading state appears only when a view exists and nothing has been loaded yet; on a
        // reload, the list already shown stays visible.
        if (createView && !hasData()) {//如果有布局页面的情况，但没数据
            setContentEmpty(true);//list数据为空情况
            setContentShown(false);//正在加载
        }
        service.getThirdBindingList(HelperUtils.getUserId())//
                .subscribeOn(Schedulers.io())//
                .observeOn(AndroidSchedulers.mainThread())//
                .subscribe(new Observer<ThirdBindingListResult>() {
                    @Override
                    public void onCompleted() {
                        // Completion and error both go to layoutView, so the loading state always
                        // ends either in content or in the network-error view.
                        layoutView();
                    }

                    @Override
                    public void onError(Throwable e) {
                        layoutView();
                    }

                    @Override
                    public void onNext(ThirdBindingListResult coursesResult) {
                        // Only msg.type 0 replaces result, so a failed reload keeps the last good
                        // list on screen.
                        if (coursesResult != null && coursesResult.msg != null && coursesResult.msg.type == 0) {
                            result = coursesResult;
                        }
                    }
                });
    }


    private void layoutView() {
        // Cleared first so that an account unbound since the last load loses its record id.
        recordIds.clear();
        if (createView) {
            if (hasData()) {
                //设置绑定记录，绑定完后需要刷新
                boolean qq = false;
                boolean wchat = false;
                boolean sina = false;
                // Example: a list holding one QQ entry with id 7 gives recordIds {QQ=7}, marks QQ
                // as bound and leaves WeChat and Weibo unbound.
                for (ThirdBindingListResult.Lists lists : result.list) {
                    recordIds.put(lists.identityType, lists.id);//参数设置绑定记录id
                    if (TYPE_QQ.equals(lists.identityType)) {
                        qq = true;//绑定qq
                    } else if (TYPE_WEIXIN.equals(lists.identityType)) {
                        wchat = true;//绑定微信
                    } else if (TYPE_WEIBO.equals(lists.identityType)) {
                        sina = true;//绑定weibo
                    }
                }

                initBindingState(qq, wchat, sina);//数据初始化
                setContentEmpty(false);//listView有数据情况
                setContentShown(true);//list显示，网络加载完成

            } else {
                // Reached only while no successful load has ever happened.
                setContentEmpty(true);
                setNetworkError(true);//网络加载失败
            }
        }
    }

    /**
     * 初始化数据，加载绑定状态
     */
    private void initBindingState(boolean qq, boolean wchat, boolean sina) {

        initView(qq, tv_qq_state, iv_qq_icon, iv_qq_btn);
        initView(wchat, tv_wchat_state, iv_wchat_icon, iv_wchat_btn);
        initView(sina, tv_sina_state, iv_sina_icon, iv_sina_btn);

    }

    /**
     * 初始化状态
     */
    private void initView(boolean isBinding, TextView tv, ImageView icon, ImageView btn) {

        if (isBinding) {
            tv.setText(getString(R.string.binded));
        } else {
            tv.setText(getString(R.string.unbinding));
        }
        // Icon and button carry the bound state as their selected flag.
        icon.setSelected(isBinding);
        btn.setSelected(isBinding);

    }

    @Override
    public void onDestroyView() {
        // Cleared before the view is torn down, so network results that arrive later skip all view
        // updates.
        createView = false;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_qq_btn:
                type = ACCOUNT_QQ;
                bindingType = TYPE_QQ;
                break;
            case R.id.iv_wchat_btn:
                type = ACCOUNT_WCHAT;
                bindingType = TYPE_WEIXIN;
                break;
            case R.id.iv_sina_btn:
                type = ACCOUNT_SINA;
                bindingType = TYPE_WEIBO;
                break;
            default:
                break;
        }
        // Example: with recordIds {WEIXIN=12}, a WeChat tap sets recordId to 12 (unbind) and a QQ
        // tap sets it to -1 (bind).
        if (recordIds.containsKey(bindingType)) {
            recordId = recordIds.get(bindingType);
        } else {
            recordId = -1;
        }
        // Must run before loginPlatform, because setPortrait decides isBinding from recordId.
        setPortrait();
        loginPlatform(type);
    }

    /**
     * 登录平台
     */
    private void loginPlatform(int type) {
        switch (type) {
            case ACCOUNT_QQ:
                platform = ShareSDK.getPlatform(QQ.NAME);
                break;
            case ACCOUNT_WCHAT:
                platform = ShareSDK.getPlatform(Wechat.NAME);
                break;
            case ACCOUNT_SINA:
                platform = ShareSDK.getPlatform(SinaWeibo.NAME);
                break;
            default:
                break;
        }
        if (isBinding) {//区分是解绑还是绑定
            platform.setPlatformActionListener(mPaListener);//设置登录监听
            platform.authorize();//授权
        } else {
            // Drops the SDK's stored authorisation for this platform locally, then asks the server
            // to delete the binding record.
            platform.removeAccount(true);//移除授权资料
            cancelBinding();//取消绑定

        }
    }

    /**
     * Receives the result of authorize; success goes on to the server binding call, while error
     * and cancel only close the progress dialog and report.
     */
    private PlatformActionListener mPaListener = new PlatformActionListener() {
        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            Log.d("login--mPaListener", "onComplete=" + (platform == null ? "null" : platform.getDb().getUserId()));

            // Authorisation can return after the fragment has left its activity; binding and its
            // toasts need an attached activity.
            if (isAdded()) {
                binding();
            }
        }

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            Log.d("login--mPaListener", "onError==" + (platform.getDb() == null ? null : platform.getDb().getUserId()) + "---error=" + throwable.toString());
            // Matched by simple class name, as in the share dialog; any other error closes the
            // progress dialog without a toast.
            String expName = throwable.getClass().getSimpleName();
            if ("WechatClientNotExistException".equals(expName) || "WechatTimelineNotSupportedException".equals(expName)
                    || "WechatFavoriteNotSupportedException".equals(expName)) {
                String content = "无法打开微信应用";
                Message mMessage = new Message();
                mMessage.what = WECHAT_LOGIN_ERROR;
                Bundle mBundle = new Bundle();
                mBundle.putString(CONTENT, content);
                mMessage.setData(mBundle);
                mHandler.sendMessage(mMessage);
            }
            setConfiguration();
        }

        @Override
        public void onCancel(Platform platform, int i) {
            setConfiguration();
            Log.d("login--mPaListener", "onCancel");
            // Like onError's message, the toast goes through mHandler, off the SDK callback thread.
            final String content = platform.getName() + "登录取消";
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), content, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    Handler mHandler = new Handler() {//显示提示信息
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WECHAT_LOGIN_ERROR:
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

    /**
     * 记录屏幕方向并显示进度框
     */
    private void setPortrait() {
        // Records the current orientation so that setConfiguration can restore landscape
        // afterwards.
        orientation = getResources().getConfiguration().orientation;
        if (recordId > 0) {//cancel
            isBinding = false;
            progressDialog.setMessage("取消绑定中...");
        } else {//binding
            isBinding = true;
            progressDialog.setMessage("绑定中...");
        }
        progressDialog.show();
        // Must follow show, because the overridden show resets the dialog to non-cancelable.
        if (ACCOUNT_WCHAT == type) {//微信登录时进度框可取消
            progressDialog.setCancelable(true);
        } else {
            progressDialog.setCancelable(false);
        }


    }

    /**
     * 关闭进度框并恢复屏幕方向
     */
    private void setConfiguration() {
        progressDialog.dismiss();
        // Applies only after a bind attempt that started in landscape; landscape is requested
        // first, then sensor rotation is handed back.
        if (Configuration.ORIENTATION_LANDSCAPE == orientation && isBinding) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);//恢复按传感器旋转
        }
    }

    /**
     * 绑定
     */
    private void binding() {//绑定
        // The SDK's stored data for the platform that was just authorised.
        PlatformDb platformDb = platform.getDb();
        if (platform != null && platformDb != null) {
            String icon = platformDb.getUserIcon();//头像
            int index;
            if (icon == null) {
                index = -1;
            } else {
                // Example: a QQ icon ".../abc/40" has its last slash found, is cut to ".../abc"
                // and becomes ".../abc/100".
                index = icon.lastIndexOf("/");
            }
            // Requiring index > 0 skips a null icon and an icon whose only slash is its first
            // character; other platforms keep their icon URL unchanged.
            if (index > 0 && type == ACCOUNT_QQ) {
                icon = icon.substring(0, index);
                icon = icon + "/100";
            }
            service.thirdBinding(HelperUtils.getUserId(), platformDb.getUserId(), platformDb.getToken(), bindingType, platformDb.getUserName(), icon)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Result>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {//绑定失败
                            setConfiguration();
                            Toast.makeText(getActivity(), "绑定失败", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onNext(Result result) {//绑定结果
                            // Closes the progress dialog before any result is reported; only
                            // msg.type 0 counts as success and triggers a reload.
                            setConfiguration();
                            if (result != null && result.msg != null) {
                                if (result.msg.type == 0) {
                                    refresh();//重新刷新页面
                                    Toast.makeText(getActivity(), "绑定成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), result.msg.content, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getActivity(), "绑定失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), "第三方登录失败，请重试", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 某些账号解绑
     */
    private void cancelBinding() {
        // Sends the record id chosen in onClick; it is reached only when setPortrait found
        // recordId above 0.
        service.cancelThirdBinding(recordId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Result>() {
            @Override
            public void onCompleted() {

                // Runs after onNext, so the list reloads once the call finishes, whatever the
                // server answered.
                refresh();//重新刷新页面

            }

            @Override
            public void onError(Throwable e) {
                setConfiguration();
                Toast.makeText(getActivity(), "取消绑定失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(Result result) {
                // Closes the progress dialog before any result is reported; the server's own
                // message text is shown when msg.type is not 0.
                setConfiguration();
                if (result != null && result.msg != null) {
                    if (result.msg.type == 0) {
                        refresh();//重新刷新页面
                        Toast.makeText(getActivity(), "取消绑定成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), result.msg.content, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(getActivity(), "取消绑定失败", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

}
