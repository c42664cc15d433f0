/*
 * A null-tolerant close for finally blocks, so stream code does not need a nested try around each
 * close.
 */
package com.valteza.comm.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * 流关闭工具
 */
public class IO {

    /**
     * 关闭流，null 和关闭时的异常都被忽略
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
