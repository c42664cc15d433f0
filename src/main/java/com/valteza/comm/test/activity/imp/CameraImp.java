/*
 * Gets a picture into a caller-given file path from the system camera or a content picker, and
 * recompresses images off the main thread. Each request stores its path and callbacks in fields
 * and launches an activity. The host Activity must forward onActivityResult here, which checks or
 * copies the result and then runs one callback. A new request overwrites those fields, so only the
 * latest pending request is answered.
 */
package com.valteza.comm.test.activity.imp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.valteza.comm.test.activity.i.Camera;
import com.valteza.comm.util.IO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 通过系统相机、相册取图；结果由 Activity 的 onActivityResult 转交
 */
public class CameraImp implements Camera {
    /**
     * Appended to the package name to form the FileProvider authority; getUriForFile throws if no
     * provider is registered under that authority.
     */
    public static final String AUTHORITY_SUFFIX = ".comm.fileprovider";
    /**
     * These codes let onActivityResult tell its own results from the host's other requests.
     */
    private static final int REQUEST_CAMERA = 0x7301;
    private static final int REQUEST_ALBUM = 0x7302;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String destPath;
    private Runnable onSuccess;
    private Runnable onFail;

    public CameraImp(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void getPhotoFromCamera(String destPath, Runnable onSuccess, Runnable onFail) {
        File file = new File(destPath);
        // The camera app writes straight into this file, so its directory must exist first.
        file.getParentFile().mkdirs();
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + AUTHORITY_SUFFIX, file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The grants let the camera app write to the content URI that points at the file.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(intent, REQUEST_CAMERA, destPath, onSuccess, onFail);
    }

    @Override
    public void choosePhotoFromAlbum(String destPath, Runnable onSuccess, Runnable onFail) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        start(intent, REQUEST_ALBUM, destPath, onSuccess, onFail);
    }

    private void start(Intent intent, int requestCode, String destPath, Runnable onSuccess, Runnable onFail) {
        this.destPath = destPath;
        this.onSuccess = onSuccess;
        this.onFail = onFail;
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // When no app handles the intent, onFail runs at once on the calling thread.
            run(onFail);
        }
    }

    /**
     * 返回 true 表示该结果属于本对象
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_ALBUM) {
            return false;
        }
        boolean ok = resultCode == Activity.RESULT_OK;
        if (ok && requestCode == REQUEST_ALBUM) {
            // The picker returns a content URI; success means its bytes were copied into destPath.
            ok = data != null && data.getData() != null && copy(data.getData(), destPath);
        }
        if (ok && requestCode == REQUEST_CAMERA) {
            // For the camera, RESULT_OK alone is not taken as success: the file must also be
            // non-empty.
            ok = new File(destPath).length() > 0;
        }
        run(ok ? onSuccess : onFail);
        return true;
    }

    private boolean copy(Uri uri, String destPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            new File(destPath).getParentFile().mkdirs();
            in = activity.getContentResolver().openInputStream(uri);
            out = new FileOutputStream(destPath);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IO.close(in);
            IO.close(out);
        }
    }

    @Override
    public void compress(final String srcPath, final String destPath, final int quality,
                         final Runnable onSuccess, final Runnable onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                // Decoding and encoding run on a fresh thread for each call; the callback is
                // posted to the main looper, so onSuccess or onFail runs on the main thread.
                Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
                if (bitmap != null) {
                    OutputStream out = null;
                    try {
                        new File(destPath).getParentFile().mkdirs();
                        out = new FileOutputStream(destPath);
                        // Quality uses Bitmap.compress's 0–100 scale; the decoded bitmap is
                        // recycled in finally whether or not writing worked.
                        ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        IO.close(out);
                        bitmap.recycle();
                    }
                }
                final Runnable callback = ok ? onSuccess : onFail;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        CameraImp.this.run(callback);
                    }
                });
            }
        }).start();
    }

    private void run(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }
}
