/*
 * Starts the app's shared services when the process starts. onCreate calls init, which picks the
 * pad or phone platform type and registers with WeChat and JPush. It then builds a ValtezaConfig
 * whose directories derive from external storage plus string resources, and creates the database
 * and API managers. The epub reader is then given a config that forwards to ValtezaConfig and a
 * Client that the reader calls for login and detail screens, sharing, the current user, note and
 * bookmark sync over Retrofit, file encryption and exam submission. attachBaseContext installs
 * MultiDex before any of this runs.
 */
package com.valteza.fzdianda;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.support.multidex.MultiDex;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.valteza.comm.service.NotificationService;
import com.valteza.comm.test.BaseCommInit;
import com.valteza.comm.util.EncryptionTool2;
import com.valteza.epub3reader.Client;
import com.valteza.epub3reader.Epub3ReaderApp;
import com.valteza.epub3reader.Epub3ReaderConfig;
import com.valteza.epub3reader.ParamBean.SyncBookmarkParamBean;
import com.valteza.epub3reader.ParamBean.SyncCommentParamBean;
import com.valteza.epub3reader.ParamBean.SyncHighlightParamBean;
import com.valteza.epub3reader.Setting;
import com.valteza.epub3reader.db.Bookmark;
import com.valteza.epub3reader.db.Comment;
import com.valteza.epub3reader.db.User;
import com.valteza.fzdianda.activity.ContainerActivity;
import com.valteza.fzdianda.activity.ContainerActivity2;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.Result;
import com.valteza.fzdianda.bean.resource.BookmarkListResult;
import com.valteza.fzdianda.bean.resource.NoteListResult;
import com.valteza.fzdianda.db.MySQLiteManager;
import com.valteza.fzdianda.fragment.BookDetailsFragment;
import com.valteza.fzdianda.fragment.LoginFragment;
import com.valteza.fzdianda.fragment.ShareFragment;
import com.valteza.fzdianda.utils.Platform;
import com.valteza.fzdianda.utils.ValtezaConfig;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;

public class MyApplication extends Application {
    /**
     * Static WeChat handle; it stays null until init has run.
     */
    public static IWXAPI api;
    static String TAG = MyApplication.class.getSimpleName();
    public static void init(final Application context) {
        // 0 = pad, 1 = phone
        if(context!=null){
            // Example: a deviceType resource of "pad" sets 0, while "phone" or any other value
            // sets 1; with no context the phone type is used.
            Platform.setPlatformType("pad".equals(context.getString(R.string.deviceType)) ? 0 : 1);
        }else{
            Platform.setPlatformType(1);
        }
        //微信注册
        api = WXAPIFactory.createWXAPI(context, "WX_APP_ID_PLACEHOLDER", true);
        api.registerApp("WX_APP_ID_PLACEHOLDER");
        JPushInterface.setDebugMode(false);
        JPushInterface.init(context);
        new BaseCommInit().init(context);
        // This instance is not kept; path and host lookups go through ValtezaConfig.getInstance().
        new ValtezaConfig() {
            @Override
            public String getString(int id) {
                return context.getString(id);
            }

            @Override
            public String getHost() {
                return BuildConfig.HTTP_BASE;
            }

            @Override
            public String getHomePath() {
                // Example: with external storage at /sdcard and a path_home of "/fz", this gives
                // "/sdcard/fz/". Passing through File normalizes the path, and the trailing
                // separator lets the methods below concatenate child names directly.
                return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.path_home)).getAbsolutePath() + File.separator;
            }

            @Override
            public String getDownloadPath() {
                // Example: "/sdcard/fz/" plus a path_download of "/download" is
                // "/sdcard/fz//download". File collapses the doubled separator, so the result is
                // "/sdcard/fz/download/".
                return new File(getHomePath() + getString(R.string.path_download)).getAbsolutePath() + File.separator;
            }

            @Override
            public String getCachePath() {
                return new File(getHomePath() + getString(R.string.path_cache)).getAbsolutePath() + File.separator;
            }

