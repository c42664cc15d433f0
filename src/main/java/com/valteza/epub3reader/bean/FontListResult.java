/*
 * Holds a list of font entries, each with a name, size text and URL.
 */
package com.valteza.epub3reader.bean;

import java.util.List;

public class FontListResult {
    public List<FontResult> fontsData;

    public class FontResult {
        public String fontName;
        public String fileSize;
        public String url;
    }
}
