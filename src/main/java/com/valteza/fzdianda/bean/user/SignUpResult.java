package com.valteza.fzdianda.bean.user;

import com.valteza.fzdianda.bean.Result;

/**
 * Empty subclass that carries only the fields Result declares.
 */
public class SignUpResult extends Result {

}
