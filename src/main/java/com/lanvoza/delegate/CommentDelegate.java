/*
 * Callbacks for comment creation with old and new comment, body updates, and failure carrying the
 * unsent body.
 */
package com.lanvoza.delegate;

import com.lanvoza.model.Comment;

public interface CommentDelegate {
    void onCreate(Comment oldComment, Comment newComment);
    void onUpdate(Comment comment, String newBody);
    void onFail(String body);
}
