/*
 * Computes MD5 digests of a file, over an inclusive byte range or the whole file, and returns them
 * as 32-character lowercase hex strings. The whole-file overload delegates to the range overload.
 * That overload streams the bytes through MessageDigest and passes the 16-byte digest to
 * byteToHexString. Any exception yields null.
 */
package com.valteza.epub3reader.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class MD5 {

    /**
     * Lookup table indexed by a 4-bit value from 0 to 15, giving its lowercase hex character.
     */
    static char[] hexdigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * 调用Java方法实现MD5,如果出现异常，返回null,否则返回MD5字符串
     *
     * @param startPos 起始位置
     * @param endPos   结束位置
     */
    public static String getMD5(File f, long startPos, long endPos) {
        MessageDigest md;
        FileInputStream in = null;
        String str = null;
        try {

            md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(f);
            in.skip(startPos);
            byte[] buffer = new byte[2048];
            int len;
            // Both ends are inclusive. For example, startPos 0 and endPos 4999 give 5000 bytes,
            // fed as 2048, then 2048, then the final 904 before the loop breaks.
            long length = endPos - startPos + 1;//需要读取的长度
            while ((len = in.read(buffer)) != -1) {
                if (length <= 2048) {
                    md.update(buffer, 0, (int) length);
                    break;
                } else {
                    length -= 2048;
                    md.update(buffer, 0, len);
                }
            }
            byte[] b = md.digest();
            str = byteToHexString(b);
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return str;
    }

    /**
     * 整个文件的md5
     */
    public static String getMD5(File f) {
        // The range ends at length minus one because endPos is inclusive; an empty file gives a
        // length of 0 and the digest of no bytes.
        return getMD5(f, 0, f.length() - 1);
    }

    private static String byteToHexString(byte[] tmp) {
        String s;
        // 用字节表示就是 16 个字节
        char str[] = new char[16 * 2]; // 每个字节用 16 进制表示的话，使用两个字符，
        // 所以表示成 16 进制需要 32 个字符
        int k = 0; // 表示转换结果中对应的字符位置
        for (int i = 0; i < 16; i++) { // 从第一个字节开始，对 MD5 的每一个字节
            // 转换成 16 进制字符的转换
            byte byte0 = tmp[i]; // 取第 i 个字节
            // The shift binds tighter than the mask, so the sign-extended byte is shifted and then
            // masked: 0xAB gives 'a' here and 'b' on the next line.
            str[k++] = hexdigits[byte0 >>> 4 & 0xf]; // 取字节中高 4 位的数字转换
            str[k++] = hexdigits[byte0 & 0xf]; // 取字节中低 4 位的数字转换
        }
        s = new String(str); // 换后的结果转换为字符串
        return s;
    }
}
