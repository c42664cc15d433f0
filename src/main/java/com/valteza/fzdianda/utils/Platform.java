package com.valteza.fzdianda.utils;

import android.content.Context;

public class Platform {
    /**platform type pad*/
    public static final int PLATFORM_PAD = 0;
    /**platform type phone*/
    public static final int PLATFORM_PHONE = 1;
    /**platform type unknown*/
    public static final int PLATFORM_UNKNOWN = -1;
     /** 平台类型*/
    private static final String PLATFORM_TYPE = "platform_type";
    /**
     * Held only in memory, so it is back to phone on each process start until setPlatformType is
     * called.
     */
    public static int platformType = PLATFORM_PHONE;
    /**是否进入过导航页*/
    private static final String GUDIE_COUNTS = "guide_counts_5";
    private static final String GUDIE2_COUNTS = "guide2_counts_5";
    private static final String GUDIE3_COUNTS = "guide3_counts_5";

    /**
     * get platform type
     * @return 平台类型
     */
    public static int getPlatformType(){
        return platformType;
    }

    /**
     * set platform type
     * @param type 平台类型
     */
    public static void setPlatformType(int type){
         platformType = type;
    }

    /**
     * Stores the count under GUDIE_COUNTS. The getters read the same key and treat an absent value
     * as -1.
     */
    public static void saveGuideCounts(Context context, int counts){
         SPUtils.put(context, GUDIE_COUNTS, counts);
    }

    /**
     * 获取用户进入导航页的次数
     * @param context 上下文
     * @return 次数，未保存时为-1
     */
    public static int getGuideCounts(Context context){
         Object obj = SPUtils.get(context, GUDIE_COUNTS, -1);
         // -1 is also returned when the stored value is not an Integer.
         return obj != null && obj instanceof Integer ? Integer.parseInt(obj.toString()) : -1;
    }

    /**
     * 保存用户进入导航页2的次数
     * @param context 上下文
     * @param counts 次数
     */
    public static void saveGuide2Counts(Context context, int counts){
        SPUtils.put(context, GUDIE2_COUNTS, counts);
    }

    /**
     * 获取用户进入导航页2的次数
     * @param context 上下文
     * @return 次数，未保存时为-1
     */
    public static int getGuide2Counts(Context context){
        Object obj = SPUtils.get(context, GUDIE2_COUNTS, -1);
        return obj != null && obj instanceof Integer ? Integer.parseInt(obj.toString()) : -1;
    }

    /**
     * 保存用户进入导航页3的次数
     * @param context 上下文
     * @param counts 次数
     */
    public static void saveGuide3Counts(Context context, int counts){
        SPUtils.put(context, GUDIE3_COUNTS, counts);
    }

    /**
     * 获取用户进入导航页3的次数
     * @param context 上下文
     * @return 次数，未保存时为-1
     */
    public static int getGuide3Counts(Context context){
        Object obj = SPUtils.get(context, GUDIE3_COUNTS, -1);
        return obj != null && obj instanceof Integer ? Integer.parseInt(obj.toString()) : -1;
    }
}
