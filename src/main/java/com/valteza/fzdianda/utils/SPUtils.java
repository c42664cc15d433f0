package com.valteza.fzdianda.utils;

/**
 * The host's settings go through the reader's typed SharedPreferences helper.
 */
public class SPUtils extends com.valteza.epub3reader.utils.SPUtils {
}
