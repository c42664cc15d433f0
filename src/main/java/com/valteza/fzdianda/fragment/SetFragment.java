/*
 * Shows the settings screen. onCreate subscribes to a SQLBrite query for the current user and
 * keeps the latest row in mUser. onViewCreated shows the cache size and sets the Wi-Fi-only and
 * push toggles from AppSetting, and each change is saved back; the push toggle also stops or
 * resumes JPush. The account and card binding rows need a logged-in user, judged by
 * HelperUtils.getUserId(mUser) not being -1, and otherwise start login. The cache row asks for
 * confirmation before clearing.
 */
package com.valteza.fzdianda.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.fzdianda.AppSetting;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.activity.ContainerActivity;
import com.valteza.fzdianda.activity.ContainerActivity2;
import com.valteza.fzdianda.activity.MyDialog;
import com.valteza.fzdianda.db.MySQLiteManager;
import com.valteza.fzdianda.db.User;
import com.valteza.fzdianda.utils.HelperUtils;
import com.zcw.togglebutton.ToggleButton;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

//设置页面

public class SetFragment extends Fragment implements View.OnClickListener {

    private ToggleButton tb_wifi_download;
    private TextView tv_fileSize;
    private MyDialog myDialog;
    /**
     * A live query of the current user; every emission replaces mUser, and it is cancelled in
     * onDestroyView.
     */
    private Subscription QueryCurrentUserSubscription;
    /**
     * Null until the first emission; the login checks in onClick pass it as-is to
     * HelperUtils.getUserId.
     */
    private User mUser;
    private ToggleButton tb_receive_push;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myDialog = new MyDialog();
        BriteDatabase db = MySQLiteManager.getInstance().getBriteDatabase();
        // Observed on the main thread, so mUser is written on the same thread that reads it in
        // onClick.
        QueryCurrentUserSubscription = User.createQueryCurrentUser(db)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        mUser = user;
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tv_fileSize = (TextView) view.findViewById(R.id.tv_filesize);
        tb_wifi_download = (ToggleButton) view.findViewById(R.id.only_wifi_download);
        tb_receive_push = (ToggleButton) view.findViewById(R.id.receive_message);
        long size = AppSetting.getCacheFileSize();
        tv_fileSize.setText(HelperUtils.getFileSize(size));
        // Both toggles are set before their listeners are attached, so the initial state is not
        // saved back or sent to JPush.
        if (AppSetting.getIsOnlyWifiDownloadResources(getActivity()))
            tb_wifi_download.setToggleOn();
        else
            tb_wifi_download.setToggleOff();
        if (AppSetting.getIsReceivePush(getActivity()))
            tb_receive_push.setToggleOn();
        else
            tb_receive_push.setToggleOff();
        tb_wifi_download.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                AppSetting.saveIsOnlyWifiDownloadResources(getActivity(), on);
            }
        });
        tb_receive_push.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                // The choice is saved first and then read back to decide. Push is resumed only if
                // it is stopped, and stopped only if it is running.
                AppSetting.saveIsReceivePush(getActivity(), on);
                if (AppSetting.getIsReceivePush(getActivity())) {
                    if (JPushInterface.isPushStopped(getActivity()))
                        JPushInterface.resumePush(getActivity());
                } else {
                    if (!JPushInterface.isPushStopped(getActivity()))
                        JPushInterface.stopPush(getActivity());
                }
            }
        });
        view.findViewById(R.id.llyt_account_binding).setOnClickListener(this);
        view.findViewById(R.id.llyt_card_binding).setOnClickListener(this);
        view.findViewById(R.id.llyt_cache).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // The default intent targets ContainerActivity, which card binding uses; account binding
        // replaces it with ContainerActivity2.
        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        String title = "";
        String className = "";
        switch (v.getId()) {
            case R.id.llyt_account_binding:
                // A user id of -1 means nobody is logged in: login is started and the method
                // returns without opening the screen.
                if (HelperUtils.getUserId(mUser) == -1) {
                    HelperUtils.login(getActivity());
                    return;
                }
                intent = new Intent(getActivity(), ContainerActivity2.class);
                title = getString(R.string.third_binding);
                className = ThirdBindingFragment.class.getName();
                break;
            case R.id.llyt_card_binding:
                if (HelperUtils.getUserId(mUser) == -1) {
                    HelperUtils.login(getActivity());
                    return;
                }
                title = getString(R.string.card_binding);
                className = CardBindingFragment.class.getName();
                break;
            case R.id.llyt_cache:
                // The cache row returns early because the dialog handles it. The size label is
                // refreshed only when clearCacheFile reports success.
                myDialog.setContent("确定清除缓存文件？")
                        .setPositive("清除", new MyDialog.OnClickPositiveListener() {
                            @Override
                            public void onClickPositive() {
                                boolean isSuccess = AppSetting.clearCacheFile();
                                if (isSuccess) {
                                    tv_fileSize.setText(HelperUtils.getFileSize(AppSetting.getCacheFileSize()));
                                }
                            }
                        }).setNegative("取消", null)
                        .show(getChildFragmentManager(), "");
                return;
        }
        // The extras tell the container activity which fragment to host and what title to show.
        intent.putExtra("title", title);
        intent.putExtra("className", className);
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        // Unsubscribes only when the query is still active.
        if (!QueryCurrentUserSubscription.isUnsubscribed())
            QueryCurrentUserSubscription.unsubscribe();
        super.onDestroyView();
    }

}
