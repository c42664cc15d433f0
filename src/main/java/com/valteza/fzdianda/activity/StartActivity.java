/*
 * Splash screen that shows an image chosen for the platform and requests storage permissions. When
 * both are granted, a one-time cleanup runs through AsyncHelper while the splash is held for at
 * least one second, then MainActivity opens and this activity finishes. A denial shows a toast and
 * finishes. All of this starts only when the current orientation already matches the one requested
 * for the platform; otherwise this onCreate starts nothing.
 */
package com.valteza.fzdianda.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.comm.util.FileUtils;
import com.valteza.fzdianda.MyApplication;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.utils.Platform;

import java.io.File;
import java.util.Random;
import java.util.concurrent.Callable;

import rx.functions.Action1;

public class StartActivity extends BaseFragmentActivity {
	/**
	 * One image per platform; it is set only in the pad and phone branches below.
	 */
	private int[] resIds;
	private ImageView iv_start;
	static String TAG = StartActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int platformType = Platform.getPlatformType();
		if (platformType == Platform.PLATFORM_PAD) {
			resIds = new int[]{R.drawable.start_img01};
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		//如果是phone端，屏幕方向为纵向
		else if (Platform.PLATFORM_PHONE == platformType) {
			resIds = new int[]{R.drawable.phone_start_img01};
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        // Full-screen hides the status bar while the splash is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_start);
		iv_start = (ImageView) findViewById(R.id.start_img);

		Random random = new Random();
		// nextInt(length) returns 0 to length-1, so with the one-element arrays above the index is
		// always 0.
		int index = random.nextInt(resIds.length);
		iv_start.setImageResource(resIds[index]);
		Configuration configuration = getResources().getConfiguration();
		// Guards the rest of onCreate: it runs only when the orientation already matches, such as
		// landscape on a pad or portrait on a phone.
		if ((configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && platformType == Platform.PLATFORM_PAD)
        ||(configuration.orientation == Configuration.ORIENTATION_PORTRAIT && Platform.PLATFORM_PHONE == platformType)) {
			// RxPermissions emits true only when both storage permissions are granted.
			RxPermissions.getInstance(this)
					.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					.subscribe(new Action1<Boolean>() {
						@Override
						public void call(Boolean granted) {
							if (granted) {
								AsyncHelper.getInstance().async(new Callable<Void>() {
									@Override
									public Void call() throws Exception {
										long time = SystemClock.elapsedRealtime();
										try {
											SharedPreferences settingsSP = getSharedPreferences(MyApplication.class.getName(), 0);
											PackageManager packageManager = getPackageManager();
											PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
											// A one-time migration for version code 17 and above.
											// It deletes the external "fzdianda" directory and
											// every app database, then sets "versionUpdate_17" so
											// it never runs again.
											if (packageInfo.versionCode >= 17 && !settingsSP.getBoolean("versionUpdate_17", false)) {
												FileUtils.deleteFile(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "fzdianda");
												for (String s :StartActivity.this.databaseList()) {
													Log.d(TAG, "删除数据库：" + s);
													StartActivity.this.deleteDatabase(s);
												}
												// Lists any databases left after deletion, for the
												// debug log.
												for (String s :StartActivity.this.databaseList()) {
													Log.d(TAG, "打印数据库：" + s);
												}
												settingsSP.edit().putBoolean("versionUpdate_17", true).commit();
											}
										} catch (PackageManager.NameNotFoundException e) {
											e.printStackTrace();
										}
										// Pads the splash to one second: cleanup taking 300 ms
										// sleeps 700 ms, and 1000 ms or more sleeps not at all.
										long dur = SystemClock.elapsedRealtime() - time;
										if (dur < 1000) {
											try {
												Thread.sleep(1000 - dur);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
										return null;
									}
								}, new AsyncHelper.UIRunnable<Void>() {
									@Override
									public void onPreExecute() {
									}

									@Override
									public void run(Void t) {
										// finish removes the splash from the back stack, so
										// pressing back in MainActivity does not return here.
										startActivity(new Intent(StartActivity.this, MainActivity.class));
										finish();
									}
								});
							} else {
								// Without storage access the app closes instead of going on to
								// MainActivity.
								Toast.makeText(StartActivity.this, "没读写权限", Toast.LENGTH_LONG).show();
								finish();
							}
						}
					});
		}
	}
}