            @Override
            public String getResourceDownloadPath() {
                return new File(getHomePath() + getString(R.string.path_users)).getAbsolutePath() + File.separator;
            }
            @Override
            public String getBookDownloadPath(){
                // Unlike the paths above, this and getCoursewareDownloadPath are plain
                // concatenations with no normalization, so the result ends exactly as the
                // path_books or path_videos resource ends.
                return getResourceDownloadPath()+getString(R.string.path_books);
            }
            @Override
            public String getCoursewareDownloadPath(){
                return getResourceDownloadPath()+getString(R.string.path_videos);
            }
            @Override
            public String getDatabaseDir() {
                return null;
            }
        };
        // Both managers are built before the reader Client is registered, because its callbacks
        // reach them through MySQLiteManager.getInstance and ClientApiProvider.getInstance.
        new MySQLiteManager(context);
        new ClientApiProvider(context);
        // 启动notifycation service
        context.startService(new Intent(context, NotificationService.class));

        new Epub3ReaderApp(context);
        // The reader's paths and host are looked up in ValtezaConfig at call time, so both share
        // one set of directories.
        Setting.getInstance().setEpub3ReaderConfig(new Epub3ReaderConfig() {
            @Override
            public String getHomePath() {
                return ValtezaConfig.getInstance().getHomePath();
            }

            @Override
            public String getCachePath() {
                return ValtezaConfig.getInstance().getCachePath();
            }

            @Override
            public String getDownloadPath() {
                return ValtezaConfig.getInstance().getDownloadPath();
            }

            @Override
            public String getHost() {

                return ValtezaConfig.getInstance().getHost();
            }

            @Override
            public String getExamHost() {
                // The exam host is the main host with "/valtezaVE-exam" appended; submitExam below
                // appends a further action path to it.
                return ValtezaConfig.getInstance().getHost() + "/valtezaVE-exam";
            }
        });
        // The reader calls back through this object for navigation intents, the logged-in user,
        // sync of notes and bookmarks, file encryption and exam results.
        Setting.getInstance().setClient(new Client() {
            @Override
            public Intent loginIntent(Context context) {
                // Container activities are told what to show through the "title" and "className"
                // extras; the detail intents below use the same keys and add a bundle under
                // "bundleExtra1".
                Intent intent = new Intent(context, ContainerActivity2.class);
                intent.putExtra("title", context.getString(R.string.login));
                intent.putExtra("className", LoginFragment.class.getName());
                return intent;
            }

            @Override
            public Intent bookCommentIntent(Context context, int id) {
                Intent intent = new Intent(context, ContainerActivity.class);
                intent.putExtra("title", context.getString(R.string.detail));
                intent.putExtra("className", BookDetailsFragment.class.getName());
                intent.putExtra("bundleExtra1", BookDetailsFragment.getBundle(id));
                return intent;
            }

            @Override
            public Intent bookQuestionIntent(Context context, int id) {
                Intent intent = new Intent(context, ContainerActivity.class);
                intent.putExtra("title", context.getString(R.string.detail));
                intent.putExtra("className", BookDetailsFragment.class.getName());
                // Same intent as bookCommentIntent except that the bundle is built with the extra
                // argument 2.
                intent.putExtra("bundleExtra1", BookDetailsFragment.getBundle(id, 2));
                return intent;
            }

            @Override
            public boolean shareBook(Context context, int bookId) {
                // Only a FragmentActivity offers the support fragment manager needed to show the
                // share dialog; any other context gets false, telling the reader nothing was
                // shown.
                if (context instanceof FragmentActivity) {
                    ShareFragment.getInstance(bookId).show(((FragmentActivity) context).getSupportFragmentManager(), "");
                    return true;
                }
                return false;
            }

            @Override
            public User getCurrentUser() {
                // The user comes from the local database through MySQLiteManager, not from the
                // server.
                return com.valteza.fzdianda.db.User.getCurrentUser(MySQLiteManager.getInstance().getBriteDatabase());
            }

            @Override
            public SyncCommentParamBean.SyncComment getSyncComment() {
                return new SyncCommentParamBean.SyncComment() {

                    // The formatter and clientApi are fields of this anonymous object, so each
                    // getSyncComment call creates one of each and its four methods share them.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                    ClientApi clientApi = ClientApiProvider.getInstance().getClientApi();
                    @Override
                    public List<SyncCommentParamBean.Data> getComments(String bookId, long userId) {
                        List<SyncCommentParamBean.Data> dataList = new ArrayList<>();
                        // Requests page 1 with a page size of Integer.MAX_VALUE so that a single
                        // call returns every note; userId is narrowed to int for the API.
                        Call<NoteListResult> call = clientApi.noteList(String.valueOf(bookId), 1, Integer.MAX_VALUE, (int) userId);
                        try {
                            NoteListResult noteListResult = call.execute().body();
                            // A msg.type of 0 means success. A null body, any other type, a null
                            // result list or an IOException all leave the returned list empty.
                            if (noteListResult != null && noteListResult.msg.type == 0 && noteListResult.pager.resultList != null) {
                                SyncCommentParamBean.Data data;
                                long create_date;
                                long update_date;
                                for (NoteListResult.Data noteData : noteListResult.pager.resultList) {
                                    data = new SyncCommentParamBean.Data();
                                    try {
                                        // A missing or unparsable createTime falls back to the
                                        // current time; each note takes its own "now", so two such
                                        // notes can differ by milliseconds.
                                        if (noteData.createTime == null) {
                                            create_date = new Date().getTime();
                                        } else {
                                            create_date = formatter.parse(noteData.createTime).getTime();
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        create_date = new Date().getTime();
                                    }
                                    try {
                                        if (noteData.lastUpdateTime == null) {
                                            update_date = new Date().getTime();
                                        } else {
                                            update_date = formatter.parse(noteData.lastUpdateTime).getTime();
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        update_date = new Date().getTime();
                                    }
                                    // Splitting on "\\$" needs the escape because $ is a regex
                                    // anchor. Example: a highLight of "a$b$c$d" passes "c" here,
                                    // and the whole string is passed again further along.
                                    data.comment = Comment.createComment2(noteData.id, noteData.highLight.split("\\$")[2], noteData.name, noteData.content, "", "TYPE_NOTE", -1L, String.valueOf(noteData.objectId), noteData.chapter, userId, noteData.highLight, create_date, update_date, -1L);
                                    dataList.add(data);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return dataList;
                    }

                    @Override
                    public int addComment(SyncCommentParamBean.Data data, String bookId, long userId) {
                        // -1 stands for failure. On success the server returns the new remote id
                        // as text in msg.content, which is parsed to int.
                        int id = -1;
                        Call<Result> call = clientApi.saveNote(data.comment.book_id(), data.comment.page_id(), data.comment.name(), data.comment.content(), data.comment.selection(), (int) data.comment.user_id());
                        try {
                            Result result = call.execute().body();
                            if (result != null && result.msg.type == 0) {
                                id = Integer.parseInt(result.msg.content);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return id;
                    }

                    @Override
                    public boolean modifyComment(long remoteId, SyncCommentParamBean.Data data, String bookId, long userId) {
                        // Only the content is sent; the remote id and user id are narrowed to int
                        // as the API expects.
                        Call<Result> call = clientApi.updateNote((int) remoteId, data.comment.content(), (int) data.comment.user_id());
                        try {
                            Result result = call.execute().body();
                            if (result != null && result.msg.type == 0) {
                                return true;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return false;
                    }

                    @Override
                    public boolean deleteComment(long remoteId, String bookId, long userId) {
                        Call<Result> call = clientApi.delNote((int) remoteId, (int) userId);
                        try {
                            Result result = call.execute().body();
                            // Deletion counts as done only when the server answers with type 0;
                            // network errors and null bodies return false.
                            if (result != null && result.msg.type == 0) {
                                return true;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                };
            }

            @Override
            public SyncHighlightParamBean.SyncHighlight getSyncHighlight() {
                return null;
            }

            @Override
            public SyncBookmarkParamBean.SyncBookmark getSyncBookmark() {
                return new SyncBookmarkParamBean.SyncBookmark() {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                    // Returns default_date when timeStr is null, empty or does not match the
                    // yyyy-MM-dd'T'HH:mm:ss pattern.
                    public long parseTime(String timeStr, long default_date) {
                        long time = default_date;
                        if (timeStr != null && !"".equals(timeStr)) {
                            try {
                                time = formatter.parse(timeStr).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        return time;
                    }

                    ClientApi clientApi = ClientApiProvider.getInstance().getClientApi();
                    @Override
                    public List<Bookmark> getBookmarks(String bookId, long userId) {
                        List<Bookmark> dataList = new ArrayList<>();
                        Call<BookmarkListResult> call = clientApi.markList(String.valueOf(bookId), 1, Integer.MAX_VALUE, (int) userId);
                        try {
                            BookmarkListResult bookmarkListResult = call.execute().body();
                            // Taken once per fetch, so every bookmark missing a timestamp shares
                            // the same fallback time, unlike notes, where each gets its own.
                            long default_date = new Date().getTime();
                            if (bookmarkListResult != null && bookmarkListResult.msg.type == 0 && bookmarkListResult.pager.resultList != null) {
                                long create_date;
                                long update_date;
                                for (BookmarkListResult.Data bookmarkData : bookmarkListResult.pager.resultList) {
                                    create_date = parseTime(bookmarkData.createTime, default_date);
                                    update_date = parseTime(bookmarkData.lastUpdateTime, default_date);
                                     // The mark field is HTML and is flattened to plain text
                                     // through Html.fromHtml; an empty or null content becomes "".
                                     dataList.add(Bookmark.createBookmark2(bookmarkData.id, "", TextUtils.isEmpty(bookmarkData.content) ? "" : bookmarkData.content, Html.fromHtml(bookmarkData.mark).toString(), bookId, bookmarkData.chapter, userId, create_date, update_date, -1L));
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return dataList;
                    }

                    @Override
                    public int addBookmark(Bookmark bookmark, String bookId, long userId) {
                        int id = -1;
                        // As with notes, -1 signals failure, and a success response carries the
                        // new remote id in msg.content.
                        Call<Result> call = clientApi.saveBookmark(bookmark.book_id(), bookmark.page_id(), bookmark.content(), bookmark.selection(), (int) bookmark.user_id());
                        try {
                            Result result = call.execute().body();
                            if (result != null && result.msg.type == 0) {
                                id = Integer.parseInt(result.msg.content);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return id;
                    }

                    @Override
                    public boolean modifyBookmark(long remoteId, Bookmark bookmark, String bookId, long userId) {
                        return true;
                    }

                    @Override
                    public boolean deleteBookmark(long remoteId, String bookId, long userId) {
                        // The remote id and user id are narrowed to int; only a type 0 response
                        // counts as success.
                        Call<Result> call = clientApi.delBookmark((int) remoteId, (int) userId);
                        try {
                            Result result = call.execute().body();
                            if (result != null && result.msg.type == 0) {
                                return true;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        return false;
                    }
                };
            }

            @Override
            public boolean isEncrypted(String s) {
                // Case-insensitive suffix test, so "Book.VALTEZA2" counts as encrypted.
                return s.toLowerCase().endsWith(".valteza2");
            }

            @Override
            public boolean encrypt(String src, String des) {
                // encrypt and decrypt pass the same key and int array to EncryptionTool2, which is
                // what lets decrypt reverse encrypt; each returns whatever the tool reports.
                return new EncryptionTool2().encrypt(new File(src), new File(des), "ENCRYPTION_KEY_PLACEHOLDER", new int[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
            }

            @Override
            public boolean decrypt(String src, String des) {
                return new EncryptionTool2().decrypt(new File(src), new File(des), "ENCRYPTION_KEY_PLACEHOLDER", new int[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
            }

            @Override
            public SubmitExamResult submitExam(String json, int userId) {
                // The result stays null if the request throws an IOException or the response has
                // no body; the wrapper below turns that into an empty result string and succeed()
                // false.
                Result result = null;
                try {
                    result = ClientApiProvider.getInstance().getClientApi().submitExam(Setting.getInstance()
                            .getEpub3ReaderConfig().getExamHost() + "/PersionalPaperTestJsonAction/submitPaper", json, userId).execute().body();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Copied into a final local because the anonymous SubmitExamResult can capture
                // only effectively final variables, and result is reassigned inside the try.
                final Result answer = result;
                return new SubmitExamResult() {
                    @Override
                    public String getResult() {
                        return answer == null ? "" : answer.msg.content;
                    }

                    @Override
                    public boolean succeed() {
                        return answer != null && answer.msg.type == 0;
                    }
                };
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init(this);
        // Remote debugging of WebView contents is switched on only in debug builds and only from
        // KitKat on, the first API level with this call.
        if (BuildConfig.DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }
    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can
        // already load when init touches the SDKs and reader classes.
        super.attachBaseContext(base);
        // 分包
        MultiDex.install(this);
    }
}
