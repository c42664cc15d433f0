/*
 * Specializes the encrypted download for a course resource identified by user and resource id. The
 * constructor leaves the destination path empty and stores a path template instead. Before
 * downloading, call resolves the resource name from the server, fills the template and fetches the
 * cover image. It also reports download status to the server around the inherited download. The
 * extra settings share the parent's string param map.
 */
package com.valteza.fzdianda.bean.paramBean;

import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.net.imp.SimpleDownloader;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.imp.synctask.SimpleSyncTask;
import com.valteza.comm.util.FileUtils;
import com.valteza.comm.util.StringUtils;
import com.valteza.epub3reader.utils.HelperUtils;
import com.valteza.fzdianda.MyResources;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.Result;
import com.valteza.fzdianda.bean.resource.ResourceResult;
import com.valteza.fzdianda.db.MySQLiteManager;
import com.valteza.fzdianda.utils.ValtezaConfig;

import java.io.File;
import java.util.regex.Matcher;

import rx.Observer;

/**
 * 课件参数bean
 */
public class ResourceDownloadParamBean extends EncryptionDownloadParamBean {
    /**
     * Extra param keys; DESTPATH2 holds the unresolved path template, RECORDDOWN whether the
     * server acknowledged a status report.
     */
    private static String RESID = "resId";
    private static String TYPE = "type";
    private static String USERID = "userId";
    private static String RECORDDOWN = "recordDown";
    private static String DESTPATH2 = "destPath2";

    /**
     * Hides the parent's service field; code in this class, including its callable, uses this one.
     */
    ClientApi service = ClientApiProvider.getInstance().getClientApi();
    MyResources myResources = MyResources.getInstance();
    BriteDatabase db = MySQLiteManager.getInstance().getBriteDatabase();

    public ResourceDownloadParamBean() {
    }

    public ResourceDownloadParamBean(int resId, int type, String downloadUrl, String destPath, int userId) {
        // An empty destination path makes ensureUrl resolve it from the DESTPATH2 template on the
        // first run.
        super(downloadUrl, "");
        setResId(resId);
        setType(type);
        setUserId(userId);
        setDestPath2(destPath);
    }

    public void setResId(int resId) {
        param.put(RESID, String.valueOf(resId));
    }

    /**
     * Missing or empty values give -1 here and in getUserId, 1 in getType and false in
     * getRecordDown; a non-numeric stored value throws NumberFormatException.
     */
    public int getResId() {
        String value = param.get(RESID);

        if (value != null && !"".equals(value))
            return Integer.valueOf(value);
        else
            return -1;
    }

    public void setType(int type) {
        param.put(TYPE, String.valueOf(type));
    }

    public int getType() {
        String value = param.get(TYPE);
        return (value != null && !"".equals(value)) ? Integer.valueOf(value) : 1;
    }

    public void setUserId(int userId) {
        param.put(USERID, String.valueOf(userId));
    }

    public int getUserId() {
        String value = param.get(USERID);
        return (value != null && !"".equals(value)) ? Integer.valueOf(value) : -1;
    }

    public void setDestPath2(String downloadHome) {
        param.put(DESTPATH2, downloadHome);
    }

    public String getDestPath2() {
        return param.get(DESTPATH2);
    }

    private void setRecordDown(boolean b) {
        param.put(RECORDDOWN, String.valueOf(b));
    }

    private boolean getRecordDown() {
        String value = param.get(RECORDDOWN);
        return (value != null && !"".equals(value)) ? Boolean.parseBoolean(value) : false;
    }


    @Override
    public SyncTask<?> getSyncTask() {
        return new SimpleSyncTask<>(new MySimpleCallable());
    }

    /**
     * Narrows the parent's parse result to this type; the cast succeeds only when parse returns an
     * instance of this class.
     */
    @Override
    public ResourceDownloadParamBean parse(String param) {
        return (ResourceDownloadParamBean) super.parse(param);
    }

    /**
     * Adds path resolution and server status reports around the parent's download logic, which it
     * reuses unchanged.
     */
    class MySimpleCallable extends EncryptionDownloadParamBean.MySimpleCallable {

