/*
 * Epub resource whose bytes live in a file at dirPath/href and are loaded into memory only on
 * demand. getData reads the file once and caches the bytes. getInputStream serves the cache when
 * it is present and otherwise opens a fresh file stream without caching. close drops the cache, so
 * the next read goes back to disk. getSize reports the cached byte count, or the size passed in
 * before loading.
 */
package com.valteza.epub3reader.utils.epub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.service.MediatypeService;
import nl.siegmann.epublib.util.IOUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyResource extends Resource {

    private static final long serialVersionUID = 5089400472352002866L;

    private static final Logger LOG = LoggerFactory.getLogger(MyResource.class);

    private String dirPath;
    private long cachedSize;
    private byte[] data;//所有数据缓存

    public MyResource(String dirPath, long size, String href) {
        // No id or data is passed to the superclass; the bytes are held in this class's own field,
        // and the media type is determined from href.
        super(null, null, href, MediatypeService.determineMediaType(href));
        this.dirPath = dirPath;
        this.cachedSize = size;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return isInitialized() ?
                new ByteArrayInputStream(getData()) :
                getResourceStream();
    }

    /**
     * loads the contents of the Resource to this Resouce. After this call the Resource is initialized.
     *
     * @throws java.io.IOException
     */
    public void initialize() throws IOException {
        getData();
    }

    @Override
    public byte[] getData() throws IOException {

        if (data == null) {
            LOG.debug("Initializing lazy resource " + dirPath + "#" + this.getHref());
            InputStream in = getResourceStream();
            byte[] readData;
            try {
                readData = IOUtil.toByteArray(in);
            } finally {
                // Closed in finally so the file handle is released even when reading throws.
                in.close();
            }
            if (readData == null) {
                throw new IOException("Could not load the contents of entry " + this.getHref() + " from epub file "
                        + dirPath);
            }
            this.data = readData;
        }
        return data;
    }

    private InputStream getResourceStream() throws FileNotFoundException, IOException {
        File file = new File(dirPath, this.getHref());
        return new FileInputStream(file);
    }

    @Override
    public void close() {
        // With a non-null dirPath the bytes can be reloaded from disk, so releasing them here only
        // costs a later reread.
        if (dirPath != null) {
            data = null;
        }
    }

    public boolean isInitialized() {
        return data != null;
    }

    @Override
    public long getSize() {
        return data != null ? data.length : this.cachedSize;
    }
}
