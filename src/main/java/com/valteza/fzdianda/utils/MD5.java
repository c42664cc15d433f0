/*
 * Computes a file's MD5 as 32 lowercase hex characters. The file is read in 2048-byte chunks into
 * a MessageDigest, and the 16-byte digest is turned into text through the hexdigits table. Any
 * exception, such as a missing file, prints its stack trace and makes the result null; the stream
 * is closed in finally either way.
 */
package com.valteza.fzdianda.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class MD5 {

    /**
     * 获得文件的MD5
     * @return MD5 length:32
     */
    public static String getMD5(File file) {
        long timeStart;
        MessageDigest md;
        FileInputStream fis = null;
        byte[] buffer = new byte[2048];
        int length = -1;
        String md5 = null;
        byte[] fileMD5;
        try {
            md = MessageDigest.getInstance("MD5");//单独创建md
            fis = new FileInputStream(file);
            timeStart = System.currentTimeMillis();
            while ((length = fis.read(buffer)) != -1) {
                md.update(buffer, 0, length);
            }
            fileMD5 = md.digest();//取MD5.digest中的数组
            md5 = byteToHexString(fileMD5);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return md5;
    }

    static char[] hexdigits = {'0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * 长度为16的byte数组MD5转化为32位字符串 
     * @param bytes 要转换的byte数组
     * @return
     */
    private static String byteToHexString(byte[] bytes) {
        // An MD5 digest is always 16 bytes, so the loop reads exactly 16 and writes two characters
        // each, the high nibble first. For example, the byte 0xA5 gives 'a' then '5'.
        char str[] = new char[16 * 2];
        int k = 0;//用来转换byte数组中的每个byte
        for (int i = 0; i < 16; i++) {
            byte byte0 = bytes[i];
            str[k++] = hexdigits[byte0 >>> 4 & 0xf];
            str[k++] = hexdigits[byte0 & 0xf];
        }
        return new String(str);
    }
}