        /**
         * Turns a course name into a single path segment: slashes become underscores, and a name
         * of exactly . or .. becomes _ or __.
         */
        private String toFileName(String name) {
            String fileName = name.replace('/', '_').replace('\\', '_');
            if (".".equals(fileName) || "..".equals(fileName)) {
                fileName = fileName.replace('.', '_');
            }
            return fileName;
        }

        private void ensureUrl() {
            // Only an empty destination triggers a lookup, so a path resolved on an earlier run is
            // kept.
            if (getDestPath() == null || "".equals(getDestPath())) {
                service.getResourceDetail(getUserId(), getResId())
                        .subscribe(new Observer<ResourceResult>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                            }

                            @Override
                            public void onNext(ResourceResult resourceResult) {
                                // A response counts as successful only with msg.type 0 and course
                                // details present.
                                if (resourceResult != null
                                        && resourceResult.msg != null
                                        && resourceResult.msg.type == 0
                                        && resourceResult.info != null
                                        && resourceResult.info.course != null) { // 访问成功

                                } else {
                                    throw new IllegalArgumentException("网络异常获取不到资源信息");
                                }


                                // quoteReplacement keeps $ or backslashes in the name literal.
                                // E.g. /books/{userId}/{resName}.epub.valteza2 with user 7 and
                                // name A/B becomes /books/7/A_B.epub.valteza2.
                                String resName = toFileName("" + resourceResult.info.course.name);
                                setDestPath(getDestPath2()
                                        .replaceAll("\\{userId\\}", "" + getUserId())
                                        .replaceAll("\\{resId\\}", "" + getResId())
                                        .replaceAll("\\{resName\\}", Matcher.quoteReplacement(resName))
                                );

                                // For that path the cover is /books/7/A_B.jpg; any old cover is
                                // deleted, and a new one is downloaded from the configured host
                                // plus the photo's fileUrl when present.
                                String imgName = new File(getDestPath()).getAbsolutePath();
                                if (imgName.endsWith(".epub.valteza2")) {
                                    imgName = imgName.replace("epub.valteza2", "jpg");
                                }
                                FileUtils.deleteFile(imgName);
                                if (resourceResult.info != null && resourceResult.info.course != null
                                        && resourceResult.info.course.photo != null
                                        && !StringUtils.isEmpty(resourceResult.info.course.photo.fileUrl)) {

                                    SimpleDownloader simpleDownloader = new SimpleDownloader(
                                            ValtezaConfig.getInstance().getHost() + resourceResult.info.course.photo.fileUrl,// 图片地址
                                            new File(imgName).getPath() // 图片存储地址
                                    );
                                    simpleDownloader.download();
                                }
                            }
                        });

                // The path is set only if the observable delivered onNext before subscribe
                // returned; otherwise the call fails here.
                if (getDestPath() == null || "".equals(getDestPath())) {
                    throw new IllegalStateException("网络异常获取不到资源信息");
                }
            }
            // Persists the parameters, including a newly resolved destination path.
            paramChange(ResourceDownloadParamBean.this);
        }

        @Override
        public Boolean call() throws Exception {
            // DOWNLOADING is reported until the server has acknowledged any status report.
            if (!getRecordDown()) {
                downloadStatus("DOWNLOADING");
            }

            ensureUrl();
            boolean isOk = super.call();
            if (isOk) {
                downloadStatus("DOWNLOADED");
            }

            // Comment and bookmark sync are flagged whether or not the download succeeded.
            HelperUtils.markNeedSyncComment(getUserId(), getResId());
            HelperUtils.markNeedSyncBookmark(getUserId(), getResId());

            return isOk;
        }

        /**
         * Errors are ignored; a response with msg.type 0 sets RECORDDOWN once and persists it,
         * which suppresses later DOWNLOADING reports.
         */
        void downloadStatus(String status) {
            service.recordDown(getUserId(), getResId(), status)
                    .subscribe(new Observer<Result>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(Result result) {
                            if (result != null && result.msg != null && result.msg.type == 0) {
                                if (!getRecordDown()) {
                                    setRecordDown(true);
                                    paramChange(ResourceDownloadParamBean.this);
                                }
                            }
                        }
                    });
        }
    }
}
