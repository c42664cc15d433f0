/*
 * Streams a file through an XOR keystream in 8 KB blocks; encrypt and decrypt share transform
 * because XORing twice with the same stream restores the input. The position counter is a long
 * that runs across blocks, so the stream does not restart at each buffer.
 */
package com.valteza.comm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * 文件加解密。第 i 个字节与由密钥第 (i % 密钥长度) 个字节、标志数组第 (i % 数组长度) 项和位置 i
 * 算出的值异或，同一密钥和数组下 decrypt(encrypt(x)) == x。
 */
public class EncryptionTool2 {

    public boolean encrypt(File in, File out, String key, int[] flags) {
        return transform(in, out, key, flags);
    }

    public boolean decrypt(File in, File out, String key, int[] flags) {
        return transform(in, out, key, flags);
    }

    private boolean transform(File in, File out, String key, int[] flags) {
        byte[] k = key.getBytes(Charset.forName("UTF-8"));
        // Empty key bytes or an empty flag array return false before any file is opened.
        if (k.length == 0 || flags.length == 0) {
            return false;
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(in);
            os = new FileOutputStream(out);
            byte[] buf = new byte[8192];
            long pos = 0;
            int len;
            while ((len = is.read(buf)) != -1) {
                for (int j = 0; j < len; j++, pos++) {
                    int m = k[(int) (pos % k.length)] & 0xff;
                    if (flags[(int) (pos % flags.length)] != 0) {
                        // A non-zero flag rotates the key byte left by 3 bits and inverts it; for
                        // example, 0x01 becomes 0x08 and then 0xF7.
                        m = ((m << 3) | (m >>> 5)) ^ 0xff;
                    }
                    // Only the low 8 bits of m + pos * 31 are used; at pos 10 with m 0, 310 gives
                    // 0x36.
                    buf[j] ^= (byte) (m + pos * 31);
                }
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
}
