/*
 * Round-trip test: 100000 seeded random bytes are encrypted to one file, the result must differ
 * from the input, and decrypting it to another file must give back the original bytes, using the
 * same key and flags both ways.
 */
package com.valteza.comm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptionTool2Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void decryptGivesBackTheEncryptedFile() throws Exception {
        byte[] data = new byte[100000];
        new Random(1).nextBytes(data);
        File src = tmp.newFile("book.epub");
        File enc = new File(tmp.getRoot(), "book.epub.valteza2");
        File dec = new File(tmp.getRoot(), "temp.epub");
        Files.write(src.toPath(), data);
        // The same flag array goes to encrypt and decrypt, as the round trip needs matching
        // settings.
        int[] flags = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

        assertTrue(new EncryptionTool2().encrypt(src, enc, "key", flags));
        // Differing bytes show that encrypt changed the content instead of copying it.
        assertFalse(Arrays.equals(data, Files.readAllBytes(enc.toPath())));
        assertTrue(new EncryptionTool2().decrypt(enc, dec, "key", flags));
        assertArrayEquals(data, Files.readAllBytes(dec.toPath()));
    }
}
