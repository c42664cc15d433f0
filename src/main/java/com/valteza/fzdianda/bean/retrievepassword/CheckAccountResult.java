/*
 * Returns account info of email, acct and id, plus a protection entry made of an id and a
 * question.
 */
package com.valteza.fzdianda.bean.retrievepassword;

import com.valteza.fzdianda.bean.Result;

public class CheckAccountResult extends Result {
    public static class Info {

        public String email;
        public String acct;
        public int id;
    }

    public class Protection{
        public int id;
        public String question;
    }

    public Info info;
    public Protection protection;
}
