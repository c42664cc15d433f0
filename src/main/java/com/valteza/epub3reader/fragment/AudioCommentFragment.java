/*
 * Records, replays and saves a spoken comment. Pressing the record button posts message 0 to
 * audioHandler, which starts capturing to a new timestamped .3gp file, and releasing it posts
 * message 1, which stops the capture. A recording of at least one whole second replaces path and
 * audioTime and shows the save button. When an "_id" argument is given, the existing Comment's
 * name and its Attachment's audio path are loaded first. Saving updates those rows, or inserts new
 * ones, and then leaves through clickLeftButton, which asks about saving whenever isSaveSuccess is
 * false.
 */
package com.valteza.epub3reader.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.sqlbrite.BriteDatabase;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.valteza.comm.test.activity.i.AudioCaptureManager;
import com.valteza.comm.test.activity.i.AudioPlay;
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
import java.util.Date;

import pl.droidsonroids.gif.GifImageView;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * 语音点评
 */
public class AudioCommentFragment extends Fragment implements View.OnClickListener,
        AudioPlay.StopListener,
        ContainerActivity.ClickLeftButton,
        ContainerActivity.ClickRightButton,
        ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = "AudioCommentFragment";
    private ImageView rightMenu;
    private TextView tv_title;
    private TextView tv_time;

    private RelativeLayout llyt_audio_progress;
    private ImageView iv_audio_button;
    private GifImageView iv_audioing;
    private ImageView iv_content;
    private ImageView iv_animation;
    private AnimationDrawable animation;

    private AudioCaptureManager audioCaptureManager;
    private AudioCaptureManager.AudioCapture audioCapture;
    private AudioPlay audioPlay;
    /**
     * Audio file currently shown: it is played by iv_content and written to the Attachment row on
     * save.
     */
    private String path;
    /**
     * Path loaded from the existing attachment. It stays null for a new comment and its file is
     * deleted after a save.
     */
    private String oldPath;
    /**
     * Length in whole seconds, from getDuration divided by 1000. It is also stored as the Comment
     * description and drives the bubble width in setLayout.
     */
    private int audioTime;
    /**
     * A value of -1 means no Comment row exists yet. clickRightButton sets it to the id returned
     * by the first insert.
     */
    private long mCommentId;
    private long userId;
    private BriteDatabase db;
    /**
     * Latest recording made in this session. It is deleted when a newer recording replaces it or
     * when the user declines to save.
     */
    private String oldAudioPath;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    private String getTitle() {
        // Gives "" without arguments, but Bundle.getString gives null when the arguments lack
        // "name".
        return getArguments() == null ? "" : getArguments().getString("name");
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioCaptureManager = (AudioCaptureManager) getActivity().getSystemService("audiocapture_service");
        audioPlay = (AudioPlay) getActivity().getSystemService("audioplay_service");
        db = MySQLiteManager.getInstance().getBriteDatabase();
        // -1 marks a new comment, which switches the loading, saving and close logic below.
        mCommentId = getArguments() == null ? -1 : getArguments().getLong("_id", -1);
        userId = HelperUtils.getUserId();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audiocomment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() instanceof ContainerActivity) {
            rightMenu = ((ContainerActivity) getActivity()).getRightBtn();
        }
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setText(getTitle());
        tv_time = (TextView) view.findViewById(R.id.tv_time);

        iv_audio_button = (ImageView) view.findViewById(R.id.iv_audio_button);
        iv_content = (ImageView) view.findViewById(R.id.iv_content);
        iv_audioing = (GifImageView) view.findViewById(R.id.iv_audioing);
        llyt_audio_progress = (RelativeLayout) view.findViewById(R.id.llyt_audio_progress);
        iv_animation = (ImageView) view.findViewById(R.id.iv_audio_animation);
        // The cast requires the layout to give iv_audio_animation an animation-list drawable.
        animation = (AnimationDrawable) iv_animation.getDrawable();

        tv_time.setVisibility(View.GONE);
        iv_content.setVisibility(View.GONE);
        iv_animation.setVisibility(View.GONE);
        // Each layout pass calls onGlobalLayout, which resizes the bubble. onDestroyView removes
        // the listener again.
        tv_time.getViewTreeObserver().addOnGlobalLayoutListener(this);

        iv_content.setOnClickListener(this);
        iv_audio_button.setOnClickListener(this);

        // Returning false lets the view's own touch handling run. The view then keeps getting the
        // rest of the gesture, so ACTION_UP still arrives here.
        view.findViewById(R.id.iv_audio_button).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "ACTION_DOWN");
                        // Stops any playback of the current file before a new capture starts.
                        if (path != null && !"".equals(path)) {
                            audioPlay.stop(path);
                        }
                        iv_audio_button.setSelected(true);
                        iv_audioing.setVisibility(View.VISIBLE);
                        audioHandler.sendEmptyMessage(0);
                        break;
                    // A cancelled gesture is handled like a release, so the capture is stopped and
                    // not left running.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        Log.d(TAG, "ACTION_UP");
                        iv_audio_button.setSelected(false);
                        iv_audioing.setVisibility(View.INVISIBLE);
                        audioHandler.sendEmptyMessage(1);
                        break;
                }
                return false;
            }
        });

        if (mCommentId != -1) {
            // Emits at most one cursor and closes it after onNext. map runs inside onNext before
            // the observeOn hop, so the row is read before close.
            Observable.create(new Observable.OnSubscribe<Cursor>() {
                @Override
                public void call(Subscriber<? super Cursor> subscriber) {
                    Cursor cur = db.query("SELECT * FROM Comment WHERE _id = ? ", String.valueOf(mCommentId));
                    if (cur != null) {
                        if (cur.moveToFirst()) {
                            subscriber.onNext(cur);
                        }
                        cur.close();
                    }
                    subscriber.onCompleted();
                }
            }).map(Comment.MAPPER).doOnNext(new Action1<Comment>() {
                @Override
                public void call(Comment comment) {

                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Comment>() {
                @Override
                public void call(Comment comment) {
                    tv_title.setText(comment.name());
                    // Loading a stored comment counts as a saved state, so the save button stays
                    // hidden.
                    dismissSaveButton();
                }
            });

            Observable.create(new Observable.OnSubscribe<Cursor>() {
                @Override
                public void call(Subscriber<? super Cursor> subscriber) {
                    // The subquery picks the attachment that the Comment row points to through
                    // attachment_id.
                    Cursor cur = db.query("SELECT * FROM Attachment WHERE _id in (SELECT attachment_id FROM Comment WHERE _id = ? )", String.valueOf(mCommentId));
                    if (cur != null) {
                        if (cur.moveToFirst()) {
                            subscriber.onNext(cur);
                        }
                        cur.close();
                    }
                    subscriber.onCompleted();
                }
            })
                    .map(Attachment.MAPPER)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Attachment>() {
                        @Override
                        public void call(Attachment attachment) {
                            path = attachment.attachment_path();
                            oldPath = path;
                            // Example: a duration of 12500 gives audioTime 12. A zero result
                            // leaves the playback bubble hidden.
                            audioTime = (int) (audioPlay.getDuration(path) / 1000);
                            if (audioTime > 0) {
                                showAudioProgressImageAndTime();
                            }
                            dismissSaveButton();
                        }
                    });
        }
        // If RECORD_AUDIO is refused, the screen closes at once.
        RxPermissions.getInstance(getActivity()).request("android.permission.RECORD_AUDIO").subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean isGranted) {
                if (!isGranted) {
                    close();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops playback when the fragment leaves the foreground.
        audioPlay.stop(path);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_audio_button:
                break;
            case R.id.iv_content:
                // Whether the animation is running serves as the playing flag, so each tap toggles
                // between play and stop.
                if (!animation.isRunning()) {
                    audioPlay.play(path, this);
                    animation.start();
                } else {
                    audioPlay.stop(path);
                    stop();
                }
                break;
        }
    }

    /**
     * True when no unsaved recording exists. showSaveButton clears it and dismissSaveButton sets
     * it.
     */
    public boolean isSaveSuccess = true;

    @Override
    public void clickLeftButton() {
        if (isSaveSuccess) {
            close();
        } else {
            // Save runs the normal save path. Don't save deletes only this session's latest
            // recording and keeps the stored file.
            new MyDialog().setContent("保存所做修改？").setPositive("保存", new MyDialog.OnClickPositiveListener() {
                @Override
                public void onClickPositive() {
                    clickRightButton();
                    close();
                }
            }).setNegative("不保存", new MyDialog.OnClickNegativeListener() {
                @Override
                public void onClickNegative() {
                    FileUtils.deleteFile(oldAudioPath);
                    close();
                }
            }).setCancelEnable(false).show(getActivity().getSupportFragmentManager(), "");
        }
    }

    public void close() {
        // Reads the id from the arguments again because mCommentId changes on insert. Example:
        // opened without "_id", an insert returns 7, and the result then carries _id 7 and
        // comment_type "TYPE_AUDIO" so the caller can pick up the new comment.
        long id = getArguments() == null ? -1 : getArguments().getLong("_id", -1);
        if (id == -1 && mCommentId != -1) {
            Intent intent = new Intent();
            intent.putExtra("_id", mCommentId);
            intent.putExtra("comment_type", "TYPE_AUDIO");
            getActivity().setResult(Activity.RESULT_OK, intent);
        } else
            getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    @Override
    public void clickRightButton() {
        // For an existing comment, the Comment row gets a new update_date and its duration as
        // description. Its linked Attachment row then gets the current path.
        if (mCommentId != -1) {
            ContentValues values = new ContentValues();
            values.put("update_date", new Date().getTime());
            values.put("description", String.valueOf(audioTime));
            db.update("Comment", values, "_id = ? ", String.valueOf(mCommentId));
            Cursor cur = db.query("SELECT * FROM Comment WHERE _id = ? ", String.valueOf(mCommentId));
            if (cur != null) {
                if (cur.moveToFirst()) {
                    long attachment_id = Db.getLong(cur, "attachment_id");
                    ContentValues values1 = new ContentValues();
                    values1.put("attachment_path", path);
                    values1.put("update_date", new Date().getTime());
                    db.update("Attachment", values1, "_id = ? ", String.valueOf(attachment_id));
                }
                cur.close();
            }
        } else {
            // The Attachment is inserted first because its row id must go into the new Comment.
            // Both rows share the same timestamp as creation and update time.
            long i = new Date().getTime();
            long attachment_id = db.insert("Attachment", Attachment.createAttachment("", "TYPE_AUDIO", path, i, i));
            mCommentId = db.insert("Comment", Comment.createComment("", getTitle(), "", audioTime + "", "TYPE_AUDIO", attachment_id, "", "", userId, "", i, i, 0L));

        }
        // Deletes the file that was loaded with the existing attachment. oldPath is null for a new
        // comment.
        FileUtils.deleteFile(oldPath);
        dismissSaveButton();
        // dismissSaveButton has just set isSaveSuccess, so clickLeftButton goes straight to close.
        clickLeftButton();
    }

    private void showSaveButton() {
        isSaveSuccess = false;
        if (rightMenu != null) rightMenu.setVisibility(View.VISIBLE);
    }

    private void dismissSaveButton() {
        isSaveSuccess = true;
        if (rightMenu != null) rightMenu.setVisibility(View.GONE);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment. Start
     * and stop requests are therefore handled one after another, in touch order.
     */
    Handler audioHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The null check keeps a second press from starting another capture while one
                    // is running.
                    if (audioCapture == null) {
                        String savePath = Setting.getInstance().getEpub3ReaderConfig().getCachePath() + File.separator + "audioCapture" + File.separator + new Date().getTime() + ".3gp";
                        try {
                            audioCapture = audioCaptureManager.getAudioCapture(savePath);
                            audioCapture.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 1:
                    if (audioCapture != null) {

                        String newPath = null;
                        try {
                            newPath = audioCapture.stop();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Example: 1500 ms gives newTime 1, while 800 ms gives 0 and the file is
                        // discarded as too short.
                        long l = audioPlay.getDuration(newPath);
                        int newTime = l > 0 ? (int) (long) (l / 1000) : 0;
                        // Cleared before the checks, so the next press always starts a fresh
                        // capture even if this one failed.
                        audioCapture = null;
                        if (newPath == null || "".equals(newPath)) {
                            showToast("录音失败");
                            break;
                        }
                        // Only the previous unsaved recording is deleted here. The stored file in
                        // oldPath is kept until a save.
                        if (newTime > 0) {
                            FileUtils.deleteFile(oldAudioPath);
                            path = newPath;
                            audioTime = newTime;
                            showSaveButton();
                            showAudioProgressImageAndTime();
                            oldAudioPath = path;
                        } else {
                            FileUtils.deleteFile(newPath);
                        }
                    }
                    break;
            }
        }
    };

    private void showToast(String mgs) {
        Toast.makeText(getActivity(), mgs, Toast.LENGTH_SHORT).show();
    }

    /**
     * Also runs through AudioPlay.StopListener, since this fragment is passed to play().
     */
    @Override
    public void stop() {
        if (animation.isRunning()) {
            // Starting and stopping once more leaves the drawable on its first frame instead of
            // wherever playback stopped.
            animation.stop();
            animation.start();
            animation.stop();
        }
    }

    private void showAudioProgressImageAndTime() {
        tv_time.setVisibility(View.VISIBLE);
        iv_content.setVisibility(View.VISIBLE);
        iv_animation.setVisibility(View.VISIBLE);
        // Resets the animation so the bubble starts on its idle frame.
        stop();
        tv_time.setText(audioTime + " ″");
    }

    @Override
    public void onGlobalLayout() {
        setLayout();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tv_time.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    /**
     * Sizes the playback bubble in pixels in proportion to audioTime. The space left after
     * paddings and the time label maps onto 60 seconds, with a floor of 102 and a fixed height of
     * 62.
     */
    private void setLayout() {
        int width = llyt_audio_progress.getWidth();
        int pl = llyt_audio_progress.getPaddingLeft();
        int pr = llyt_audio_progress.getPaddingRight();
        width -= pl + pr;
        int tWidth = tv_time.getWidth();
        int cpl = iv_content.getPaddingLeft();
        int cpr = iv_content.getPaddingRight();
        width -= tWidth + cpl + cpr;
        int minWith = 102;
        int ww;
        // Example with 580 pixels free: 1 second gives 102, 5 seconds gives 48, which is raised to
        // 102, 30 seconds gives 290, and 60 seconds or more fill all 580.
        if (audioTime < 2) {
            ww = minWith;
        } else {
            if (audioTime < 60) {
                ww = audioTime * width / 60;
                if (ww < minWith)
                    ww = minWith;
            } else {
                ww = width;
            }
        }
        // New parameters are set only when the width changes. Setting them every time would
        // trigger another layout pass and call this method again without end.
        if (iv_content.getLayoutParams().width != ww) {
            iv_content.setLayoutParams(new RelativeLayout.LayoutParams(ww, 62));
        }
    }
}
