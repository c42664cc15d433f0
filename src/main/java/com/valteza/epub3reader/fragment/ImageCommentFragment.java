/*
 * Lets the user attach one image to an image comment, either new or stored, and save it in the
 * Comment and Attachment tables. When a comment id arrives in the arguments, onViewCreated loads
 * its title and its attachment path, and the image is shown through the handler. uploadPhoto gets
 * a picture from the camera or the album, compresses large files, and shows the save button.
 * clickRightButton then updates or inserts the rows, and clickLeftButton or close ends the
 * activity with a result. The isSaveSuccess flag ties these together: showSaveButton clears it and
 * dismissSaveButton sets it.
 */
package com.valteza.epub3reader.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.test.activity.i.Camera;
import com.valteza.comm.util.FileUtils;
import com.valteza.epub3reader.R;
import com.valteza.epub3reader.Setting;
import com.valteza.epub3reader.activity.ContainerActivity;
import com.valteza.epub3reader.activity.MyDialog;
import com.valteza.epub3reader.db.Attachment;
import com.valteza.epub3reader.db.Comment;
import com.valteza.epub3reader.db.Db;
import com.valteza.epub3reader.db.MySQLiteManager;
import com.valteza.epub3reader.utils.HelperUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * 图片批注界面
 */
public class ImageCommentFragment extends Fragment implements View.OnClickListener, ContainerActivity.ClickLeftButton, ContainerActivity.ClickRightButton {

    private TextView tv_title;
    private ImageView iv_content;
    /**
     * oldPath holds the stored attachment path, which is deleted once a save succeeds.
     * oldPhotoPath holds the latest capture made in this session, which is deleted when a newer
     * capture replaces it or when the user discards the changes.
     */
    private String uploadPhotoPath= "", oldPath = "", oldPhotoPath = ""; //新拍摄或相册中选取的图片地址
    private ImageView rightMenu;
    private Camera camera;
    private Activity mActivity;
    private BriteDatabase db;
    /**
     * A value of -1 means no Comment row exists yet, so a save inserts new rows instead of
     * updating existing ones.
     */
    private long mCommentId;
    private final int loadImage = 0;

