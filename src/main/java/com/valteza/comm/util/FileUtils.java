/*
 * Static helpers that delete, create and copy files, and that split a file name from its directory
 * and suffix by string search. I/O exceptions are printed and reported as false.
 */
package com.valteza.comm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * 删除文件，或递归删除文件夹；null、"" 和不存在的路径返回 false
     */
    public static boolean deleteFile(String path) {
        if (StringUtils.isEmpty(path)) {
            return false;
        }
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        // listFiles is null for plain files, which ends the recursion; children are deleted first
        // because a non-empty directory cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Failures of children are ignored; only this file's own deletion decides the result.
        return file.delete();
    }

    /**
     * 创建空文件
     *
     * @param mkdirs 是否先创建上级目录
     */
    public static boolean createFile(String path, boolean mkdirs) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (mkdirs && parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            // False when the file already exists.
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean checkFileExists(String path) {
        return !StringUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * 复制文件，目标存在则覆盖，上级目录不存在则创建
     */
    public static boolean copyFile(String src, String dest) {
        File out = new File(dest);
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(src);
            // FileOutputStream truncates an existing target, which gives the overwrite.
            os = new FileOutputStream(out);
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IO.close(is);
            IO.close(os);
        }
    }

    /**
     * 后缀名，不带点，如 "png"；没有后缀时返回 ""
     */
    public static String getFileSuffix(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        // For "/a/b.tar.gz" this gives "gz", and the name without suffix is "b.tar"; for
        // ".nomedia" the suffix is "nomedia" and that name is "".
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * 不带目录和后缀的文件名
     */
    public static String getFileNameWithoutSuffix(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        // Cuts after the last '/' or '\\', whichever is later; with neither, both lastIndexOf
        // calls give -1 and the whole path is kept.
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }
}
