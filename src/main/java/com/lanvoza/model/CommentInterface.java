/*
 * Callback for follow and block actions on a user or a message.
 */
package com.lanvoza.model;

public interface CommentInterface
{
    public void follow(int idUser, boolean isFollow);
    public void blockUser(int idUser, boolean isBlock);
    public void blockMessage(String idMessage, boolean isBlock);
}
