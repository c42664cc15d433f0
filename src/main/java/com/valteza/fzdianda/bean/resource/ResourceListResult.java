/*
 * ListResult typed with ResourceItemBean, adding only a fixed serialVersionUID.
 */
package com.valteza.fzdianda.bean.resource;

import com.valteza.fzdianda.bean.ListResult;

public class ResourceListResult extends ListResult<ResourceItemBean> {
    private static final long serialVersionUID = 1L;
}
