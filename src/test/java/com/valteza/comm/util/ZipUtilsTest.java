/*
 * Writes a small EPUB-shaped zip to a temporary file: a stored mimetype entry first, a container
 * file, an explicit directory entry and a chapter with non-ASCII text. It then checks that
 * ZipUtils.unzipFile recreates each file with identical content under a destination directory
 * whose name starts with a dot.
 */
package com.valteza.comm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unpacksAnEpub() throws Exception {
        String container = "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>";
        // Non-ASCII text checks that UTF-8 bytes come through unpacking unchanged.
        String chapter = "<html><body><p>第一章</p></body></html>";
        File zip = tmp.newFile("book.epub");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
        ZipEntry entry = new ZipEntry("mimetype");
        // A STORED entry needs its size and CRC set before putNextEntry, otherwise ZipOutputStream
        // throws a ZipException.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(mimetype.length);
        CRC32 crc = new CRC32();
        crc.update(mimetype);
        entry.setCrc(crc.getValue());
        zos.putNextEntry(entry);
        zos.write(mimetype);
        zos.putNextEntry(new ZipEntry("META-INF/container.xml"));
        zos.write(container.getBytes(StandardCharsets.UTF_8));
        // A data-less directory entry, written before a file that lies under it; the chapter can
        // only be written if unpacking treats this entry as a directory.
        zos.putNextEntry(new ZipEntry("OEBPS/"));
        zos.putNextEntry(new ZipEntry("OEBPS/Text/chapter1.xhtml"));
        zos.write(chapter.getBytes(StandardCharsets.UTF_8));
        zos.close();
        // The destination does not exist beforehand, so unzipFile has to create it.
        File dest = new File(tmp.getRoot(), ".book");

        assertTrue(ZipUtils.unzipFile(zip.getPath(), dest.getPath()));
        assertEquals("application/epub+zip", read(new File(dest, "mimetype")));
        assertEquals(container, read(new File(dest, "META-INF/container.xml")));
        assertEquals(chapter, read(new File(dest, "OEBPS/Text/chapter1.xhtml")));
    }

    private static String read(File file) throws Exception {
        // Decodes as UTF-8, matching how the entries were written.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
