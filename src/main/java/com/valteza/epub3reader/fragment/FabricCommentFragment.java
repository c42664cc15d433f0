/*
 * A fragment that hosts a FabricView canvas where the user draws a handwritten comment, picks one
 * of five pen colors or an eraser, and steps the stroke width. When opened with an "_id" argument,
 * it loads that Comment's name into the title and draws its Attachment image onto the canvas.
 * Touching the canvas shows the host's right button and marks the drawing unsaved. The right
 * button writes the canvas to a JPEG through saveFabric, then updates or inserts the Comment and
 * Attachment rows. The left button closes at once when nothing is unsaved, and otherwise asks
 * whether to save first; close sends a newly created comment's id back to the caller.
 */
package com.valteza.epub3reader.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbera.FabricView.FabricView;
import com.squareup.sqlbrite.BriteDatabase;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * 手写开放页面
 * The type Fabric comment fragment.
 */
public class FabricCommentFragment extends Fragment implements View.OnClickListener, ContainerActivity.ClickLeftButton,
        ContainerActivity.ClickRightButton {
    /**
     * Stroke widths in ascending order, which changeWide needs because it finds the current size
     * with Arrays.binarySearch; the canvas starts at index 1, width 10.
     */
    private static final float[] wides = new float[]{5, 10, 15, 20, 25, 30, 35, 40};
    /**
     * Pen colors as packed ints, matched by index to the five color buttons in onClick; colors[0]
     * is the starting pen.
     */
    private static final int[] colors = new int[]{-2282197, -3556593, -15881704, -2142700, -13153060};
    private ImageView color1, color2, color3, color4, color5;
    private ImageView wide_plus, wide_minus;
    private ImageView wipe;
    /**
     * The host activity's right button, used as the save button. It stays null when the host is
     * not a ContainerActivity, and showSaveButton and dismissSaveButton then only flip
     * isSaveSuccess.
     */
    private ImageView rightMenu;
    private TextView tv_title;
    FabricView fabricView;
    private BriteDatabase db;
    /**
     * Image file of the drawing, taken from the loaded attachment or generated on the first save,
     * and reused so later saves overwrite the same file.
     */
    String path;
    /**
     * The Is save success.
     */
    public boolean isSaveSuccess = false;
    /**
     * -1 means no stored comment yet; the first save replaces it with the inserted row id.
     */
    private long mCommentId;
    private long userId;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private String getTitle() {
        // Gives "" without arguments; with arguments but no "name" key, Bundle.getString yields
        // null.
        return getArguments() == null ? "" : getArguments().getString("name");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = MySQLiteManager.getInstance().getBriteDatabase();
        mCommentId = getArguments() != null ? getArguments().getLong("_id", -1) : -1L;
        userId = HelperUtils.getUserId();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fabriccomment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof ContainerActivity) {
            rightMenu = ((ContainerActivity) getActivity()).getRightBtn();
        }
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setText(getTitle());
        color1 = (ImageView) view.findViewById(R.id.iv_fabric_color1);
        color2 = (ImageView) view.findViewById(R.id.iv_fabric_color2);
        color3 = (ImageView) view.findViewById(R.id.iv_fabric_color3);
        color4 = (ImageView) view.findViewById(R.id.iv_fabric_color4);
        color5 = (ImageView) view.findViewById(R.id.iv_fabric_color5);
        wide_plus = (ImageView) view.findViewById(R.id.iv_fabric_wide_plus);
        wide_minus = (ImageView) view.findViewById(R.id.iv_fabric_wide_minus);
        wipe = (ImageView) view.findViewById(R.id.iv_fabric_wipe);

        color1.setOnClickListener(this);
        color2.setOnClickListener(this);
        color3.setOnClickListener(this);
        color4.setOnClickListener(this);
        color5.setOnClickListener(this);
        wide_plus.setOnClickListener(this);
        wide_minus.setOnClickListener(this);
        wipe.setOnClickListener(this);

        fabricView = (FabricView) view.findViewById(R.id.faricView);
        fabricView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch counts as a change; returning false leaves the event to FabricView so
                // drawing still works.
                showSaveButton();
                return false;
            }
        });
        // Starting state is width 10 with the first color selected, and the save button hidden
        // because nothing is drawn yet.
        fabricView.setSize(wides[1]);
        changeColor(colors[0], color1);
        dismissSaveButton();
        if (mCommentId != -1) {
            // No subscribeOn is set, so the query runs on the calling thread. onNext passes
            // synchronously through map, so Comment.MAPPER reads the cursor before close() runs.
            // If no row matches, only onCompleted fires and the title keeps the argument name.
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
            })
                    .map(Comment.MAPPER)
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
                    // The subquery resolves the comment's attachment_id, so the result holds at
                    // most the attachment linked to this comment.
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
                            // Keeping the stored path makes saveFabric overwrite the existing
                            // image instead of creating a new file.
                            path = attachment.attachment_path();
                            Bitmap bitmap = BitmapFactory.decodeFile(attachment.attachment_path());
                            if (bitmap != null) {
                                // The saved image is drawn at the canvas origin at its own pixel
                                // size.
                                fabricView.drawImage(0, 0, bitmap.getWidth(), bitmap.getHeight(), bitmap);
                            }
                            // Loading the stored image is not a user edit, so the state returns to
                            // saved.
                            dismissSaveButton();
                        }
                    });

        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_fabric_color1) {
            if (view instanceof ImageView) {
                changeColor(colors[0], (ImageView) view);
            }
        } else if (id == R.id.iv_fabric_color2) {
            if (view instanceof ImageView) {
                changeColor(colors[1], (ImageView) view);
            }
        } else if (id == R.id.iv_fabric_color3) {
            if (view instanceof ImageView) {
                changeColor(colors[2], (ImageView) view);
            }
        } else if (id == R.id.iv_fabric_color4) {
            if (view instanceof ImageView) {
                changeColor(colors[3], (ImageView) view);
            }
        } else if (id == R.id.iv_fabric_color5) {
            if (view instanceof ImageView) {
                changeColor(colors[4], (ImageView) view);
            }
        } else if (id == R.id.iv_fabric_wipe) {
            if (view instanceof ImageView) {
                // The eraser paints with the canvas background color, and the selection highlight
                // moves to the wipe button.
                changeColor(fabricView.getBackgroundColor(), (ImageView) view);
            }
        } else if (id == R.id.iv_fabric_wide_plus) {
            changeWide(true);
        } else if (id == R.id.iv_fabric_wide_minus) {
            changeWide(false);
        }
    }

    @Override
    public void clickLeftButton() {
        // isSaveSuccess is true when there has been no touch since the last load or save.
        if (isSaveSuccess) {
            close();
        } else {
            new MyDialog()
                    .setContent("保存所做修改？")
                    .setPositive("保存", new MyDialog.OnClickPositiveListener() {
                        @Override
                        public void onClickPositive() {
                            // If saveFabric fails, clickRightButton returns early, isSaveSuccess
                            // stays false, and the screen stays open.
                            clickRightButton();
                            if (isSaveSuccess) {
                                close();
                            }
                        }
                    })
                    .setNegative("不保存", new MyDialog.OnClickNegativeListener() {
                        @Override
                        public void onClickNegative() {
                            close();
                        }
                    })
                    .setCancelEnable(false)
                    .show(getActivity().getSupportFragmentManager(), "");
        }
    }

    /**
     * Close.
     */
    public void close() {
        // Re-reads the launch argument, because clickRightButton may have replaced mCommentId. For
        // example, opened without "_id", id is -1; after a save mCommentId holds the new row id,
        // so the result carries it with type TYPE_SCRAWL. Editing an existing comment returns
        // plain RESULT_OK.
        long id = getArguments() == null ? -1 : getArguments().getLong("_id", -1);
        if (id == -1 && mCommentId != -1) {
            Intent intent = new Intent();
            intent.putExtra("_id", mCommentId);
            intent.putExtra("comment_type", "TYPE_SCRAWL");
            getActivity().setResult(Activity.RESULT_OK, intent);
        } else
            getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();

    }

    @Override
    public void clickRightButton() {
        // No database row is touched when the image cannot be written.
        if (saveFabric() == null) {
            return;
        }
        // For an existing comment the image file at path has already been overwritten, so only the
        // update_date of the Comment and of its Attachment changes.
        if (mCommentId != -1) {
            ContentValues cv = new ContentValues();
            cv.put("update_date", new Date().getTime());
            db.update("Comment", cv, "_id = ? ", new String[]{String.valueOf(mCommentId)});

            // Reads the row back to get attachment_id, so the same timestamp update reaches the
            // linked attachment.
            Cursor cur = db.query("SELECT * FROM Comment WHERE _id = ? ", String.valueOf(mCommentId));
            if (cur != null) {
                if (cur.moveToFirst()) {
                    long attachment_id = Db.getLong(cur, "attachment_id");
                    ContentValues cv2 = new ContentValues();
                    cv2.put("update_date", new Date().getTime());
                    db.update("Attachment", cv2, "_id = ? ", new String[]{String.valueOf(attachment_id)});
                }
                cur.close();
            }
        } else {
            // The Attachment is inserted first because the Comment row stores its id; both rows
            // use one timestamp as creation and update date.
            long current = new Date().getTime();
            long attachment_id = db.insert("Attachment",
                    Attachment.createAttachment("", "TYPE_SCRAWL", path, current, current)
            );
            // Storing the returned row id sends every later save into the update branch.
            mCommentId = db.insert("Comment",
                    Comment.createComment("", getTitle(), "", "描述信息", "TYPE_SCRAWL",
                            attachment_id, "", "", userId, "", current, current, 0L)
            );
        }
        // Marks the state as saved before clickLeftButton, which then takes the close path.
        dismissSaveButton();
        clickLeftButton();
    }

    private void showSaveButton() {
        isSaveSuccess = false;
        if (rightMenu != null) {
            rightMenu.setVisibility(View.VISIBLE);
        }
    }

    private void dismissSaveButton() {
        isSaveSuccess = true;
        if (rightMenu != null) {
            rightMenu.setVisibility(View.GONE);
        }
    }

    private void changeWide(boolean isPlus) {
        // binarySearch needs an exact match. With size 10 the index is 1, so plus sets 15 and
        // minus sets 5. At 40 (index 7) plus does nothing, and at 5 minus does nothing. A size not
        // in wides gives a negative index, and both branches are skipped.
        float size = fabricView.getSize();
        int index = Arrays.binarySearch(wides, size);
        if (isPlus && index > -1 && index + 1 < wides.length) {
            fabricView.setSize(wides[index + 1]);
        } else if (!isPlus && index - 1 > -1) {
            fabricView.setSize(wides[index - 1]);
        }
    }

    private void changeColor(int color, ImageView iv) {
        // Sets the pen color and leaves iv as the only selected button among the five colors and
        // the eraser.
        fabricView.setColor(color);
        color1.setSelected(false);
        color2.setSelected(false);
        color3.setSelected(false);
        color4.setSelected(false);
        color5.setSelected(false);
        wipe.setSelected(false);

        iv.setSelected(true);
    }

    private String saveFabric() {
        if (path == null || "".equals(path)) {
            // The first save of a new drawing gets a file name made from System.nanoTime under a
            // FabricCapture folder in the configured cache path.
            path = Setting.getInstance().getEpub3ReaderConfig().getCachePath()
                    + File.separator + "FabricCapture" + File.separator + System.nanoTime() + ".jpg";
        }
        File file = new File(path);
        // Parent folders are created first; an IOException from createNewFile is only printed, and
        // opening the stream below decides success.
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Writes the current canvas bitmap as JPEG at quality 100, replacing any earlier
            // content of the file.
            fabricView.getCanvasBitmap().compress(Bitmap.CompressFormat.JPEG, 100, fos);
            path = file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            // null tells clickRightButton that the save failed.
            return null;
        } finally {
            // The stream is closed on both success and failure; an error while closing is only
            // printed and does not change the returned path.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;

    }

}
