// Stand-in for iFlytek MSC SpeechUtility: nothing to set up without the cloud service.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    public static void createUtility(Context context, String params) {
    }
}
