/*
 * Keeps a few user settings and handles cache upkeep. The new-push count lives in a
 * SharedPreferences file named after this class. Whichever of the four push-count methods runs
 * first opens that file and caches it in a static field, so listeners registered here hear of
 * commits made by saveNewPushCounts. The Wi-Fi-only and receive-push flags go through SPUtils
 * instead. The cache helpers walk the directory from ValtezaConfig recursively to size it or empty
 * it.
 */
package com.valteza.fzdianda;

import android.content.Context;
import android.content.SharedPreferences;

import com.valteza.fzdianda.utils.SPUtils;
import com.valteza.fzdianda.utils.ValtezaConfig;

import java.io.File;

public class AppSetting {
    private static final String RECEIVE_NEW_PUSH_COUNT = "receive_new_push_count";
    /**
     * Opened lazily by whichever push-count method runs first, using that call's context; later
     * calls reuse it and ignore their own context.
     */
    private static SharedPreferences newPushSP;
    private static final String ONLY_WIFI_DOWNLOAD="only_wifi_download";
    private static final String RECEIVE_PUSH="receive_push";
    public static void registerNewOnPushSharedPreferenceChanged(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener){
        if(newPushSP==null){
            newPushSP = context.getSharedPreferences(AppSetting.class.getName(),Context.MODE_PRIVATE);
        }
        newPushSP.registerOnSharedPreferenceChangeListener(listener);
    }
    public static void unregisterNewOnPushSharedPreferenceChanged(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener){
        if(newPushSP==null){
            newPushSP = context.getSharedPreferences(AppSetting.class.getName(),Context.MODE_PRIVATE);
        }
        newPushSP.unregisterOnSharedPreferenceChangeListener(listener);
    }
    public static void saveNewPushCounts(Context context,int counts){
        if(newPushSP==null){
            newPushSP = context.getSharedPreferences(AppSetting.class.getName(),Context.MODE_PRIVATE);
        }
        // commit() writes before returning and notifies listeners registered on this same
        // preferences object, so a badge listener sees the new count at once.
        newPushSP.edit().putInt(RECEIVE_NEW_PUSH_COUNT,counts).commit();
    }
    public static int getNewPushCounts(Context context){
        if(newPushSP==null){
            newPushSP = context.getSharedPreferences(AppSetting.class.getName(),Context.MODE_PRIVATE);
        }
        // Reads 0 when no count has ever been saved.
        return newPushSP.getInt(RECEIVE_NEW_PUSH_COUNT,0);
    }

    public static void saveIsOnlyWifiDownloadResources(Context context,boolean isDownalod){
        SPUtils.put(context,ONLY_WIFI_DOWNLOAD,isDownalod);
    }
    public static boolean getIsOnlyWifiDownloadResources(Context context){
        // A missing key yields the default true, and a stored value that is not a Boolean also
        // falls to the true branch below, so Wi-Fi-only is on unless explicitly saved as false.
        Object res = SPUtils.get(context,ONLY_WIFI_DOWNLOAD,true);
        if(res!=null && res instanceof Boolean){
            return Boolean.parseBoolean(res.toString());
        }else{
            return true;
        }
    }

    public static void saveIsReceivePush(Context context,boolean isDownalod){
        SPUtils.put(context,RECEIVE_PUSH,isDownalod);
    }
    public static boolean getIsReceivePush(Context context){
        // Same rule as the Wi-Fi flag: push is on unless false was saved as a Boolean.
        Object res = SPUtils.get(context,RECEIVE_PUSH,true);
        if(res!=null && res instanceof Boolean){
            return Boolean.parseBoolean(res.toString());
        }else{
            return true;
        }
    }
    public static long getCacheFileSize() {
        return getFileSize(ValtezaConfig.getInstance().getCachePath());
    }
    public static boolean clearCacheFile(){
        return deleteFile(ValtezaConfig.getInstance().getCachePath());
    }
    /**
     * Removes a file, or every file beneath a directory while leaving the directories themselves.
     * A missing path returns false and an empty directory returns true. Writing the call before
     * "&& res" keeps deleting the remaining children after one fails, while the result still ends
     * false.
     */
    public static boolean deleteFile(String path){
        File f = new File(path);
        if(!f.exists()){
            return false;
        }
        boolean res = false;
        if(f.isFile()){
            res = f.delete();
        }else{
            res = true;
            for(File temp:f.listFiles()){
                res = deleteFile(temp.getAbsolutePath()) && res;
            }
        }
        return res;
    }
    /**
     * Adds up the lengths of every file under path. A missing path counts as 0, and directories
     * contribute only the sizes of the files inside them.
     */
    public static long getFileSize(String path){
       File f = new File(path);
        if(!f.exists()){
            return 0;
        }
        long res = 0;
        if(f.isFile()){
            return f.length();
        }else{
            for(File temp:f.listFiles()){
                res +=getFileSize(temp.getAbsolutePath());
            }
        }
        return res;
    }
}
