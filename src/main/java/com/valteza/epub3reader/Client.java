/*
 * Declares the services the reader needs from its host app: checking, encrypting and decrypting
 * book files, the current user, intents that open login and a book's question or comment screens,
 * highlight, comment and bookmark sync data, exam submission and book sharing. An implementation
 * is registered through Setting.setClient.
 */
package com.valteza.epub3reader;

import android.content.Context;
import android.content.Intent;

import com.valteza.epub3reader.ParamBean.SyncBookmarkParamBean;
import com.valteza.epub3reader.ParamBean.SyncCommentParamBean;
import com.valteza.epub3reader.ParamBean.SyncHighlightParamBean;
import com.valteza.epub3reader.db.User;

public interface Client {
    boolean isEncrypted(String path);

    boolean encrypt(String src, String dest);

    boolean decrypt(String src, String dest);

    User getCurrentUser();

    Intent loginIntent(Context context);

    Intent bookQuestionIntent(Context context, int bookId);

    Intent bookCommentIntent(Context context, int bookId);

    SyncHighlightParamBean.SyncHighlight getSyncHighlight();

    SyncCommentParamBean.SyncComment getSyncComment();

    SyncBookmarkParamBean.SyncBookmark getSyncBookmark();

    SubmitExamResult submitExam(String json,int userId);

    boolean shareBook(Context context, int bookId);

    /**
     * Outcome of submitExam: a success flag plus a result string.
     */
    interface SubmitExamResult {
        boolean succeed();

        String getResult();
    }
}
