package com.lanvoza;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.lanvoza.tools.LocaleHelper;

public class App extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // The chosen app language also applies to the strings read through App.getContext().
        LocaleHelper.onAttach(this);

        createUploadNotificationChannel();
    }

    /**
     * The photo upload notifications (PhotoApi.upload) are posted to this channel, which nothing
     * else creates.
     */
    private void createUploadNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel("channel_upload_inci_beauty", getString(R.string.uploadChannelName), NotificationManager.IMPORTANCE_LOW);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }
}
