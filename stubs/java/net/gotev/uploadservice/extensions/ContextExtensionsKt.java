// Stand-in for net.gotev:uploadservice 4.x, which is not served (only 3.3, another API):
// the intent that cancels an upload (received by UploadService).
package net.gotev.uploadservice.extensions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import net.gotev.uploadservice.UploadService;

public class ContextExtensionsKt {

    public static PendingIntent getCancelUploadIntent(Context context, String uploadId) {
        Intent intent = new Intent(UploadService.ACTION_CANCEL)
                .setPackage(context.getPackageName())
                .putExtra(UploadService.EXTRA_UPLOAD_ID, uploadId);
        return PendingIntent.getBroadcast(context, uploadId.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
