package com.valteza.fzdianda.bean.user;

import com.valteza.fzdianda.bean.Result;

/**
 * Adds only a fixed serialVersionUID to what Result declares.
 */
public class ResetPasswordResult extends Result {
    private static final long serialVersionUID = 1L;

}
