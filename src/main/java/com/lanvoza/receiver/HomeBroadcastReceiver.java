/*
 * Listens for "com.lanvoza.UPDATE_HOME_ACTIVITY_UI" and asks the home activity, held through a
 * weak reference, to refresh; any other action does nothing.
 */
package com.lanvoza.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvoza.HomeActivity;

import java.lang.ref.WeakReference;

public class HomeBroadcastReceiver extends BroadcastReceiver {

    /**
     * The weak reference does not keep the activity from being garbage-collected.
     */
    private WeakReference<HomeActivity> mActivity;

    public HomeBroadcastReceiver(HomeActivity activity) {
        mActivity = new WeakReference<HomeActivity>(activity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("com.lanvoza.UPDATE_HOME_ACTIVITY_UI")) {
            mActivity.get().refresh();
        }

    }

}
