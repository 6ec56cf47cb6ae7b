/*
 * Routes "com.lanvoza.TAKE_PHOTO" broadcasts to a photo-taking interface held through a weak
 * reference. The "action" string extra picks the call: "cancelLastPhotoIngredient" cancels the
 * last photographed ingredient, and "finishActivity" closes the screen. Any other action or extra
 * value does nothing.
 */
package com.lanvoza.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvoza.model.TakePhotoInterface;

import java.lang.ref.WeakReference;

public class CancelTakePhotoReceiver extends BroadcastReceiver {

    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    /**
     * The weak reference does not stop the photo interface from being garbage-collected.
     */
    private WeakReference<TakePhotoInterface> takePhotoInterfaceWeakReference;

    public CancelTakePhotoReceiver(TakePhotoInterface takePhotoInterface){
        takePhotoInterfaceWeakReference = new WeakReference<>(takePhotoInterface);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        TakePhotoInterface photoInterface = takePhotoInterfaceWeakReference.get();
        if (intent.getAction().equals("com.lanvoza.TAKE_PHOTO")){
            if (intent.getStringExtra("action").equals("cancelLastPhotoIngredient")){
                photoInterface.cancelLastPhotoIngredient();
            } else if (intent.getStringExtra("action").equals("finishActivity")){
                photoInterface.finishActivity();
            }
        }
    }

}
