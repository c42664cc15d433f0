/*
 * Adapts a SimpleCallable to SyncTask by forwarding call, stop and delete to it and storing the
 * listener inside it. The callable reports through its own stateChange and paramChange, which do
 * nothing until a listener is set.
 */
package com.valteza.comm.sync.imp.synctask;

import com.valteza.comm.sync.SyncTask;

import java.util.concurrent.Callable;

/**
 * 把 SimpleCallable 包装成 SyncTask
 */
public class SimpleSyncTask<T> implements SyncTask<T> {
    private final SimpleCallable<T> callable;

    public SimpleSyncTask(SimpleCallable<T> callable) {
        this.callable = callable;
    }

    @Override
    public T call() throws Exception {
        return callable.call();
    }

    @Override
    public void stop() {
        callable.stop();
    }

    @Override
    public void delete() {
        callable.delete();
    }

    @Override
    public void setListener(Listener listener) {
        callable.listener = listener;
    }

    public static abstract class SimpleCallable<T> implements Callable<T> {
        /**
         * volatile and read once into a local, so a listener cleared from another thread between
         * the null check and the call does not cause a NullPointerException.
         */
        private volatile Listener listener;

        public abstract void stop();

        public abstract void delete();

        public void stateChange(SyncTask.State state, int progress) {
            Listener l = listener;
            if (l != null) {
                l.stateChange(state, progress);
            }
        }

        public void paramChange(ParamBean paramBean) {
            Listener l = listener;
            if (l != null) {
                l.paramChange(paramBean);
            }
        }
    }
}
