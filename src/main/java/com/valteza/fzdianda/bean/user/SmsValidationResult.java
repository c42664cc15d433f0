/*
 * Carries smsCode and mobile; the static SendSmsValidationJsonStr holds a mobile and secretKey
 * pair.
 */
package com.valteza.fzdianda.bean.user;

import com.valteza.fzdianda.bean.Result;

public class SmsValidationResult extends Result {
    private static final long serialVersionUID = 1L;
    public String smsCode;
    public String mobile;

    public static class SendSmsValidationJsonStr {
        public String mobile;
        public String secretKey;
    }

}
