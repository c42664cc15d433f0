/*
 * Host-supplied server addresses and storage paths, registered through
 * Setting.setEpub3ReaderConfig.
 */
package com.valteza.epub3reader;

public interface Epub3ReaderConfig {
    String getHost();

    String getExamHost();

    String getCachePath();

    String getHomePath();

    String getDownloadPath();
}
