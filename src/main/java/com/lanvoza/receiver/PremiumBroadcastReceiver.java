/*
 * Calls refreshAfterPremium on a weakly held premium interface when a "com.lanvoza.PREMIUM_ACTIVE"
 * broadcast arrives; this receiver reads no extras from the intent.
 */
package com.lanvoza.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvoza.model.PremiumInterface;

import java.lang.ref.WeakReference;

public class PremiumBroadcastReceiver extends BroadcastReceiver {

    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    private WeakReference<PremiumInterface> premiumInterfaceWeakReference;

    public PremiumBroadcastReceiver(PremiumInterface premiumInterface){
        premiumInterfaceWeakReference = new WeakReference<>(premiumInterface);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The interface is taken from the weak reference on every broadcast, before the action is
        // compared.
        PremiumInterface premiumInterface = premiumInterfaceWeakReference.get();
        if (intent.getAction().equals("com.lanvoza.PREMIUM_ACTIVE")){
            premiumInterface.refreshAfterPremium();
        }
    }

}
