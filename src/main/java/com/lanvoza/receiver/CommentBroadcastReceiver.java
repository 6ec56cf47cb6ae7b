/*
 * Turns "com.lanvoza.UPDATE_COMMENT_UI" broadcasts into calls on a weakly held comment interface,
 * choosing the call from the "type" extra. A "follow" type forwards a user id and a followed flag.
 * A "block" type is split again by "block_type": an absent value or "user" blocks a user, and
 * "comment" blocks one comment by its string id. Other types and actions are ignored.
 */
package com.lanvoza.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvoza.model.CommentInterface;

import java.lang.ref.WeakReference;

public class CommentBroadcastReceiver extends BroadcastReceiver {

    private static final String LOGTAG = "IB-CommentBroadcastRece";

    private WeakReference<CommentInterface> commentInterfaceWeakReference;

    public CommentBroadcastReceiver(CommentInterface commentInterface) {
        commentInterfaceWeakReference = new WeakReference<>(commentInterface);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.lanvoza.UPDATE_COMMENT_UI")) {
            CommentInterface commentInterface = commentInterfaceWeakReference.get();
            if (intent.getStringExtra("type").equals("follow")) {
                // A missing "id_users" arrives as 0, and a missing boolean flag arrives as false.
                commentInterface.follow(intent.getIntExtra("id_users", 0), intent.getBooleanExtra("followed", false));
            } else if (intent.getStringExtra("type").equals("block")) {
                //trie la partie user et comment
                if (intent.getStringExtra("block_type") == null) { //user
                    // An absent block_type is handled exactly like "user", so senders that omit it
                    // block the user.
                    commentInterface.blockUser(intent.getIntExtra("id_users", 0), intent.getBooleanExtra("blocked", false));
                } else if (intent.getStringExtra("block_type").equals("user")) { //user
                    commentInterface.blockUser(intent.getIntExtra("id_users", 0), intent.getBooleanExtra("blocked", false));
                } else if (intent.getStringExtra("block_type").equals("comment")) { //commentaire
                    commentInterface.blockMessage(intent.getStringExtra("id_comment"), intent.getBooleanExtra("blocked", false));
                }
            }

        }
    }

}
