// Stand-in for the Huawei HMS push SDK, which is not served: the service that receives push
// messages and tokens. Without Huawei Mobile Services nothing binds to it or delivers to it.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class HmsMessageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // No push service on this machine binds to it.
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
        Log.i("HmsMessageService", "message received, " + message.getDataOfMap().size() + " data field(s)");
    }

    public void onNewToken(String token) {
        Log.i("HmsMessageService", "new token");
    }

    public void onNewToken(String token, Bundle bundle) {
        onNewToken(token);
    }
}
