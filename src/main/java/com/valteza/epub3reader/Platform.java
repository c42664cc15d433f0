/*
 * Reports whether the build uses a pad or phone layout, and stores three separate guide counters
 * in preferences through SPUtils.
 */
package com.valteza.epub3reader;

import android.content.Context;

import com.valteza.epub3reader.utils.SPUtils;

public class Platform {

    private static final String PLATFORM_TYPE = "platform_type";
    public static final int PLATFORM_PAD = 0;
    public static final int PLATFORM_PHONE = 1;
    public static final int PLATFORM_UNKNOWN = -1;

    private static final String GUDIE_COUNTS = "guide_counts_5";
    private static final String GUDIE2_COUNTS = "guide2_counts_5";
    private static final String GUDIE3_COUNTS = "guide3_counts_5";

    /**
     * Only the deviceType string resource decides: "pad" gives PLATFORM_PAD and any other value
     * gives PLATFORM_PHONE, so PLATFORM_UNKNOWN is never returned here.
     */
    public static int getPlatformType(Context context) {
        if ("pad".equals(context.getString(R.string.deviceType))) {
            return PLATFORM_PAD;
        } else {
            return PLATFORM_PHONE;
        }
    }

    public static void saveGuideCounts(Context context, int counts) {
        SPUtils.put(context, GUDIE_COUNTS, counts);
    }

    /**
     * Returns -1 when SPUtils hands back its -1 default or any non-Integer value; an Integer
     * passes through its string form unchanged. The guide2 and guide3 getters below follow the
     * same rule with their own keys.
     */
    public static int getGuideCounts(Context context) {
        Object obj = SPUtils.get(context, GUDIE_COUNTS, -1);
        if (obj != null && obj instanceof Integer) {
            return Integer.parseInt(obj.toString());
        } else {
            return -1;
        }
    }

    public static void saveGuide2Counts(Context context, int counts) {
        SPUtils.put(context, GUDIE2_COUNTS, counts);
    }

    public static int getGuide2Counts(Context context) {
        Object obj = SPUtils.get(context, GUDIE2_COUNTS, -1);
        if (obj != null && obj instanceof Integer) {
            return Integer.parseInt(obj.toString());
        } else {
            return -1;
        }
    }

    public static void saveGuide3Counts(Context context, int counts) {
        SPUtils.put(context, GUDIE3_COUNTS, counts);
    }

    public static int getGuide3Counts(Context context) {
        Object obj = SPUtils.get(context, GUDIE3_COUNTS, -1);
        if (obj != null && obj instanceof Integer) {
            return Integer.parseInt(obj.toString());
        } else {
            return -1;
        }
    }

}
