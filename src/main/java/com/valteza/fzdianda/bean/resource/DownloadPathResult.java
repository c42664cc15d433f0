/*
 * Result that adds one string, url, to what Result declares.
 */
package com.valteza.fzdianda.bean.resource;

import com.valteza.fzdianda.bean.Result;

public class DownloadPathResult extends Result {
    public String url;
}
