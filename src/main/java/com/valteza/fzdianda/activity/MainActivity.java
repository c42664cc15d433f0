/*
 * Shows the main screen inside a sliding side menu, routes the launching intent, and checks the
 * server for a newer build. onCreate fixes the orientation per platform, tints the status bar,
 * matches the push service to the saved setting, and builds the menu. It then routes the intent: a
 * positive "type" extra or a data URI each opens ContainerActivity. Next it builds a Retrofit
 * client with a persisted cookie jar and asks for version details. A newer Android version code
 * shows a MyDialog whose download button queues the APK through the sync task helper. onNewIntent
 * repeats the intent routing, so both entry paths share pushMessageOperate and resetPassword.
 */
package com.valteza.fzdianda.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.fzdianda.AppSetting;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.bean.AppVersionResult;
import com.valteza.fzdianda.fragment.LoginFragment;
import com.valteza.fzdianda.fragment.NoticeFragment;
import com.valteza.fzdianda.utils.HelperUtils;
import com.valteza.fzdianda.utils.Platform;
import com.valteza.fzdianda.utils.ValtezaConfig;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MainActivity extends BaseFragmentActivity{
    /**
     * Created in onCreate; getSlidingMenu, toggle and closeMenu read it directly, so they work
     * only after onCreate has run.
     */
    private SlidingMenu menu;
    private View leftView;

    private ClientApi clientApi;

    /**
     * Null until onCreate looks it up by the custom service name "synctask_service"; the download
     * button passes it to HelperUtils.downloadAPP to queue the APK.
     */
    private SyncTaskHelper syncTaskHelper = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once and reused for the menu offset below, where any type other than pad takes the
        // phone-style quarter-width branch.
        int platformType = Platform.getPlatformType();
        if (platformType == Platform.PLATFORM_PAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        //如果是phone端，屏幕方向为纵向
        else if (Platform.PLATFORM_PHONE == platformType) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.statusBar);

        setContentView(R.layout.activity_main);

        //推送服务
        if(AppSetting.getIsReceivePush(this)) {
            // The push service is only stopped or resumed when its current state differs from the
            // saved setting, so a repeated onCreate issues no redundant calls.
            if(JPushInterface.isPushStopped(this))
                JPushInterface.resumePush(this);
        }  else {
            if(!JPushInterface.isPushStopped(this))
                JPushInterface.stopPush(this);
        }



        menu = new SlidingMenu(this);
        menu.setFadeEnabled(false);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // Pixels of the content left showing when the menu is open: a 1200 px wide pad gives
        // 1200*2/3 = 800, and a 1080 px phone gives 1080/4 = 270.
        int behindOffWith;
        if (platformType == Platform.PLATFORM_PAD) {
            behindOffWith = getWindow().getWindowManager().getDefaultDisplay().getWidth() * 2 / 3;
        } else {
            behindOffWith = getWindow().getWindowManager().getDefaultDisplay().getWidth() / 4;
        }
        // A width of 0 would give offset 0, so the dimension resource R.dimen.MenuOffset is used
        // instead.
        if (behindOffWith > 0 ) {
            menu.setBehindOffset(behindOffWith);
        } else {
            menu.setBehindOffsetRes(R.dimen.MenuOffset);
        }
        // SLIDING_CONTENT makes only the content area slide, not the window decor, over the menu
        // layout inflated from left_residemenu.
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.left_residemenu);

        // The canvas transformer and the open and close listeners are empty, so opening the menu
        // has no extra animation and no side effect.
        menu.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
            @Override
            public void transformCanvas(Canvas canvas, float percentOpen) {
            }
        });
        menu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            @Override
            public void onClose() {
            }
        });
        menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
            }
        });

        // Intent routing runs after the menu exists; resetPassword clears the intent's data once
        // handled so the same URI is not routed twice.
        pushMessageOperate();
        resetPassword();

        syncTaskHelper = (SyncTaskHelper) getSystemService("synctask_service");

        //创建保存cookie的对象
        ClearableCookieJar cookieJar = new
                PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(this));
        //日志
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BASIC logs only request and response lines with their sizes, without headers or bodies.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        //客户端
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("fzdianda.versionHost", "https://api.example"))
                .client(new OkHttpClient.Builder().addNetworkInterceptor(logging).cookieJar(cookieJar).build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();

        clientApi = retrofit.create(ClientApi.class);

        // Asynchronous; onCreate carries on at once and any update dialog appears later on the
        // main thread.
        checkAppVersion();

        // On API 23 and above, the system write-settings screen opens on each onCreate for as long
        // as the permission is not granted.
        if (Build.VERSION.SDK_INT >=23) {
            if (!Settings.System.canWrite(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Fetches on the io scheduler and handles the result on the main thread. The loop takes the
     * first "android" entry whose code is above the installed versionCode: with 20 installed and
     * entries "19", "21", "22", it stops at 21. An entry whose code is not numeric throws inside
     * the try block and is skipped.
     */
    private void checkAppVersion() {

        clientApi.checkAppVersion()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<AppVersionResult>() {
                    @Override
                    public void call(AppVersionResult t) {
                        // A nonzero resultCode or a null result list ends the check with no
                        // dialog.
                        if (t == null || t.resultCode != 0) return;
                        if (t.result == null) return;

                        boolean hasNewVerion = false;
                        int verionCode = 0;
                        String verionName = "";
                        String remark = "";
                        String downloadPath = "";

                        for (AppVersionResult.Details details : t.result) {
                            // The type is lowercased first, so "Android" and "ANDROID" also match.
                            if (!"android".equals(details.type.toLowerCase())) continue;
                            try {
                                // verionCode keeps the last parsed value even when no entry is
                                // newer, but it is only read when hasNewVerion is true, where it
                                // is the matching entry's code.
                                verionCode = Integer.parseInt(details.verionCode);
                                if (verionCode > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) {
                                    hasNewVerion = true;

                                    verionName = details.verionName;
                                    remark = details.remark;
                                    downloadPath = details.downloadPath;

                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (hasNewVerion) {
                            // Final copies let the anonymous click listener below capture these
                            // values.
                            final String _verionCode = "" + verionCode;
                            final String _verionName = verionName;
                            final String _remark = remark;
                            final String _downloadPath = downloadPath;

                            MyDialog myDialog = new MyDialog();
                            myDialog.setContent("发现新版本 " + _verionName + "\n更新内容：" + _remark)
                                    .setPositive(getString(R.string.download), new MyDialog.OnClickPositiveListener() {
                                        @Override
                                        public void onClickPositive() {
                                            String packageName = getPackageName();
                                            // The file name is the last segment of the package
                                            // name plus the version code, so
                                            // "com.valteza.fzdianda" with code 21 gives
                                            // "fzdianda21.apk" in the configured download
                                            // directory.
                                            String name = packageName.substring(packageName.lastIndexOf(".") + 1);
                                            HelperUtils.downloadAPP(syncTaskHelper, _downloadPath, new File(new File(ValtezaConfig.getInstance().getDownloadPath()), name+_verionCode+".apk").getPath());
                                            Toast.makeText(MainActivity.this, "已添加后台下载", Toast.LENGTH_LONG).show();
                                        }
                                    }).setNegative("取消", null)
                                    .show(getSupportFragmentManager(), "");
                        }

                    }
                }, new Action1<Throwable>() {
                    // Network and parsing errors end here, and no dialog is shown.
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    // 推送或者跳转激活页面判断标识
    int type = -1;
    /**
     * setIntent is needed because pushMessageOperate and resetPassword read getIntent(); without
     * it they would see the original launch intent, not this one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        pushMessageOperate();
        resetPassword();
    }

    /**
     * Any data URI on the intent opens the login fragment in ContainerActivity, passing the URI
     * along.
     */
    private void resetPassword() {
        Intent intent = getIntent();
        Uri uri = intent == null ? null : intent.getData();
        if (uri != null) {
            Intent launcInten = new Intent(this, ContainerActivity.class);
            launcInten.setData(uri);
            launcInten.putExtra("title", getString(R.string.login));
            launcInten.putExtra("className", LoginFragment.class.getName());
            startActivity(launcInten);
            // Clearing the data keeps a later call with the same intent, such as from onNewIntent,
            // from opening the login screen again.
            intent.setData(null);
        }
    }

    // 推送消息处理
    public void pushMessageOperate(){
        // 推送消息点击状态
        type = getIntent().getIntExtra("type", -1);
        // Any positive type starts ContainerActivity, but only type 2 adds the notice title and
        // fragment class; other positive values start it with no extras.
        if (type > 0) {
            Intent intenNitif = new Intent(this, ContainerActivity.class);
            switch (type) {
                case 2:
                    // 通知列表
                    intenNitif.putExtra("title", getString(R.string.notice));
                    intenNitif.putExtra("className", NoticeFragment.class.getName());
                    break;
                default:
                    break;
            }
            type = -1;
            startActivity(intenNitif);
        }
    }

    public SlidingMenu getSlidingMenu() {return menu;}

    /**
     * Both toggle overloads open a closed menu or close an open one; the no-argument forms
     * animate.
     */
    public void toggle() {toggle(true);}

    public void toggle(boolean animate) {menu.toggle(animate);}

    public void closeMenu() {closeMenu(true);}

    /**
     * showContent closes the menu and brings the main content back into view.
     */
    public void closeMenu(boolean animate) {menu.showContent(animate);}
}
