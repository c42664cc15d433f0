/*
 * Adds one boolean, flag, to what Result declares.
 */
package com.valteza.fzdianda.bean.user;

import com.valteza.fzdianda.bean.Result;

public class CardIsBindResult extends Result {

    public boolean flag;

}
