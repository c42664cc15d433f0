package com.valteza.epub3reader.utils.epub;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resources;
import nl.siegmann.epublib.epub.EpubReader;
import nl.siegmann.epublib.util.IOUtil;

/**
 * Reads an unzipped EPUB folder into a Book whose resources load their files on first use.
 */
public class MyEpubReader {

    public Book readEpub(String unzippedDir) throws IOException {
        File root = new File(unzippedDir);
        File container = new File(root, "META-INF/container.xml");
        String xml;
        try (java.io.InputStream in = new java.io.FileInputStream(container)) {
            xml = new String(IOUtil.toByteArray(in), "UTF-8");
        }
        Matcher m = Pattern.compile("full-path\\s*=\\s*[\"']([^\"']+)[\"']").matcher(xml);
        if (!m.find()) {
            throw new IOException("No package document named in " + container);
        }
        String opfPath = m.group(1);
        String opfDir = opfPath.lastIndexOf('/') < 0 ? "" : opfPath.substring(0, opfPath.lastIndexOf('/') + 1);

        // epublib drops the package folder from the hrefs after reading the package document,
        // so the files inside it are looked up from that folder, the others from the root.
        Resources resources = new Resources();
        add(resources, root, "", opfPath, opfDir);
        return new EpubReader().readEpub(resources);
    }

    private void add(Resources resources, File dir, String prefix, String opfPath, String opfDir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String href = prefix + f.getName();
            if (f.isDirectory()) {
                add(resources, f, href + "/", opfPath, opfDir);
            } else {
                boolean inOpfDir = !opfDir.isEmpty() && href.startsWith(opfDir) && !href.equals(opfPath);
                String base = inOpfDir ? new File(f.getPath().substring(0, f.getPath().length() - href.length()), opfDir).getPath()
                        : f.getPath().substring(0, f.getPath().length() - href.length());
                resources.add(new MyResource(base, f.length(), href));
            }
        }
    }
}
