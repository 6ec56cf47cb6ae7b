/*
 * Builds and posts a system notification from a push-message data map, for both the Firebase and
 * Huawei services. "title" and "body" become the notification text. The whole map is serialized to
 * JSON and attached to a PendingIntent that opens AlertDialogNotificationActivity. An "incCount"
 * of "1" raises the saved user's notification count. The context must be set, through the
 * constructor or setContext, before getPendingIntent or onMessageReceived does anything.
 * getHMSToken uses only the activity passed to it.
 */
package com.lanvoza.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.lanvoza.AlertDialogNotificationActivity;
import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.model.User;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import java.util.Map;
import java.util.Random;

public class MessageService {

    /**
     * While this is null, getPendingIntent returns null and onMessageReceived returns at once.
     */
    private Context context;

    public MessageService(){}

    public MessageService(Context context) {
        setContext(context);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public PendingIntent getPendingIntent(Map<String, String> data, boolean stackBuilderNeeded) {
        if (context == null) {
            return null;
        }
        Intent intent = new Intent(context, AlertDialogNotificationActivity.class);
        // The current time in milliseconds is used as the action, so intents built at different
        // times are unequal under Intent.filterEquals. As a result, FLAG_UPDATE_CURRENT with
        // request code 0 does not overwrite an earlier notification's extras.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromStackBuilder", stackBuilderNeeded);
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Jackson turns the map into one JSON string, for example
            // {"title":"Hi","body":"Text"}; if serialization fails, no PendingIntent is returned.
            bundle.putString("dataString", mapper.writeValueAsString(data));
        } catch (JsonProcessingException e) {
            return null;
        }


        intent.putExtras(bundle);

        TaskStackBuilder stackBuilder = null;
        if (stackBuilderNeeded) {
            stackBuilder = TaskStackBuilder.create(context);
        }

        // From Android 12 (API 31), a PendingIntent must state its mutability, so FLAG_MUTABLE is
        // added there.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        }

        PendingIntent pendingIntent;
        // With a stack builder, the activity's manifest parent chain is placed beneath it;
        // otherwise the activity is launched alone.
        if (stackBuilderNeeded) {
            stackBuilder.addNextIntentWithParentStack(intent);
            pendingIntent = stackBuilder.getPendingIntent(0, flags);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);
        }
        return pendingIntent;

    }

    public void onMessageReceived(Map<String, String> data) {
        if (context == null) {
            return;
        }

        String title = data.get("title");
        String body  = data.get("body");

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The body appears both as the collapsed text and in full through BigTextStyle.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "channel_inci_beauty")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(body))
                .setSound(defaultSoundUri);

        // false means no parent back stack is built. Without a PendingIntent, the notification
        // still posts but does nothing on tap.
        PendingIntent pendingIntent = getPendingIntent(data,false);
        if (pendingIntent != null) {
            notificationBuilder.setContentIntent(pendingIntent);
        }

        //increment the count notif
        if (data.containsKey("incCount") && data.get("incCount").equals("1")) {
            // Only the locally saved user changes, rising by one for each message whose incCount
            // is exactly "1".
            User user = UserUtils.getInstance(App.getContext()).getUser();
            if (user != null) {
                user.setNotificationCount(user.getNotificationCount() + 1);
                UserUtils.getInstance(App.getContext()).saveUser(user, false);
            }
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notification gets a fresh random id, so earlier ones stay unless two draws collide.
        notificationManager.notify(getRequestCode(), notificationBuilder.build());
    }

    /**
     * nextInt(900000) yields 0 to 899999, so the result lies between 100 and 900099 inclusive.
     */
    private int getRequestCode() {
        Random rand = new Random();
        return rand.nextInt(900000)+100;
    }

    /**
     * The token request runs on a new thread, and this method returns at once. The app id comes
     * from the AppGallery Connect config key "client/app_id".
     */
    public void getHMSToken(Activity activity) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String appId = AGConnectServicesConfig.fromContext(activity).getString("client/app_id");
                    String token = HmsInstanceId.getInstance(activity).getToken(appId, "HCM");

                    // An empty or null token is neither saved nor sent; a non-empty one is saved
                    // and sent without comparing it with the saved value.
                    if(!TextUtils.isEmpty(token)) {

                        Tools.storeRegIdInPref(token, "huawei");
                        Tools.sendRegistrationToServer(token, "huawei");
                    }

                } catch (ApiException e) {
                    // A failed request is only logged, and the saved token stays as it was.
                    Log.e("MessageService", "HMS getToken failed", e);
                }
            }
        }.start();
    }

}
