/*
 * On a "com.lanvoza.IMAGE_SELECTED" broadcast, it hands a weakly held banner-image interface two
 * values: the BannerImage from the "image" extra and the routine id from "id_routine". Other
 * actions are ignored.
 */
package com.lanvoza.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvoza.model.BannerImage;
import com.lanvoza.model.BannerImageInferface;

import java.lang.ref.WeakReference;

public class UnsplashImageBroadcastReceiver extends BroadcastReceiver {

    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    private WeakReference<BannerImageInferface> unsplashImageInferfaceWeakReference;

    public UnsplashImageBroadcastReceiver(BannerImageInferface unsplashImageInferface){
        unsplashImageInferfaceWeakReference = new WeakReference<>(unsplashImageInferface);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BannerImageInferface unsplashImageInferface = unsplashImageInferfaceWeakReference.get();
        if (intent.getAction().equals("com.lanvoza.IMAGE_SELECTED")){
            // The cast happens before the call, so an extra of the wrong type fails here with a
            // ClassCastException.
            BannerImage bannerImage = (BannerImage) intent.getSerializableExtra("image");
            unsplashImageInferface.bannerImageSelected(intent.getStringExtra("id_routine"), bannerImage);
        }
    }

}
