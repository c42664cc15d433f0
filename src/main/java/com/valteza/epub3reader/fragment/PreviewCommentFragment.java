/*
 * Shows one stored comment in a title-less dialog that closes on an outside touch. newInstance
 * packs the comment id, type and parent tag into the arguments, and onCreate reads them back and
 * gets the database and the audio service. onViewCreated then loads the Comment row and, depending
 * on its comment_type, its Attachment row. Notes show text, image and scrawl comments load the
 * attachment file into an ImageView, and audio comments get a bar sized by duration that plays on
 * tap. Taps on the bar go through mPaths and preAnimation to start, stop or switch playback, and
 * the parent reader fragment is found by tag to edit the comment or clear its selection on
 * dismiss.
 */
package com.valteza.epub3reader.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.test.activity.i.AudioPlay;
import com.valteza.epub3reader.R;
import com.valteza.epub3reader.activity.EPUBReader3;
import com.valteza.epub3reader.db.Attachment;
import com.valteza.epub3reader.db.Comment;
import com.valteza.epub3reader.db.MySQLiteManager;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class PreviewCommentFragment extends DialogFragment implements View.OnClickListener, AudioPlay.StopListener {

    /**
     * Bundle key under which newInstance stores the parent tag; onCreate reads it back with the
     * same key.
     */
    private static String PARENT_FRAGMENT_TAG = "parentFragmentTag";
    TextView tv_title;
    TextView tv_content;
    ImageView iv_image;
    View llyt_audio;
    private Comment comment;
    private Attachment attachment;
    private long mCommentId;
    private BriteDatabase db;
    private String type;
    private String parentFragmentTag;
    private ImageLoader imageLoader = ImageLoader.getInstance();                //图片加载工具
    /**
     * No memory or disk cache, so each preview decodes the attachment file afresh; a failed load
     * shows img_load_fail and EXIF orientation is taken into account.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()        //图片之加载设置
            .showImageForEmptyUri(R.drawable.img_load_fail)
            .showImageOnFail(R.drawable.img_load_fail)
            .cacheInMemory(false)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .displayer(new BitmapDisplayer() {
                // Custom displayer puts the decoded bitmap straight into the view with no fade or
                // other effect.
                @Override
                public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                    imageAware.setImageBitmap(bitmap);
                }
            })
            .build();
    /**
     * Animation of the audio bar tapped last; onClick compares the newly tapped one with it to
     * choose between start, toggle and switch, and stop() halts it when playback ends.
     */
    AnimationDrawable preAnimation;
    private AudioPlay audioPlay;                                //播放音频的接口

    /* 记录播放动画对应的播放路径 */

    private Map<String,String> mPaths;

    /**
     * Cached usable width of the audio bar; it starts at -1 so setLayout measures it on first use,
     * and it is measured again on every call until the result reaches the 102 px minimum.
     */
    int maxWith = -1;

    /**
     * The three values go into the arguments Bundle, which the framework keeps when it recreates
     * the fragment, so the dialog should be built through this factory.
     */
    public static PreviewCommentFragment newInstance(long mCommentId, String type, String parentFragmentTag) {
        PreviewCommentFragment fragment = new PreviewCommentFragment();
        Bundle args = new Bundle();
        args.putLong("_id", mCommentId);
        args.putString("comment_type", type);
        args.putString(PARENT_FRAGMENT_TAG, parentFragmentTag);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touching outside cancels the dialog, which also leads to onDismiss and so clears the
        // parent's selection.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @SuppressWarnings("ResourceType")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; theme 0 keeps the default dialog theme for that style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // The activity must answer getSystemService for "audioplay_service" with an AudioPlay
        // object; this runs before any view work, so audioPlay is ready for initAudio and onClick.
        audioPlay = (AudioPlay) getActivity().getSystemService("audioplay_service");
        mPaths = new HashMap<>();
        db = MySQLiteManager.getInstance().getBriteDatabase();
        // Missing arguments fall back to id -1, type "TYPE_UNKNOWN" and an empty parent tag.
        mCommentId = getArguments() == null ? -1 : getArguments().getLong("_id", -1);
        type = getArguments() == null ? "TYPE_UNKNOWN" : getArguments().getString("comment_type");
        parentFragmentTag = getArguments() == null ? "" : getArguments().getString(PARENT_FRAGMENT_TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preview_comment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_content = (TextView) view.findViewById(R.id.tv_content);
        iv_image = (ImageView) view.findViewById(R.id.iv_image);
        llyt_audio = view.findViewById(R.id.llyt_audio);

        // left only closes, right closes and opens the editor, and iv_content inside the audio
        // block plays or stops the clip; onClick tells them apart by view id.
        view.findViewById(R.id.left).setOnClickListener(this);
        view.findViewById(R.id.right).setOnClickListener(this);
        llyt_audio.findViewById(R.id.iv_content).setOnClickListener(this);

        // With no subscribeOn, the query runs synchronously on the subscribing thread, and
        // map(Comment.MAPPER) runs inside onNext before the observeOn hop, so the row is turned
        // into a Comment while the cursor is still open; only the UI update is posted to the main
        // thread.
        Observable.create(new Observable.OnSubscribe<Cursor>() {
            @Override
            public void call(Subscriber<? super Cursor> subscriber) {
                Cursor cur = db.query("SELECT * FROM Comment WHERE _id = ? ", String.valueOf(mCommentId));
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        subscriber.onNext(cur);
                    }
                    // Closing here works only because map has already copied the row; if no row
                    // matches, only onCompleted is sent and every content view stays as laid out.
                    cur.close();
                }
                subscriber.onCompleted();
            }
        })
                .map(Comment.MAPPER)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Comment>() {
                    @SuppressWarnings("ResourceType")
                    @Override
                    public void call(final Comment comment) {
                        // Kept in the field so initAudio can receive the comment after the
                        // attachment query finishes.
                        PreviewCommentFragment.this.comment = comment;
                        tv_title.setText(comment.name());
                        // Only the block for the matching type is made visible; any other
                        // comment_type leaves just the title filled in.
                        switch (comment.comment_type()) {
                            case "TYPE_NOTE":
                                tv_content.setText(comment.content());
                                tv_content.setVisibility(View.VISIBLE);
                                break;

                            case "TYPE_IMAGE":
                            case "TYPE_SCRAWL":
                                iv_image.setVisibility(View.VISIBLE);
                                Observable.create(new Observable.OnSubscribe<Cursor>() {
                                    @Override
                                    public void call(Subscriber<? super Cursor> subscriber) {
                                        // The attachment is found through the comment's
                                        // attachment_id, and only the first matching row is
                                        // emitted.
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
                                                PreviewCommentFragment.this.attachment = attachment;
                                                imageLoader.displayImage("file:///" + attachment.attachment_path(), iv_image, options);
                                            }
                                        });
                                break;

                            case "TYPE_AUDIO":
                                // Audio needs the attachment path before it can play, so initAudio
                                // runs only once this query delivers a row; with no attachment the
                                // audio block is shown but never set up.
                                llyt_audio.setVisibility(View.VISIBLE);
                                Observable.create(new Observable.OnSubscribe<Cursor>() {
                                    @Override
                                    public void call(Subscriber<? super Cursor> subscriber) {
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
                                                PreviewCommentFragment.this.attachment = attachment;
                                                initAudio(PreviewCommentFragment.this.comment, PreviewCommentFragment.this.attachment);
                                            }
                                        });
                                break;
                        }
                    }
                });
    }

    /********************** 以下是音频的播放代码 ********************/
    private String getAttachmentPath(Attachment attachment) {
        // Falls back to an empty string for a missing attachment, so callers can use the result as
        // a map value or duration query without a null check.
        return attachment == null ? "" : attachment.attachment_path();
    }

    /**
     * Shows the time label, bar and animation, and stops any playback. It then sizes the bar
     * twice: once now, when widths may still be zero before layout, and once on the first global
     * layout pass, after which the listener removes itself so later layouts don't resize the bar
     * again.
     */
    private void showAudioProgressImageAndTime(TextView tv_time, ImageView iv_content, ImageView iv_animation, final int audioTime, final RelativeLayout rlyt_audio_progress) {
        tv_time.setVisibility(View.VISIBLE);
        iv_content.setVisibility(View.VISIBLE);
        iv_animation.setVisibility(View.VISIBLE);
        audioPlay.stop(null);
        tv_time.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setLayout(tv_time, iv_content, audioTime, rlyt_audio_progress);
                tv_time.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        tv_time.setText(audioTime + " ″");

        setLayout(tv_time, iv_content, audioTime, rlyt_audio_progress);
    }

    /**
     * Bar width grows linearly with duration up to one minute and is clamped to at least 102 px,
     * with a fixed height of 62 px. Example with maxWith 600: 30 s gives 600*30/60 = 300, 10 s
     * gives 100 and is raised to 102, 90 s gives 600, and anything under 2 s gives 102.
     */
    private void setLayout(TextView tv_time, ImageView iv_content, int audioTime, RelativeLayout rlyt_audio_progress) {
        final int minWith = 102;
        if (maxWith < minWith) {
            // Inner width of the container minus the time label and the bar's own horizontal
            // padding; before layout these widths are 0, which can give a value below 102 and so a
            // new measurement on the next call.
            maxWith = rlyt_audio_progress.getWidth() - rlyt_audio_progress.getPaddingLeft()
                    - rlyt_audio_progress.getPaddingRight() - tv_time.getWidth()
                    - iv_content.getPaddingLeft() - iv_content.getPaddingRight();
        }
        final int height = 62;
        int with;
        if (audioTime < 2) {
            with = minWith;
        } else if (audioTime < 60) {
            // Multiplying before dividing keeps integer precision: 590*30/60 is 295, while
            // 590/60*30 would give 270.
            with = (maxWith * audioTime / 60);
            if (with < minWith) {
                with = minWith;
            }
        } else {
            with = maxWith;
            if (with < minWith) {
                with = minWith;
            }
        }
        // New LayoutParams replace any positioning rules the bar had in its RelativeLayout parent.
        iv_content.setLayoutParams(new RelativeLayout.LayoutParams(with, height));
    }

    /**
     * Stopping, starting and stopping again leaves the drawable on its first frame instead of the
     * frame it was halted on; a drawable that isn't running is left alone.
     */
    public void stop(AnimationDrawable animation) {
        if (animation != null && animation.isRunning()) {
            animation.stop();
            animation.start();
            animation.stop();
        }
    }

    /**
     * Hands the path to audioPlay with this fragment as the stop listener, then starts the
     * animation only if it isn't already running; the animation starts even when audioPlay is
     * null.
     */
    public void start(AnimationDrawable animation, String path) {
        if (audioPlay != null) {
            audioPlay.play(path, this);
        }
        if (!animation.isRunning()) {
            animation.start();
        }
    }

    @Override
    public void stop() {
        stop(preAnimation);

    }

    /**
     * Looks up the audio views and sizes the bar from the clip length. It then sets the drawable
     * as the bar's tag and stores the file path in mPaths under the drawable's toString, which is
     * how onClick finds the path again.
     */
    public void initAudio(Comment comment, Attachment attachment) {
        RelativeLayout rlyt_progress = (RelativeLayout) this.llyt_audio.findViewById(R.id.rlyt_progress);
        TextView tv_audio_time = (TextView) this.llyt_audio.findViewById(R.id.tv_audio_time);
        ImageView iv_content = (ImageView) this.llyt_audio.findViewById(R.id.iv_content);
        ImageView iv_animation = (ImageView) this.llyt_audio.findViewById(R.id.iv_audio_animation);
        AnimationDrawable animation = (AnimationDrawable) iv_animation.getDrawable();
        // The duration is divided by 1000 and truncated, so 2999 becomes 2.
        int time = (int) (audioPlay.getDuration(getAttachmentPath(attachment)) / 1000);
        showAudioProgressImageAndTime(tv_audio_time, iv_content, iv_animation, time, rlyt_progress);

        //设置点击监听用于播放
        iv_content.setTag(animation);
        mPaths.put(animation.toString(),getAttachmentPath(attachment));
    }

    /**
     * 点击时播放某条笔记音频
     *
     */

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.left) {
            dismiss();
        } else if (i == R.id.right) {
            // The dialog closes before editing starts; the parent fragment is looked up by the tag
            // from the arguments, and the activity is cast to EPUBReader3 only when no such
            // fragment exists.
            dismiss();
            EPUBReaderFragment epubReaderFragment = (EPUBReaderFragment) getActivity().getSupportFragmentManager().findFragmentByTag(parentFragmentTag);
            if (epubReaderFragment != null) {
                epubReaderFragment.editComment(mCommentId, type);
            } else {
                ((EPUBReader3) getActivity()).editComment(mCommentId, type);
            }

        } else if (i == R.id.iv_content) {
            // The tag is the AnimationDrawable set in initAudio; the three branches cover the
            // first tap, a tap on the same bar and a tap on a different bar.
            AnimationDrawable animationDrawable = (AnimationDrawable) v.getTag();
            if (preAnimation == null) {

                // 没有播放动画时
                start(animationDrawable, mPaths.get(animationDrawable.toString()));
            } else if (preAnimation.toString().equals(animationDrawable.toString())) {

                // 点击同一声音播放动画
                if (animationDrawable.isRunning()) {
                    // A tap on the bar that is playing stops playback through audioPlay instead of
                    // stopping the drawable here.
                    audioPlay.stop(null);
                } else {
                    start(animationDrawable, mPaths.get(animationDrawable.toString()));
                }
            } else {

                // 点击不同声音播放动画
                audioPlay.stop(null);
                this.start(animationDrawable, mPaths.get(animationDrawable.toString()));
            }
            // Recorded after every tap so the next tap can compare against it and stop() can reach
            // it.
            preAnimation = animationDrawable;
        }
    }

    @Override
    public void onDestroyView() {
        // Playback is stopped when the view goes away so the audio doesn't outlast the dialog.
        if (audioPlay != null) {
            audioPlay.stop(null);
        }
        super.onDestroyView();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, whether from a button or an outside touch, and clears the
        // selection in the parent reader fragment when one is found.
        EPUBReaderFragment epubReaderFragment = (EPUBReaderFragment) getActivity().getSupportFragmentManager().findFragmentByTag(parentFragmentTag);
        if (epubReaderFragment != null) {
            epubReaderFragment.clearSelection();
        }
        super.onDismiss(dialog);
    }
}
