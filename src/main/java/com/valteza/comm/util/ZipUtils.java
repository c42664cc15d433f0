/*
 * Extracts a zip archive into a folder, refusing any entry whose path resolves outside it, and
 * reports success as a boolean instead of throwing.
 */
package com.valteza.comm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 压缩包工具
 */
public class ZipUtils {

    /**
     * 解压 zipPath 到 destDir，返回是否成功
     */
    public static boolean unzipFile(String zipPath, String destDir) {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(zipPath));
            byte[] buf = new byte[8192];
            // The trailing separator keeps a sibling such as out2 from passing the prefix check
            // for out.
            String destPath = new File(destDir).getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                String filePath = file.getCanonicalPath();
                // The second test lets an entry that resolves to destDir itself through; a
                // rejected entry ends the whole extraction and returns false, leaving files
                // written so far.
                if (!filePath.startsWith(destPath) && !(filePath + File.separator).equals(destPath)) {
                    throw new IOException("Entry outside target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // File entries may come before their folders' entries, so the parents are made
                // here.
                file.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(file);
                try {
                    int len;
                    while ((len = zis.read(buf)) != -1) {
                        os.write(buf, 0, len);
                    }
                } finally {
                    IO.close(os);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IO.close(zis);
        }
    }
}
