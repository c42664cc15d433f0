/*
 * Runs a Callable on a cached thread pool and hands its result to the main thread, after calling a
 * hook on the main thread first. The whole sequence is posted to the main looper, so onPreExecute
 * runs on the main thread even when async is called from another thread, and the background call
 * starts only after the hook returns. One shared instance owns the handler and the pool.
 */
package com.valteza.comm.net;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步执行：onPreExecute 在主线程，call 在后台线程，run(结果) 回到主线程；call 出错时结果为 null
 */
public class AsyncHelper {

    private static final AsyncHelper instance = new AsyncHelper();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static AsyncHelper getInstance() {
        return instance;
    }

    public <T> void async(final Callable<T> callable, final UIRunnable<T> runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                runnable.onPreExecute();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        T result = null;
                        // An exception from call is printed and swallowed, so run gets null, just
                        // as it would if call returned null.
                        try {
                            result = callable.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        final T t = result;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                runnable.run(t);
                            }
                        });
                    }
                });
            }
        });
    }

    public interface UIRunnable<T> {
        void onPreExecute();

        void run(T result);
    }
}
