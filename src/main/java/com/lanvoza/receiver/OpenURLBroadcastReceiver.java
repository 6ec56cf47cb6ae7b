/*
 * Opens the URL from the "url" extra after Tools.replaceSessionInLink has rewritten it, and does
 * nothing when that extra is absent. The receiver holds no state and never checks the intent
 * action.
 */
package com.lanvoza.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvoza.tools.Tools;

public class OpenURLBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String url = intent.getStringExtra("url");

        if (url != null){
            Tools.openCustomIntent(context, Tools.replaceSessionInLink(context, url), true);
        }
    }
}