    /**
     * Bound to the looper of the thread that builds the fragment. Photo callbacks and the database
     * subscriber send loadImage here, so the ImageView is only changed on that looper.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case loadImage:
                    // An empty path means no image has been loaded or picked yet, so the view
                    // keeps its current content.
                    if (uploadPhotoPath != null && !"".equals(uploadPhotoPath)) {
                        iv_content.setImageBitmap(getBitmapByPath(uploadPhotoPath));
                    }
                    break;
            }
        }
    };



    //获取图片bitmap对象
    private Bitmap getBitmapByPath(String path) {
        // Returns null if the file cannot be opened or read; setImageBitmap(null) then clears the
        // view.
        Bitmap mBitmap = null;
        try {
            FileInputStream fis = new FileInputStream(path);
            mBitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        }catch (IOException e) {
            e.printStackTrace();
        }

        return mBitmap;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    private String getTitle() {
        // Used both for the initial title and as the name of a newly inserted Comment row.
        return getArguments() == null ? "" : getArguments().getString("name");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        camera = (Camera) getActivity().getSystemService("camera_service");
        db = MySQLiteManager.getInstance().getBriteDatabase();
        // The same "_id" argument is read again in close() to tell an existing comment from one
        // inserted in this session.
        mCommentId = getArguments() == null ? -1 : getArguments().getLong("_id", -1);
        userId = HelperUtils.getUserId();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_imagecomment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() instanceof ContainerActivity) {
            rightMenu = ((ContainerActivity)getActivity()).getRightBtn();
        }

        tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setText(getTitle());
        iv_content = (ImageView) view.findViewById(R.id.iv_content);

        view.findViewById(R.id.tv_photo_upload).setOnClickListener(this);
        view.findViewById(R.id.tv_select_photo).setOnClickListener(this);
        iv_content.setOnClickListener(this);

        // Starts in the saved state, so leaving before any change closes without a prompt.
        dismissSaveButton();

        if (mCommentId != -1) {

            // Without subscribeOn, the query runs on the subscribing thread. Comment.MAPPER runs
            // inside onNext before cur.close(), so the row is read while the cursor is still open.
            // If no row matches, only onCompleted is emitted and the title from the arguments
            // stays.
            Observable.create(new Observable.OnSubscribe<Cursor>() {
                @Override
                public void call(Subscriber<? super Cursor> subscriber) {
                    Cursor cur = db.query("SELECT * FROM Comment WHERE _id = ? ",
                            String.valueOf(mCommentId));
                    if (cur != null) {
                        if (cur.moveToFirst()){
                            subscriber.onNext(cur);
                        }
                        cur.close();
                    }
                    subscriber.onCompleted();
                }
            }).map(Comment.MAPPER)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Comment>() {
                        @Override
                        public void call(Comment comment) {
                            tv_title.setText(comment.name());
                        }
                    });


            Observable.create(new Observable.OnSubscribe<Cursor>() {
                @Override
                public void call(Subscriber<? super Cursor> subscriber) {
                    // The subquery follows Comment.attachment_id to the Attachment row, and only
                    // the first matching row is emitted.
                    Cursor cur = db.query("SELECT * FROM Attachment WHERE _id in (SELECT attachment_id FROM Comment WHERE _id = ? )",
                            String.valueOf(mCommentId));
                    if (cur != null) {
                        if (cur.moveToFirst()){
                            subscriber.onNext(cur);
                        }
                        cur.close();
                    }
                    subscriber.onCompleted();
                }
            }).map(Attachment.MAPPER)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Attachment>() {
                        @Override
                        public void call(Attachment attachment) {
                            uploadPhotoPath = attachment.attachment_path();
                            // Records the stored file so a later save can delete it once a new
                            // photo takes its place.
                            oldPath = uploadPhotoPath;
                            dismissSaveButton();
                            handler.sendEmptyMessage(loadImage);
                        }
                    });
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_select_photo) {
            uploadPhoto(FROM_ALBUMS);
        } else if (id == R.id.tv_photo_upload) {
            uploadPhoto(FROM_CAMERA);
        } else if (id == R.id.iv_content) {
            // Tapping the image opens it in an external viewer, but only after a path is known.
            if (uploadPhotoPath != null && !"".equals(uploadPhotoPath)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(getOutputMediaFileUri(uploadPhotoPath), "image/*");
                startActivity(intent);
            }
        }
    }

    private static final int FROM_ALBUMS = 1;
    private static final int FROM_CAMERA = 0;

    @Override
    public void clickLeftButton() {
        if (isSaveSuccess) {
            close();
        } else {
            // There are unsaved changes. Save runs clickRightButton and then closes. Discard
            // deletes the latest capture, leaves the stored rows unchanged, and closes.
            new MyDialog().setContent("保存所做修改？").setPositive("保存", new MyDialog.OnClickPositiveListener() {
                @Override
                public void onClickPositive() {
                    clickRightButton();
                    close();
                }
            }).setNegative("不保存", new MyDialog.OnClickNegativeListener() {
                @Override
                public void onClickNegative() {
                    FileUtils.deleteFile(oldPhotoPath);
                    close();
                }
            }).setCancelEnable(false).show(getActivity().getSupportFragmentManager(), "");
        }
    }

    public void close(){
        long id = getArguments() == null ? -1 : getArguments().getLong("_id", -1);
        // The argument id is -1 but mCommentId is set, which means clickRightButton inserted a new
        // comment. Its id and "TYPE_IMAGE" are returned to the caller so the new row can be picked
        // up.
        if (id == -1 && mCommentId != -1) {
            Intent intent = new Intent();
            intent.putExtra("_id", mCommentId);
            intent.putExtra("comment_type", "TYPE_IMAGE");
            getActivity().setResult(Activity.RESULT_OK, intent);
        }
        else
            getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    public boolean isSaveSuccess = false;

    private long userId;

    @Override
    public void clickRightButton() {
        if (mCommentId != -1) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("update_date", new Date().getTime());
            // Touches the Comment's update_date first, then changes the linked Attachment row,
            // which is found through the comment's attachment_id column.
            db.update("Comment", contentValues,"_id = ? ",String.valueOf(mCommentId));

            Cursor cur = db.query("SELECT * FROM Comment WHERE _id = ? ",
                    String.valueOf(mCommentId));
            if (cur != null) {
                if (cur.moveToFirst()) {
                    long attachment_id = Db.getLong(cur, "attachment_id");
                    ContentValues contentValues1 = new ContentValues();
                    contentValues1.put("attachment_path", uploadPhotoPath);
                    contentValues1.put("update_date", new Date().getTime());
                    db.update("Attachment", contentValues1, "_id = ? ", String.valueOf(attachment_id));
                }
                cur.close();
            }

        } else {


            long create_date = new Date().getTime();
            // The Attachment is inserted first because its generated row id is stored in the new
            // Comment. create_date is used for both the create and update timestamps.
            long attachment_id = db.insert("Attachment", Attachment.createAttachment(
                            "", "TYPE_IMAGE", uploadPhotoPath, create_date, create_date));

            // Keeps the inserted id in mCommentId so close() can report it.
            mCommentId = db.insert("Comment", Comment.createComment(
                    "", getTitle(), "", "描述信息", "TYPE_IMAGE",
                    attachment_id, "", "", userId, "", create_date, create_date, 0L
            ));
        }

        // Removes the file the stored attachment pointed to before this save.
        FileUtils.deleteFile(oldPath);
        dismissSaveButton();
        // dismissSaveButton has just set isSaveSuccess, so this call closes without showing the
        // dialog.
        clickLeftButton();
    }

    /**显示保存按钮**/
    private void showSaveButton() {
        isSaveSuccess = false;
        if (rightMenu != null)
            rightMenu.setVisibility(View.VISIBLE);
    }

