// Stand-in for net.gotev:uploadservice 4.x, which is not served (only 3.3, another API):
// the notification shown in one state of an upload (progress, success, error, cancelled).
package net.gotev.uploadservice.data;

import android.app.PendingIntent;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class UploadNotificationStatusConfig {

    public final String title;
    public final String message;
    public final int iconResourceID;
    public final int iconColorInt;
    public final Bitmap largeIcon;
    public final PendingIntent clickIntent;
    public final ArrayList<UploadNotificationAction> actions;
    /** a tap on the notification dismisses it */
    public final boolean clearOnAction;
    /** the notification goes away by itself once the upload has ended in this state */
    public final boolean autoClear;

    public UploadNotificationStatusConfig(String title, String message, int iconResourceID, int iconColorInt, Bitmap largeIcon,
                                          PendingIntent clickIntent, ArrayList<UploadNotificationAction> actions, boolean clearOnAction) {
        this(title, message, iconResourceID, iconColorInt, largeIcon, clickIntent, actions, clearOnAction, false);
    }

    public UploadNotificationStatusConfig(String title, String message, int iconResourceID, int iconColorInt, Bitmap largeIcon,
                                          PendingIntent clickIntent, ArrayList<UploadNotificationAction> actions, boolean clearOnAction,
                                          boolean autoClear) {
        this.title = title;
        this.message = message;
        this.iconResourceID = iconResourceID;
        this.iconColorInt = iconColorInt;
        this.largeIcon = largeIcon;
        this.clickIntent = clickIntent;
        this.actions = actions != null ? actions : new ArrayList<>();
        this.clearOnAction = clearOnAction;
        this.autoClear = autoClear;
    }
}
