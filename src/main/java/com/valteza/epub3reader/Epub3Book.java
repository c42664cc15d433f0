/*
 * Opens an EPUB as a parsed book and precomputes reading-order and table-of-contents entries with
 * absolute file paths. readEpub first tries an optimized open. Otherwise it extracts the archive
 * into an MD5-named hidden folder under the cache root, decrypting it first when it is encrypted,
 * prunes stale cache folders and parses the extracted folder. The constructor then settles the
 * book id, finds the OPF folder, and flattens the spine and the nested TOC into indexed lists plus
 * maps keyed by resource id.
 */
package com.valteza.epub3reader;

import android.util.Log;

import com.valteza.comm.util.FileUtils;
import com.valteza.comm.util.ZipUtils;
import com.valteza.epub3reader.utils.HelperUtils;
import com.valteza.epub3reader.utils.epub.MyEpubReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Identifier;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;

public class Epub3Book {

    public static String TAG = "Epub3Book";

    public static class SpineReferenceWrap {
        public SpineReference spineReference;
        public int index;
        public String title;
        public String path;
    }

    public static class TOCReferenceWrap {
        public TOCReference tocReference;
        public int index;
        public String title;
        public String path;
        public int tocLevel;
    }

    public static class Config {
        public String unzipPath;
        public List<String> filePaths;
    }

    /**
     * Only set through setConfig; never read within this class.
     */
    private Config config;
    private Book book;
    private List<SpineReferenceWrap> spineReferenceWraps;
    private List<TOCReferenceWrap> tocReferenceWraps;
    /**
     * Folder holding the OPF file; spine and TOC hrefs are resolved against it.
     */
    private String dirPath;
    private Map<String, SpineReferenceWrap> spineReferenceWrapMap;
    private Map<String, TOCReferenceWrap> tocReferenceWrapMap;
    /**
     * Deepest TOC nesting recorded by add2List, with top level 1; parseTOC uses it to decide
     * whether top entries are bolded.
     */
    private int maxTocLevel = 0;

    private String bookId;

