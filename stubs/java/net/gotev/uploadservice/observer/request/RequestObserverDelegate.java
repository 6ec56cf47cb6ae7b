// Stand-in for net.gotev:uploadservice 4.x, which is not served (only 3.3, another API):
// told about an upload, on the main thread.
package net.gotev.uploadservice.observer.request;

import android.content.Context;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.network.ServerResponse;

public interface RequestObserverDelegate {

    void onProgress(Context context, UploadInfo uploadInfo);

    /** the server answered with a 2xx status */
    void onSuccess(Context context, UploadInfo uploadInfo, ServerResponse serverResponse);

    /** the upload failed, the server answered with another status, or the upload was cancelled */
    void onError(Context context, UploadInfo uploadInfo, Throwable exception);

    /** after onSuccess or onError */
    void onCompleted(Context context, UploadInfo uploadInfo);

    /** the upload ended after the observing lifecycle was destroyed */
    void onCompletedWhileNotObserving();
}
