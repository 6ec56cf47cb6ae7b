/*
 * Receives Firebase Cloud Messaging data messages and new tokens. Data payloads are shown through
 * MessageService only while a user is connected. Every new token is saved and sent to the server
 * tagged "android_1.1", with no comparison against the saved one.
 */
package com.lanvoza.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanvoza.App;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData().size() > 0 && UserUtils.getInstance(App.getContext()).isConnect()) {
            Map<String, String> data = remoteMessage.getData();
            new MessageService(this).onMessageReceived(data);
        }
    }

    @Override
    public void onNewToken(String regId) {
        Tools.storeRegIdInPref(regId, "android_1.1");
        Tools.sendRegistrationToServer(regId, "android_1.1");
    }

}