    /**
     * Returns null when the optimized open fails and extraction or parsing also fails.
     */
    public static Epub3Book readEpub(String zipPath, String cacheRootDir) {
        Log.d(TAG, "readEpub(" + zipPath + "," + cacheRootDir + ")");
        Epub3Book epub3Book = HelperUtils.openOptimizedEpub(zipPath);
        if (epub3Book != null) {
            Log.d(TAG, "---------优化方式打开成功-----------");
        } else {
            // One cache folder per archive path, hidden by the leading dot, so reopening the same
            // path reuses an earlier extraction.
            String unzipPath = cacheRootDir + File.separator + "." + HelperUtils.generateMD5DirName(zipPath);
            long now = new Date().getTime();
            File unzipDir = new File(unzipPath);
            // A folder containing META-INF/container.xml counts as a finished extraction and is
            // touched so the pruning below keeps it; any other folder is treated as partial and
            // deleted so it is extracted afresh.
            if (unzipDir.exists()) {
                File testFile = new File(unzipDir, "META-INF" + File.separator + "container.xml");
                if (testFile.exists()) {
                    unzipDir.setLastModified(now);
                } else {
                    FileUtils.deleteFile(unzipDir.getPath());
                }
            }
            File[] filtFiles = new File(cacheRootDir).listFiles();
            if (filtFiles != null) {
                for (File subFile : filtFiles) {
                    File testFile = new File(subFile, "META-INF" + File.separator + "container.xml");
                    // Drops extracted books untouched for over 7 days: 1000*60*60*24*7 =
                    // 604,800,000 ms, which still fits in an int. Folders without container.xml
                    // are left alone.
                    if (testFile.exists() && now - subFile.lastModified() > 1000 * 60 * 60 * 24 * 7) {
                        FileUtils.deleteFile(subFile.getPath());
                        Log.d(TAG, "删掉" + subFile.getPath());
                    }
                }
            }
            if (!unzipDir.exists()) {
                if (HelperUtils.isEncrypted(zipPath)) {
                    // The decrypted copy goes to a fixed temp.epub and is removed after unzipping;
                    // if decryption fails nothing is extracted and the method returns null.
                    String testPath = cacheRootDir + File.separator + "temp.epub";
                    if (HelperUtils.decrypt(zipPath, testPath)) {
                        ZipUtils.unzipFile(testPath, unzipPath);
                        FileUtils.deleteFile(testPath);
                    }
                } else {
                    ZipUtils.unzipFile(zipPath, unzipPath);
                }
            }
            if (unzipDir.exists()) {
                try {
                    System.gc();
                    MyEpubReader reader = new MyEpubReader();
                    Book book;
                    book = reader.readEpub(unzipPath);
                    epub3Book = new Epub3Book(book, unzipPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Removes a folder that failed to parse so the next call extracts it again instead of
            // reusing it.
            if (epub3Book == null) {
                FileUtils.deleteFile(unzipPath);
            }
        }
        return epub3Book;
    }

    /**
     * path is the extraction root; the OPF href is relative to it.
     */
    public Epub3Book(Book book, String path) {
        this.book = book;

        // Book id preference: the identifier flagged as book id, else the first identifier, else
        // the title.
        String bid = null;
        for (Identifier id : book.getMetadata().getIdentifiers()) {
            if (id.isBookId()) {
                bid = id.getValue();
                break;
            }
        }
        if (bid == null && book.getMetadata().getIdentifiers().size() > 0) {
            bid = book.getMetadata().getIdentifiers().get(0).getValue();
        }
        if (bid == null) {
            bid = book.getTitle();
        }
        bookId = bid;
        Log.d("Epub3Book", "bookId=" + bookId);
        //书所在的目录（opf文件的目录）
        dirPath = new File(path + File.separator + book.getOpfResource().getHref()).getParent();
        // dirPath must already be set here because parseSpine and parseTOC build paths from it.
        // Example: root /cache/.x with OPF href OEBPS/content.opf gives dirPath /cache/.x/OEBPS.
        spineReferenceWraps = parseSpine(book.getSpine().getSpineReferences());
        spineReferenceWrapMap = new HashMap<>();
        for (SpineReferenceWrap spineReferenceWrap : spineReferenceWraps) {
            // A repeated resource id keeps only the last wrap in the map.
            spineReferenceWrapMap.put(spineReferenceWrap.spineReference.getResourceId(), spineReferenceWrap);
        }
        tocReferenceWraps = parseTOC(book.getTableOfContents().getTocReferences());
        tocReferenceWrapMap = new HashMap<>();
        for (TOCReferenceWrap tocReferenceWrap : tocReferenceWraps) {
            // Several TOC entries pointing into the same resource collapse to the last one in the
            // map, while the list keeps them all.
            tocReferenceWrapMap.put(tocReferenceWrap.tocReference.getResourceId(), tocReferenceWrap);
        }
    }

    /**
     * Replaces the id derived from metadata.
     */
    public void setBookId(String id) {
        bookId = id;
    }

    public String getBookId() {
        return bookId;
    }


    public Book getBook() {
        return book;
    }

    public List<SpineReferenceWrap> getSpineReferenceWraps() {
        return spineReferenceWraps;
    }

    public SpineReferenceWrap getSpineReferenceWrap(String resourceId) {
        return spineReferenceWrapMap.get(resourceId);
    }

    public List<TOCReferenceWrap> getTocReferenceWraps() {
        return tocReferenceWraps;
    }

    public TOCReferenceWrap getTocReferenceWrap(String resourceId) {
        return tocReferenceWrapMap.get(resourceId);
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    /**
     * index is the position in reading order, counting from 0; a reference without a resource gets
     * an empty path and a null title.
     */
    private List<SpineReferenceWrap> parseSpine(List<SpineReference> spineReferences) {
        List<SpineReferenceWrap> spineReferenceWraps = new ArrayList<>();
        int index = 0;
        for (SpineReference spineReference : spineReferences) {
            SpineReferenceWrap spineReferenceWrap = new SpineReferenceWrap();
            spineReferenceWrap.spineReference = spineReference;
            spineReferenceWrap.index = index++;
            spineReferenceWrap.title = spineReference.getResource() != null ? spineReference.getResource().getTitle() : null;
            if (spineReference.getResource() != null) {
                spineReferenceWrap.path = new File(dirPath, spineReference.getResource().getHref()).getPath();
            } else {
                spineReferenceWrap.path = "";
            }
            spineReferenceWraps.add(spineReferenceWrap);
        }
        return spineReferenceWraps;
    }

    /**
     * Appends depth-first with each parent before its children, so the flat list keeps outline
     * order; each child sits one level deeper than its parent.
     */
    private void add2List(TOCReference tocReference, int tocLevel, List<TOCReferenceWrap> tocReferenceWraps) {
        if (tocLevel > maxTocLevel) {
            maxTocLevel = tocLevel;
        }
        TOCReferenceWrap tocReferenceWrap = new TOCReferenceWrap();
        tocReferenceWrap.tocReference = tocReference;
        tocReferenceWrap.tocLevel = tocLevel;
        tocReferenceWraps.add(tocReferenceWrap);
        for (TOCReference child : tocReference.getChildren()) {
            add2List(child, tocLevel + 1, tocReferenceWraps);
        }
    }

    /**
     * Resets maxTocLevel first, since add2List only ever raises it. Each index is the entry's
     * position in the flattened list.
     */
    private List<TOCReferenceWrap> parseTOC(List<TOCReference> tocReferences) {
        maxTocLevel = 0;
        List<TOCReferenceWrap> tocReferenceWraps = new ArrayList<>();
        for (TOCReference tocReference : tocReferences) {
            add2List(tocReference, 1, tocReferenceWraps);
        }

        int index = 0;
        for (TOCReferenceWrap tocReferenceWrap : tocReferenceWraps) {
            tocReferenceWrap.index = index++;
            String spaceStr = "";
            // Indents by 4 &nbsp; per level below the top, e.g. level 3 gets 8.
            for (int i = 1; i < tocReferenceWrap.tocLevel; i++) {
                spaceStr += "&nbsp;&nbsp;&nbsp;&nbsp;";
            }
            // Titles become HTML: nested entries are small and indented, top entries are bold only
            // when the book has nested levels, and plain otherwise. With maxTocLevel 2, top entry
            // Ch1 is wrapped in a B element and its child Sec in a small element after four nbsp
            // entities.
            if (tocReferenceWrap.tocLevel > 1) {
                tocReferenceWrap.title = "<small>" + spaceStr + (tocReferenceWrap.tocReference.getTitle() + "") + "</small>";
            } else if (maxTocLevel > 1) {
                tocReferenceWrap.title = "<B>" + (tocReferenceWrap.tocReference.getTitle() + "") + "</B>";
            } else {
                tocReferenceWrap.title = tocReferenceWrap.tocReference.getTitle();
            }
            // The path is empty when the entry has no resource, matching parseSpine.
            if (tocReferenceWrap.tocReference.getResource() != null) {
                tocReferenceWrap.path = new File(dirPath, tocReferenceWrap.tocReference.getResource().getHref()).getPath();
            } else {
                tocReferenceWrap.path = "";
            }
        }
        return tocReferenceWraps;
    }

}
