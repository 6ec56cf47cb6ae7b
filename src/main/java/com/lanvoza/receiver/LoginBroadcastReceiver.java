/*
 * Forwards "com.lanvoza.REFRESH_AFTER_LOGIN" broadcasts to a weakly held login interface by
 * calling refreshAfterLogin, and ignores every other action.
 */
package com.lanvoza.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvoza.model.LoginInterface;

import java.lang.ref.WeakReference;

public class LoginBroadcastReceiver extends BroadcastReceiver {

    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    private WeakReference<LoginInterface> loginInterfaceWeakReference;

    public LoginBroadcastReceiver(LoginInterface loginInterface){
        loginInterfaceWeakReference = new WeakReference<>(loginInterface);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The referent is fetched before the action is checked, so it is read for every broadcast,
        // including ones that are then ignored.
        LoginInterface loginInterface = loginInterfaceWeakReference.get();
        if (intent.getAction().equals("com.lanvoza.REFRESH_AFTER_LOGIN")){
            loginInterface.refreshAfterLogin();
        }
    }

}
