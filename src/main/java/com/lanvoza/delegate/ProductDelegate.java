/*
 * Callbacks from product screens: editing, replying to and cancelling comments, reporting comment
 * creation results, opening a user profile, toggling the app bar, taking a photo, and a connect
 * action.
 */
package com.lanvoza.delegate;

import android.view.View;

import com.lanvoza.model.Comment;
import com.lanvoza.model.User;

public interface ProductDelegate {
    void prepareEdit(Comment comment);
    void prepareReply(Comment comment, Comment parentComment, boolean reply);
    void onOpenProfile(User user);
    void cancel(Integer commentId);
    void onCreateDoneComment();
    void onCreateFailComment(String body);
    void expandAppbar(boolean expand);
    void takePhoto(View v);
    void connectButton();
}
