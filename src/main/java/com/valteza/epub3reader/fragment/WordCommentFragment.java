/*
 * Edits one Comment row of type TYPE_NOTE: a _id argument loads it for editing, none starts a new
 * note. Text edits show the host's right button as a save button and clear isSaveSuccess; saving
 * inserts or updates the row and then leaves through clickLeftButton, which asks before discarding
 * unsaved text. close sets the activity result, carrying a new note's row id back, and finishes
 * the activity.
 */
package com.valteza.epub3reader.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.epub3reader.R;
import com.valteza.epub3reader.activity.ContainerActivity;
import com.valteza.epub3reader.activity.MyDialog;
import com.valteza.epub3reader.db.Comment;
import com.valteza.epub3reader.db.MySQLiteManager;
import com.valteza.epub3reader.utils.HelperUtils;

import java.util.Date;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Writes or edits a text note on the selected text. A note has no Attachment row.
 */
public class WordCommentFragment extends Fragment implements ContainerActivity.ClickLeftButton,
        ContainerActivity.ClickRightButton {
    /**
     * The host's title-bar button used as save; null when the host is not a ContainerActivity.
     */
    private ImageView rightMenu;
    private TextView tv_title;
    private EditText et_content;
    private BriteDatabase db;
    /**
     * True when nothing is unsaved: set by dismissSaveButton, cleared by showSaveButton.
     */
    public boolean isSaveSuccess = false;
    /**
     * Row id of the note, or -1 until a new note is inserted.
     */
    private long mCommentId;
    /**
     * Stored on new notes; -1 when no user is signed in.
     */
    private long userId;

    /**
     * The name argument, shown as the title and stored as a new note's name.
     */
    private String getTitle() {
        return getArguments() == null ? "" : getArguments().getString("name");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = MySQLiteManager.getInstance().getBriteDatabase();
        // The id -1 marks a new note.
        mCommentId = getArguments() != null ? getArguments().getLong("_id", -1) : -1L;
        userId = HelperUtils.getUserId();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wordcomment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof ContainerActivity) {
            rightMenu = ((ContainerActivity) getActivity()).getRightBtn();
        }
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setText(getTitle());
        et_content = (EditText) view.findViewById(R.id.et_content);
        // Starts hidden and saved, as there is no text yet.
        dismissSaveButton();
        if (mCommentId != -1) {
            Observable.create(new Observable.OnSubscribe<Cursor>() {
                @Override
                public void call(Subscriber<? super Cursor> subscriber) {
                    // Runs on the subscribing thread, the main thread here, since no subscribeOn
                    // is set.
                    Cursor cur = db.query("SELECT * FROM Comment WHERE _id = ? ", String.valueOf(mCommentId));
                    if (cur != null) {
                        if (cur.moveToFirst()) {
                            // Comment.MAPPER runs inside this onNext, before observeOn switches
                            // threads, so the row is read before the cursor is closed below;
                            // moving map after observeOn would read a closed cursor.
                            subscriber.onNext(cur);
                        }
                        cur.close();
                    }
                    // With no matching row nothing is emitted and the fields keep the argument
                    // title and empty text.
                    subscriber.onCompleted();
                }
            })
                    .map(Comment.MAPPER)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Comment>() {
                        @Override
                        public void call(Comment comment) {
                            tv_title.setText(comment.name());
                            et_content.setText(comment.content());
                            // The stored note counts as saved.
                            dismissSaveButton();
                        }
                    });
        }
        // An edit makes the note unsaved; an empty note can't be saved.
        et_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as empty: the button hides and the note counts as
                // saved.
                if (TextUtils.isEmpty(s.toString().trim())) {
                    dismissSaveButton();
                } else {
                    showSaveButton();
                }
            }
        });
    }

    @Override
    public void clickLeftButton() {
        // Leaves at once when saved; otherwise a dialog that can't be cancelled asks to save or
        // discard.
        if (isSaveSuccess) {
            close();
        } else {
            new MyDialog()
                    .setContent("保存所做修改？")
                    .setPositive("保存", new MyDialog.OnClickPositiveListener() {
                        @Override
                        public void onClickPositive() {
                            clickRightButton();
                            close();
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

    public void close() {
        // The argument id, not mCommentId, tells a new note from an edited one.
        long id = getArguments() == null ? -1 : getArguments().getLong("_id", -1);
        // A note created on this screen reports its id and type to the caller.
        if (id == -1 && mCommentId != -1) {
            // E.g. opened without _id and saved as row 42: the result carries _id 42 and
            // TYPE_NOTE; an insert that failed leaves -1 and a plain OK.
            Intent intent = new Intent();
            intent.putExtra("_id", mCommentId);
            intent.putExtra("comment_type", "TYPE_NOTE");
            getActivity().setResult(Activity.RESULT_OK, intent);
        } else
            getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    @Override
    public void clickRightButton() {
        String note = et_content.getText().toString();
        // Nothing is saved for blank text; the button is hidden then anyway.
        if (TextUtils.isEmpty(note.trim())) {
            return;
        }
        // One timestamp in milliseconds, used as both create and update date for a new note.
        long current = new Date().getTime();
        if (mCommentId != -1) {
            ContentValues cv = new ContentValues();
            cv.put("content", note);
            cv.put("update_date", current);
            // Only content and update_date change; the name stays as stored.
            db.update("Comment", cv, "_id = ? ", String.valueOf(mCommentId));
        } else {
            // No Attachment row: attachment_id -1. book, page and selection are set later by
            // the reader's saveAttachmentLocation.
            mCommentId = db.insert("Comment",
                    Comment.createComment("", getTitle(), note, "", "TYPE_NOTE",
                            -1, "", "", userId, "", current, current, 0L)
            );
        }
        // Marks the note saved so clickLeftButton closes without asking.
        dismissSaveButton();
        clickLeftButton();
    }

    private void showSaveButton() {
        // Without a host button only the flag changes.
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
}
