package com.valteza.fzdianda.bean.user;

import com.valteza.fzdianda.bean.ListResult;
import com.valteza.fzdianda.bean.resource.ResourceItemBean;

/**
 * ListResult of ResourceItemBean entries with nothing added.
 */
public class MyCollectListResult extends ListResult<ResourceItemBean> {

}