    /**不显示保存按钮**/
    private void dismissSaveButton() {
        isSaveSuccess = true;
        if (rightMenu != null)
            rightMenu.setVisibility(View.GONE);
    }

    /** Create a file Uri for saving an image or video */
    public static Uri getOutputMediaFileUri(String path){
        return Uri.fromFile(getOutputMediaFile(path));
    }

    /** Create a File for saving an image or video */
    public static File getOutputMediaFile(String path){
        File result = new File(path);

        File dir = result.getParentFile();
        // A missing parent directory is created. If something exists at that path as a regular
        // file, it is deleted and replaced by a directory.
        if(!dir.exists()) dir.mkdirs();
        else if (dir.isFile()) {
            dir.delete();
            dir.mkdirs();
        }
        return result;
    }


    private void uploadPhoto(int from) {
        // Captures are stored in an "ImageCapture" folder under the reader's configured cache
        // path.
        final File mediaStorageDir = new File(Setting.getInstance().getEpub3ReaderConfig().getCachePath()
                + File.separator + "ImageCapture");

        // The timestamp has one-second resolution, so each capture gets a name like
        // IMG_<date>_<time>.jpg. The compressed copy uses the same stamp with an IMG_YS_ prefix.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        final File mediaFile = new File(mediaStorageDir.getPath()+File.separator+"IMG_"+timeStamp+".jpg");
        final File mediaFile3 = new File(mediaStorageDir.getPath()+File.separator+"IMG_YS_"+timeStamp+".jpg");

        Runnable success = new Runnable() {
            @Override
            public void run() {
                // The threshold is 256 * 1024 = 262144 bytes. For example, a 300 KB file is
                // written to the IMG_YS_ file through camera.compress with the argument 50, and a
                // 200 KB file is used as it is.
                if (mediaFile.length() > 256 * 1024 ) {
                    camera.compress(mediaFile.getPath(), mediaFile3.getPath(), 50, new Runnable() {
                        @Override
                        public void run() {
                            // Deletes the previous capture from this session before pointing both
                            // paths at the new file. This keeps only the latest unsaved capture on
                            // disk, while the stored attachment in oldPath is left alone.
                            FileUtils.deleteFile(oldPhotoPath);
                            uploadPhotoPath = mediaFile3.getPath();
                            oldPhotoPath = uploadPhotoPath;
                            showSaveButton();
                            handler.sendEmptyMessage(loadImage);
                        }
                    }, null);
                }else                 {
                    FileUtils.deleteFile(oldPhotoPath);
                    uploadPhotoPath = mediaFile.getPath();
                    oldPhotoPath = uploadPhotoPath;
                    showSaveButton();
                    handler.sendEmptyMessage(loadImage);
                }
            }
        };

        // Any value other than FROM_CAMERA (0) is treated as an album pick. Both sources write to
        // mediaFile's path and run the same success callback.
        if (from == FROM_CAMERA) {
            camera.getPhotoFromCamera(mediaFile.getPath(), success, null);
        } else {
            camera.choosePhotoFromAlbum(mediaFile.getPath(), success, null);
        }
    }
}
