/*
 * Does one-time start-up work: sets the global image loader to cache in memory and on disk by
 * default, and creates the sync task helper bound to the application.
 */
package com.valteza.comm.test;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.valteza.comm.test.activity.imp.SyncTaskHelperImp;

/**
 * 应用启动时的一次性初始化：图片加载器与同步任务管理
 */
public class BaseCommInit {

    public void init(Application application) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(application)
                .defaultDisplayImageOptions(options)
                .build());
        // Called only for its side effect of creating the shared helper instance.
        SyncTaskHelperImp.getInstance(application);
    }
}
