/*
 * Receives push messages and registration tokens from Huawei Mobile Services. Data messages are
 * handled only while a user is connected. For those, any notification title and body are copied
 * into the data map, which then goes to MessageService to be shown. A new token is saved and sent
 * to the server only when Google services are unavailable and it differs from the saved Huawei
 * token.
 */
package com.lanvoza.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.lanvoza.App;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import java.util.Map;

public class HuaweiMessageService extends HmsMessageService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Messages whose data map is empty are skipped, even when they carry a notification.
        if (remoteMessage.getDataOfMap().size() > 0 && UserUtils.getInstance(App.getContext()).isConnect()) {
            Map<String, String> data = remoteMessage.getDataOfMap();
            if (remoteMessage.getNotification() != null) {
                data.put("title", remoteMessage.getNotification().getTitle());
                data.put("body", remoteMessage.getNotification().getBody());
            }
            new MessageService(this).onMessageReceived(data);
        }
    }

    @Override
    public void onNewToken(String token) {
        if (!Tools.isGMS(this)) {
            if (!TextUtils.isEmpty(token)) {
                storeTokenIfNeeded(token);
            }
        }
    }

    @Override
    public void onNewToken(String token, Bundle bundle) {
        if (!Tools.isGMS(this)) {
            if (!TextUtils.isEmpty(token)) {
                storeTokenIfNeeded(token);
            }
        }
    }

    private void storeTokenIfNeeded(String token) {
        SharedPreferences preference = getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        String regId = preference.getString("regId", null);
        String regOs = preference.getString("regOs", null);

        // The token is sent again when either saved value is missing, when the saved platform is
        // not "huawei", or when the token has changed. An unchanged Huawei token causes no work.
        if (regOs == null || regId == null || !regOs.equals("huawei") || !regId.equals(token)) {
            Tools.storeRegIdInPref(token, "huawei");
            Tools.sendRegistrationToServer(token, "huawei");
        }
    }

}
