/*
 * Static helpers for the app's download and reading flow build SyncTaskInfo records and hand them
 * to a SyncTaskHelper. Each record's id is the string form of a TaskInfo holding a resource id, a
 * task type and a user id, and later lookups find records by parsing that id back and matching
 * user and type. Local file paths carry meaning: a ".temp" suffix marks an unfinished download,
 * and '#' separates a leading book id, an embedded md5 and the book name. openBook ties these
 * together by opening an existing book in the reader chosen by page mode, or by clearing the task
 * record and files when the file is gone. The other methods check login rights and network state,
 * and format sizes, counts, dates and numbers for display.
 */
package com.valteza.fzdianda.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.Toast;

import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.synctask.paramBean.DownloadParamBean;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.comm.test.bean.synctask.TaskInfo;
import com.valteza.comm.util.FileUtils;
import com.valteza.comm.util.StringUtils;
import com.valteza.epub3reader.Setting;
import com.valteza.epub3reader.activity.EPUBReader3;
import com.valteza.epub3reader.activity.ReadBookActivity;
import com.valteza.fzdianda.AppSetting;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.activity.ContainerActivity2;
import com.valteza.fzdianda.bean.paramBean.MyTaskType;
import com.valteza.fzdianda.bean.paramBean.ResourceDownloadParamBean;
import com.valteza.fzdianda.bean.resource.ResourceItemBean;
import com.valteza.fzdianda.db.MySQLiteManager;
import com.valteza.fzdianda.db.User;
import com.valteza.fzdianda.fragment.LoginFragment;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class HelperUtils {
	/**
	 * 下载应用程序 
	 * @param helper
	 * @param url
	 * @param destPath
	 * @return
	 */
    public static SyncTaskInfo downloadAPP(SyncTaskHelper helper, String url, String destPath) {
        // The old file at destPath is deleted first, and this happens even when helper is null and
        // no task is started.
        new File(destPath).delete();
        SyncTaskInfo syncTaskInfo = null;
        if (helper != null) {
            syncTaskInfo = new SyncTaskInfo();
            TaskInfo taskInfo = new TaskInfo();
            // An id of -1 and a userId of -1 keep this task apart from resource tasks.
            // getSyncTaskInfo keeps only courseware and book types, so it never returns this one.
            taskInfo.id = -1;
            taskInfo.taskType = MyTaskType.TYPE_APP;
            taskInfo.userId = -1;
            // The task id is the string form of TaskInfo; TaskInfo.parse reads it back in
            // getSyncTaskInfo, so changing this scheme breaks those lookups.
            syncTaskInfo.id = taskInfo.toString();
            syncTaskInfo.name = "下载“福建云课”APP";
            syncTaskInfo.state = SyncTask.State.INVALID.getValue();
            DownloadParamBean paramBean = new DownloadParamBean(url, destPath);
            syncTaskInfo.setParamBean(paramBean);

            helper.startTask(syncTaskInfo);
        }

        // Returns null when helper is null, so callers must check before using the task.
        return syncTaskInfo;
    }


    /**
     * 判断是否可以下载资源
     * @param context
     * @param user
     * @param item
     * @return
     */
    public static boolean checkIsCanDownload(Context context, User user, ResourceItemBean item) {
        // Three cases decide. A member may always download. A guest (user null) may download
        // unless allowTouristProbation is exactly "NO"; in that case a prompt is shown and the
        // login screen opens. Any other signed-in user may download unless allowProbation is
        // exactly "NO". Because the test is "NO".equals(...), any other value, including null,
        // counts as allowed.
        boolean flag = false;
        if (user != null && user.memberFlag()) {// 可以下载的情况：① 当前是会员用户
            flag = true;
        } else if (user == null) { // 可以下载的情况：② 当前是游客用户，该资源允许游客试读下载
            if (!"NO".equals(item.allowTouristProbation)) {
                flag = true;
            } else {
                Toast.makeText(context, context.getString(R.string.pleaseLogin), Toast.LENGTH_SHORT).show();
                login(context);
            }
        } else {// 可以下载的情况：③ 当前是普通用户，该资源允许普通用户试读下载
            if (!"NO".equals(item.allowProbation)) {
                flag = true;
            } else {
                Toast.makeText(context, "该书仅限学员用户下载，您不是学员用户，请先在个人中心关联学籍卡", Toast.LENGTH_SHORT).show();
            }
        }
        return flag;
    }

    /**
     * 判断是否可下载资源，检测网络
     * @param context
     * @return
     */
    public static boolean isCanDownloadResourceCheckNetwork(Context context) {
        // Being offline fails first; only then is the only-Wifi setting checked. For example, with
        // only-Wifi on and just mobile data connected, it shows a toast and returns false.
        if (!isContectNetwork(context)) {
            Toast.makeText(context, context.getString(R.string.networkErr), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            if (AppSetting.getIsOnlyWifiDownloadResources(context)) {
                if (!isContectWifi(context)) {
                    Toast.makeText(context, "仅wifi下下载资源，非wifi下下载请到设置中修改", Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
    }


    /**
     * 下载资源
     * @param helper
     * @param userId
     * @param resId
     * @param resType
     * @param destPath
     * @param url
     * @param name
     */
    public static void download(SyncTaskHelper helper, int userId, int resId, int resType, String destPath, String url, String name) {
        // With a null helper nothing happens and no error is reported.
        if (helper != null) {
            SyncTaskInfo syncTaskInfo = new SyncTaskInfo();
            TaskInfo taskInfo = new TaskInfo();
            taskInfo.id = resId;
            // Only resType 1 maps to courseware; any other value, such as 2, is treated as a book.
            taskInfo.taskType = (resType == 1) ? MyTaskType.TYPE_COURSEWARE : MyTaskType.TYPE_BOOK;
            taskInfo.userId = userId;
            // Uses the same id scheme as downloadAPP, so getSyncTaskInfo can later match this task
            // by resId and userId.
            syncTaskInfo.id = taskInfo.toString();
            syncTaskInfo.name = name;
            syncTaskInfo.state = SyncTask.State.INVALID.getValue();
            ResourceDownloadParamBean resourceDownloadParamBean = new ResourceDownloadParamBean(resId, resType, url, destPath, userId);
            syncTaskInfo.setParamBean(resourceDownloadParamBean);
            helper.startTask(syncTaskInfo);
        }
    }

    /**
     * 通过ID获取下载的任务信息
     * @param user
     * @param helper
     * @param resIds
     * @return
     */
    public static SparseArray<SyncTaskInfo> getSyncTaskInfo(User user, SyncTaskHelper helper, int... resIds) {
        SparseArray<SyncTaskInfo> result ;
        if (helper != null) {
            // Arrays.binarySearch below only works on a sorted array. The varargs array is sorted
            // in place, so an array passed in by the caller is reordered.
            Arrays.sort(resIds);
            result = new SparseArray<SyncTaskInfo>();
            List<SyncTaskInfo> list = helper.getAllSyncTaskInfo();
            for (SyncTaskInfo item : list) {
                TaskInfo taskInfo = TaskInfo.parse(item);
                // Keeps only tasks of this user (-1 for a guest) that are of courseware or book
                // type; records that TaskInfo.parse returns as null are skipped.
                if (taskInfo != null && taskInfo.userId == getUserId(user)
                        && (taskInfo.taskType == MyTaskType.TYPE_COURSEWARE || taskInfo.taskType == MyTaskType.TYPE_BOOK)) {
                    int id = taskInfo.id;
                    int index = Arrays.binarySearch(resIds, id);
                    if (index >= 0) {
                        // Results are keyed by resource id; if two tasks share an id, the later
                        // one in the list replaces the earlier.
                        result.put(id, item);
                    }
                }
            }
        } else {
            // Returns an empty array, never null, when there is no helper.
            result = new SparseArray<SyncTaskInfo>();
        }

        return result;
    }

    /**
     * 通过资源类型获取下载的任务信息
     * @param user
     * @param helper
     * @param taskTypes
     * @return
     */
    public static List<SyncTaskInfo> getSyncTaskInfoByTaskType(User user, SyncTaskHelper helper, int... taskTypes) {
        // First narrows all tasks to the user's id, then keeps those whose type is among
        // taskTypes.
        List<SyncTaskInfo> list = TaskInfo.filterByUserId(helper.getAllSyncTaskInfo(), getUserId(user));
        return TaskInfo.filter(list, taskTypes);
    }


    public static ResourceDownloadParamBean getResParamBean(SyncTaskInfo syncTaskInfo) {
        ResourceDownloadParamBean resParamBean = null;

        // Only tasks whose stored className names ResourceDownloadParamBean are parsed from their
        // JSON param; every other task gives null.
        if (ResourceDownloadParamBean.class.getName().equals(syncTaskInfo.className)) {
            String json = syncTaskInfo.param;
            resParamBean = new ResourceDownloadParamBean().parse(json);

        }

        return resParamBean;
    }

    /**
     * 删除图书
     * @param filePath
     */
    public static void deleteBookFile(String filePath) {
        // Deletes the reader's optimized copy first, then the book file if it is a regular file,
        // then the cover. getCoverPath looks for a .png and then a .jpg beside the book, and gives
        // "" when neither exists.
        com.valteza.epub3reader.utils.HelperUtils.deleteOptimizedEpub(filePath);
        if ((new File(filePath)).isFile()) {
            FileUtils.deleteFile(filePath);
        }
        FileUtils.deleteFile(getCoverPath(filePath));
    }

    /**
     * 删除下载记录
     * @param helper
     * @param destPath
     * @param user
     */
    public static void deleteSyncTaskInfo(SyncTaskHelper helper, String destPath, User user) {
        // The ".temp" of an unfinished download is removed so that the path can be compared with
        // the destPath stored in each task's params.
        if (!StringUtils.isEmpty(destPath) && destPath.endsWith(".temp")) {
            destPath = destPath.replace(".temp", "");
        }
        List<SyncTaskInfo> list = getSyncTaskInfoByTaskType(user, helper, MyTaskType.TYPE_COURSEWARE, MyTaskType.TYPE_BOOK);
        if (list != null) {
            for (SyncTaskInfo item : list) {
                ResourceDownloadParamBean paramBean = getResParamBean(item);
                // Every task with a matching path is deleted, not only the first.
                if(paramBean != null && destPath.equals(paramBean.getDestPath())){
                    helper.deleteTask(item);
                }
            }
        }
    }

    /**
     * 从workPath中获取md5值
     * @param item
     * @return
     */
    public static String getMd5ValueBySyncTaskInfo(SyncTaskInfo item) {
        ResourceDownloadParamBean paramBean = getResParamBean(item);
        String workPath = paramBean.getDestPath();
        String md5 = "";
        if (!StringUtils.isEmpty(workPath)) {
            // Takes the text between the first and the last '#'. For example, "a/12#abc#Book.epub"
            // gives "abc".
            int beginInx = workPath.indexOf("#") + 1;
            int endInx = workPath.lastIndexOf("#");
            md5 = workPath.substring(beginInx, endInx);//+1是为了去掉#符号
        }
        return md5;
    }


    public static int getUserId(User user) {
        // -1 stands for no signed-in user; the long userId is narrowed to int.
        return (user != null) ? (int) user.userId() : -1;
    }

    public static int getUserId() {
        // Reads the current user from the database on every call.
        return getUserId(User.getCurrentUser(MySQLiteManager.getInstance().getBriteDatabase()));
    }


    public static void login(Context context) {
        // Opens login by having ContainerActivity2 host LoginFragment, named through the
        // "className" extra and titled with the login string.
        Intent intent = new Intent(context, ContainerActivity2.class);
        intent.putExtra("title", context.getString(R.string.login));
        intent.putExtra("className", LoginFragment.class.getName());
        context.startActivity(intent);
    }

    /**
     * 替换地址中的指定后缀
     * @param path
     * @param txt
     * @return
     */
    public static String replaceEndWith(String path, String txt) {
        // Cuts at the last '.' and then again at the '.' before it, and only appends txt when that
        // second cut happens. For example, "x/Book.zip.epub" with ".png" gives "x/Book.png",
        // "x/Book.epub" gives "x/Book", and a path with no '.' gives "". A '.' in a directory name
        // also counts as a cut point.
        String result = "";
        if (path != null && path.lastIndexOf('.') != -1) {
            result = path.substring(0, path.lastIndexOf('.'));
            if (result != null && result.lastIndexOf('.') != -1) {
                result = result.substring(0, result.lastIndexOf('.')) + txt;
            }
        }
        return result;
    }

    public static String getCoverPath(final String bookPath) {
        String newPath = bookPath;
        // Strips ".temp" the same way as deleteSyncTaskInfo, so a book that is still downloading
        // resolves to the same cover as the finished file.
        if (!StringUtils.isEmpty(newPath) && newPath.endsWith(".temp")) {
            newPath = newPath.replace(".temp", "");
        }
        String pathPNG = replaceEndWith(newPath, ".png");
        File fileBookCoverPNG = new File(pathPNG);
        if (fileBookCoverPNG.isFile()) {
            return pathPNG;
        } else {
            String pathJPG = replaceEndWith(newPath, ".jpg");
            File fileBookCoverJPG = new File(pathJPG);
            if (fileBookCoverJPG.isFile()) {
                return pathJPG;
            }
        }
        return "";
    }

    public static boolean isDownloading(String path) {
        // A ".temp" ending marks a download that has not finished.
        return !StringUtils.isEmpty(path) && path.endsWith(".temp");
    }

    /**
     * Returns the text between the last '#' and the first '.' after it. For example, "12#abc#Book.epub"
     * gives "Book". Returns "" when there is no '#' after position 0.
     */
    public static String getBookName(String filePath) {
        String name = "";
        if (!StringUtils.isEmpty(filePath) && filePath.indexOf("#") > 0) {
            name = filePath.substring(filePath.lastIndexOf("#") + 1, filePath.indexOf(".", filePath.lastIndexOf("#")));
        }
        return name;
    }

    /**
     * 按文件大小换算为 B、KB、MB 或 G 表示
     * @param length
     * @return
     */
    public static String getFileSize(long length) {
        // kb uses integer division, so kb > 1 needs at least 2048 bytes. For example, 1500 gives
        // "1500B", 5000 gives kb 4 and "4.0KB", and 3000000 gives kb 2929, then mb 2.86 and
        // "2.9MB".
        long kb = length / 1024;
        String result = "";
        if (kb > 1) {
            double mb = kb / 1024.0;
            if (mb > 1) {
                double gb = mb / 1024.0;
                if (gb > 1) {
                    result = doubleFormat(gb) + "G";
                } else {
                    result = doubleFormat(mb) + "MB";
                }
            } else {
                result = doubleFormat(kb) + "KB";
            }
        } else {
            result = length + "B";
        }
        return result;
    }

    /**
     * 下载次数
     * @return
     */
    public static String getDonwloadCounts(long downloadTime) {
        // Divides by 10000, the unit of 万. For example, 25000 gives 2.5 and "2.5万次", while exactly
        // 10000 gives 1.0, which is not > 1, so "10000次".
        double timesW = downloadTime / (double) (1000 * 10);
        String result = "";
        if (timesW > 1) {
            result = doubleFormat(timesW) + "万次";
        } else {
            result = downloadTime + "次";
        }
        return result;
    }

    /**
     * 保留小数点一位
     * @param count
     * @return
     */
    public static String doubleFormat(double count) {
        // DecimalFormat rounds half-even by default, so 0.25 becomes "0.2" and 0.35 becomes "0.4".
        java.text.DecimalFormat df = new java.text.DecimalFormat("0.0");
        return df.format(count);
    }

    /**
     * 将时间戳转为指定时间格式
     * @param timestamp
     * @param formatStr
     * @return
     */
    public static String formatDate(long timestamp, String formatStr) {
        // Formats in the default locale and time zone; an invalid pattern makes the
        // SimpleDateFormat constructor throw IllegalArgumentException.
        SimpleDateFormat format = new SimpleDateFormat(formatStr);
        return format.format(new Date(timestamp));
    }


    /**
     * 解析string为int
     * @param str
     * @return
     */
    public static int parseInt(String str) {
        // Null, empty or non-numeric text gives -1, which openBook treats as "no book id"; a
        // parsed "-1" looks the same.
        int result = -1;
        if (!StringUtils.isEmpty(str)) {
            try {
                result = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 打开本地图书文件
     * @param helper
     * @param user
     * @param filePath
     * @param context
     */
    public static void openBook(SyncTaskHelper helper, User user, String filePath, final Context context) {
        File file = new File(filePath);
        if (file.isFile()) {

            String fileName = FileUtils.getFileNameWithoutSuffix(filePath);
            int bookId = -1;
            // The part of the file name before the first '#' is the book id, and '#' must not be
            // the first character. For example, "12#abc#Book" gives 12.
            if (fileName != null && fileName.indexOf("#") > 0) {
                String str = fileName.substring(0, fileName.indexOf("#"));
                bookId = parseInt(str);
                if (bookId != -1) {
                    // Syncing happens only for a signed-in user: this book's comments and
                    // bookmarks are marked as needing sync, then both syncs start.
                    int userId = HelperUtils.getUserId();
                    if (userId != -1) {
                        com.valteza.epub3reader.utils.HelperUtils.markNeedSyncComment(userId, bookId);
                        com.valteza.epub3reader.utils.HelperUtils.markNeedSyncBookmark(userId, bookId);
                        com.valteza.epub3reader.utils.HelperUtils.syncComment(helper, "同步笔记", context);
                        com.valteza.epub3reader.utils.HelperUtils.syncBookmark(helper, "同步书签", context);
                    }
                }
            }


            // Curl opens EPUBReader3, and V_Slide or H_Slide opens ReadBookActivity; any other
            // mode opens nothing. resId stays -1 when the name has no id.
            Setting.PageMode pageMode = Setting.getInstance().getPageMode();
            //遵循系统设置翻页方式
            if(pageMode == Setting.PageMode.Curl){
                Intent intent = new Intent(context, EPUBReader3.class);
                intent.setData(Uri.fromFile(new File(filePath)));
                intent.putExtra("resId", bookId);
                context.startActivity(intent);
            }else if(pageMode == Setting.PageMode.V_Slide || pageMode == Setting.PageMode.H_Slide){
                Intent intent = new Intent(context, ReadBookActivity.class);
                intent.setData(Uri.fromFile(new File(filePath)));
                intent.putExtra("resId", bookId);
                context.startActivity(intent);
            }
        } else {
            // When the file is missing, the task record is removed at once on the calling thread,
            // and the file cleanup runs afterwards.
            Toast.makeText(context, "书本文件未找到，请重新下载", Toast.LENGTH_SHORT).show();
            HelperUtils.deleteSyncTaskInfo(helper, filePath, user);
            // The deletion runs on the io scheduler, keeping the file work off the calling thread.
            Observable.just(filePath).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Action1<String>() {
                @Override
                public void call(String s) {
                    HelperUtils.deleteBookFile(s);
                }
            });
        }


    }


    /**
     * return whether the active network is connected or the phone network type is UMTS
     * @param context
     * @return boolean
     * */
    public static boolean isWifiEnabled(Context context) {
        ConnectivityManager mgrConn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager mgrTel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return ((mgrConn.getActiveNetworkInfo() != null && mgrConn.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED) || mgrTel.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS);
    }

    /**
     * 是否连上了Wifi
     * @param context
     * @return
     */
    public static boolean isContectWifi(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Looks only at the Wifi network's info, whatever network is active; it must be both
        // available and connected.
        NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info != null && info.isAvailable() && info.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * 是否能连上网络
     * @param context
     * @return
     */
    public static boolean isContectNetwork(Context context) {
        ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cManager.getActiveNetworkInfo();
        // Any active network info counts, without its connected state being checked, as long as
        // the background data setting is on.
        if (info != null && cManager.getBackgroundDataSetting()) {
            return true;
        }
        return false;
    }


    /**
     * 把字符串用base64格式编码
     * @param str
     * @return
     */
    public static String encodeBase64(String str) {
        if (StringUtils.isEmpty(str)) {
            return "";
        }
        // With Base64.DEFAULT, Android inserts line breaks into long output and ends it with a
        // newline; trim removes only the breaks at the ends.
        return Base64.encodeToString(str.getBytes(), Base64.DEFAULT).trim();
    }


    /**
     * 小数格式化，保留2位 或者1位，整数保持不变。
     * @param num
     * @return
     */
    public static String FloatFormat(float num) {
        // Scans from the end for the last non-zero digit to count the decimals that matter. For
        // example, 3.0 reaches '.' first and gives "3", 2.5 gives unit 1 and "2.5", 1.25 gives
        // unit 2 and "1.25", and 1.234 gives "1.23".
        String string_num = String.valueOf(num);
        DecimalFormat format;
        if (string_num.lastIndexOf('.') >= 0) {

            int unit = -1;
            for (int i = string_num.length() - 1; i > -1; i--) {
                char c = string_num.charAt(i);
                if (c == '.') {
                    // Here unit stays -1, so the else branch below picks "0" again.
                    format = new DecimalFormat("0");
                    break;
                } else if (c != '0') {
                    unit = i - string_num.lastIndexOf('.');
                    break;
                }
            }
            if (unit > 0) {
                switch (unit) {
                    case 1:
                        format = new DecimalFormat("0.0");
                        break;
                    default:
                        format = new DecimalFormat("0.00");
                        break;
                }
            } else {
                format = new DecimalFormat("0");
            }
        } else {
            format = new DecimalFormat("0");
        }
        return format.format(num);
    }

    /**
     * 限制editText长度
     */
    public static void limitEditTextContentSize(final Context context, final EditText editText, final int limitSize) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only afterTextChanged acts. Text longer than limitSize is cut to its first
                // limitSize characters and the cursor is put at the end. setText fires the watcher
                // again, but the new length equals limitSize, so nothing repeats.
                if (s != null && s.length() > limitSize) {
                    Toast.makeText(context, "不能超过" + limitSize + "字", Toast.LENGTH_SHORT).show();
                    editText.setText(s.toString().substring(0, limitSize));
                    editText.setSelection(limitSize);
                }
            }
        });
    }


}
