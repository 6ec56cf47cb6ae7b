// Stand-in for net.gotev:uploadservice 4.x, which is not served (only 3.3, another API):
// keeps the uploads that are running so that they can be stopped, by id, all at once, or from
// the cancel action of their notification.
package net.gotev.uploadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UploadService {

    public static final String ACTION_CANCEL = "net.gotev.uploadservice.CANCEL_UPLOAD";
    public static final String EXTRA_UPLOAD_ID = "uploadId";

    private static final Map<String, Runnable> running = new ConcurrentHashMap<>();
    private static BroadcastReceiver cancelReceiver;

    /** Called by a request when its upload starts; cancel stops it. */
    public static synchronized void uploadStarted(Context context, String uploadId, Runnable cancel) {
        running.put(uploadId, cancel);
        if (cancelReceiver == null) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            cancelReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    String id = intent.getStringExtra(EXTRA_UPLOAD_ID);
                    if (id != null)
                        stopUpload(id);
                }
            };
            IntentFilter filter = new IntentFilter(ACTION_CANCEL);
            if (Build.VERSION.SDK_INT >= 33)
                app.registerReceiver(cancelReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                app.registerReceiver(cancelReceiver, filter);
        }
    }

    /** Called by a request when its upload has ended, however it ended. */
    public static void uploadEnded(String uploadId) {
        running.remove(uploadId);
    }

    public static void stopUpload(String uploadId) {
        Runnable cancel = running.remove(uploadId);
        if (cancel != null)
            cancel.run();
    }

    public static void stopAllUploads() {
        for (String uploadId : new ArrayList<>(running.keySet()))
            stopUpload(uploadId);
    }
}
