// Stand-in for net.gotev:uploadservice 4.x, which is not served (only 3.3, another API):
// a multipart/form-data POST of parameters and files, run with OkHttp on a background thread.
// The observer is told on the main thread while its lifecycle lives; the notification config,
// if any, gives the notification of each state. As in com.lanvoza.api.Api, the system property
// lanvoza.backend (a base URL) sends https://HOST/PATH?Q to BASE/HOST/PATH?Q.
package net.gotev.uploadservice.protocols.multipart;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.data.UploadNotificationAction;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.data.UploadNotificationStatusConfig;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function2;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class MultipartUploadRequest {

    private static final String TAG = "MultipartUploadRequest";
    /**
     * The HTTP call goes through a shared OkHttpClient with two-minute write and read timeouts,
     * while the library's default HTTP stack is based on HttpURLConnection.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .writeTimeout(2, TimeUnit.MINUTES)
            .readTimeout(2, TimeUnit.MINUTES)
            .build();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "upload");
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;
    private final String serverUrl;
    private final List<String[]> headers = new ArrayList<>();
    private final List<String[]> parameters = new ArrayList<>();
    private final List<String[]> files = new ArrayList<>();
    private String uploadId = UUID.randomUUID().toString();
    private Function2<Context, String, UploadNotificationConfig> notificationConfig;
    private int maxRetries = 3;

    public MultipartUploadRequest(Context context, String serverUrl) {
        if (serverUrl == null || serverUrl.isEmpty())
            throw new IllegalArgumentException("Server URL cannot be empty");
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.serverUrl = serverUrl;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.add(new String[]{name, value != null ? value : ""});
        return this;
    }

    public MultipartUploadRequest addHeader(String name, String value) {
        headers.add(new String[]{name, value != null ? value : ""});
        return this;
    }

    public MultipartUploadRequest addFileToUpload(String filePath, String parameterName, String fileName) throws FileNotFoundException {
        File file = new File(filePath);
        if (!file.isFile())
            throw new FileNotFoundException("Could not find file at path: " + filePath);
        files.add(new String[]{filePath, parameterName, fileName != null ? fileName : file.getName()});
        return this;
    }

    public MultipartUploadRequest setUploadID(String uploadID) {
        this.uploadId = uploadID;
        return this;
    }

    public MultipartUploadRequest setNotificationConfig(Function2<Context, String, UploadNotificationConfig> notificationConfig) {
        this.notificationConfig = notificationConfig;
        return this;
    }

    /** how many times a transport failure is tried again */
    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = Math.max(0, maxRetries);
        return this;
    }

    /** Starts the upload and tells delegate about it while lifecycleOwner lives; returns the upload id. */
    public String subscribe(Context observerContext, LifecycleOwner lifecycleOwner, RequestObserverDelegate delegate) {
        // Unlike the library, which returns a RequestObserver from subscribe, this stub returns
        // the upload id as a String, and it starts the work directly instead of handing the
        // request to an Android service.
        Upload upload = new Upload(observerContext, lifecycleOwner, delegate);
        UploadService.uploadStarted(context, uploadId, upload::cancel);
        // The upload runs on a daemon thread of a cached pool inside the app process, whereas the
        // library runs uploads inside its own UploadService, an Android Service, so here an upload
        // lasts only as long as the process.
        EXECUTOR.execute(upload::run);
        return uploadId;
    }

    static String backendUrl(String url) {
        String base = System.getProperty("lanvoza.backend");
        if (base == null || base.isEmpty() || !url.startsWith("https://"))
            return url;
        return base.replaceAll("/+$", "") + "/" + url.substring("https://".length());
    }

    private RequestBody multipartBody() {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String[] parameter : parameters)
            builder.addFormDataPart(parameter[0], parameter[1]);
        for (String[] file : files) {
            String type = URLConnection.guessContentTypeFromName(file[0]);
            MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
            builder.addFormDataPart(file[1], file[2], RequestBody.create(new File(file[0]), mediaType));
        }
        return builder.build();
    }

    /** One run of this request: the HTTP call, its retries, the observer and the notifications. */
    private class Upload {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Context observerContext;
        private final LifecycleOwner lifecycleOwner;
        private final RequestObserverDelegate delegate;
        private final UploadInfo info = new UploadInfo(uploadId);
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private final AtomicReference<Call> call = new AtomicReference<>();
        private volatile boolean observing = true;
        private LifecycleEventObserver lifecycleObserver;
        private UploadNotificationConfig config;
        private long lastProgress;

        Upload(Context observerContext, LifecycleOwner lifecycleOwner, RequestObserverDelegate delegate) {
            this.observerContext = observerContext;
            this.lifecycleOwner = lifecycleOwner;
            this.delegate = delegate;
            onMain(this::observe);
        }

        private void observe() {
            if (lifecycleOwner == null)
                return;
            Lifecycle lifecycle = lifecycleOwner.getLifecycle();
            if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
                observing = false;
                return;
            }
            lifecycleObserver = (source, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY)
                    observing = false;
            };
            lifecycle.addObserver(lifecycleObserver);
        }

        void cancel() {
            cancelled.set(true);
            Call running = call.get();
            if (running != null)
                running.cancel();
        }

        void run() {
            if (notificationConfig != null)
                config = notificationConfig.invoke(context, uploadId);
            notify(config != null ? config.progress : null, true, 0);
            ServerResponse response = null;
            Throwable failure = null;
            for (int attempt = 0; ; attempt++) {
                if (cancelled.get()) {
                    // Cancellation reaches onError as a
                    // java.util.concurrent.CancellationException, where the library reports a user
                    // cancellation with its own UserCancelledUploadException.
                    failure = new CancellationException("Upload " + uploadId + " cancelled");
                    break;
                }
                try {
                    response = post();
                    break;
                } catch (HttpException e) {
                    failure = e;
                    break;
                } catch (IOException e) {
                    if (cancelled.get()) {
                        failure = new CancellationException("Upload " + uploadId + " cancelled");
                        break;
                    }
                    if (attempt >= maxRetries) {
                        failure = e;
                        break;
                    }
                    Log.w(TAG, uploadId + " attempt " + (attempt + 1) + " failed, retrying: " + e.getMessage());
                    try {
                        Thread.sleep(1000L * (attempt + 1));
                    } catch (InterruptedException interrupted) {
                        failure = e;
                        break;
                    }
                }
            }
            UploadService.uploadEnded(uploadId);
            finish(response, failure);
        }

        private ServerResponse post() throws IOException {
            Request.Builder request = new Request.Builder()
                    .url(backendUrl(serverUrl))
                    .post(new ProgressBody(multipartBody()));
            for (String[] header : headers)
                request.addHeader(header[0], header[1]);
            Call newCall = CLIENT.newCall(request.build());
            call.set(newCall);
            if (cancelled.get())
                newCall.cancel();
            try (Response response = newCall.execute()) {
                byte[] body = response.body() != null ? response.body().bytes() : new byte[0];
                if (!response.isSuccessful())
                    throw new HttpException(response.code(), new String(body, "UTF-8"));
                return new ServerResponse(body);
            }
        }

        private void progress(long written, long total) {
            long now = System.currentTimeMillis();
            if (written < total && now - lastProgress < 250)
                return;
            lastProgress = now;
            int percent = total > 0 ? (int) (written * 100 / total) : 0;
            notify(config != null ? config.progress : null, true, percent);
            onMain(() -> {
                if (observing)
                    delegate.onProgress(observerContext, info);
            });
        }

        private void finish(ServerResponse response, Throwable failure) {
            if (config != null) {
                UploadNotificationStatusConfig status = failure == null ? config.success
                        : failure instanceof CancellationException ? config.cancelled : config.error;
                if (status == null || status.autoClear)
                    notificationManager().cancel(uploadId.hashCode());
                else
                    notify(status, false, 100);
                if (config.isRingToneEnabled && failure == null)
                    RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
            }
            onMain(() -> {
                if (lifecycleObserver != null)
                    lifecycleOwner.getLifecycle().removeObserver(lifecycleObserver);
                if (!observing) {
                    delegate.onCompletedWhileNotObserving();
                    return;
                }
                if (failure == null)
                    delegate.onSuccess(observerContext, info, response);
                else
                    delegate.onError(observerContext, info, failure);
                delegate.onCompleted(observerContext, info);
            });
        }

        private void notify(UploadNotificationStatusConfig status, boolean ongoing, int percent) {
            if (config == null || status == null)
                return;
            NotificationManager manager = notificationManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(config.notificationChannelId) == null)
                manager.createNotificationChannel(new NotificationChannel(config.notificationChannelId, config.notificationChannelId, NotificationManager.IMPORTANCE_LOW));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, config.notificationChannelId)
                    .setContentTitle(status.title)
                    .setContentText(status.message)
                    .setSmallIcon(status.iconResourceID)
                    .setColor(status.iconColorInt)
                    .setLargeIcon(status.largeIcon)
                    .setContentIntent(status.clickIntent)
                    .setOngoing(ongoing)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(status.clearOnAction);
            if (ongoing)
                builder.setProgress(100, percent, percent == 0);
            for (UploadNotificationAction action : status.actions)
                builder.addAction(action.icon, action.title, action.intent);
            try {
                manager.notify(uploadId.hashCode(), builder.build());
            } catch (SecurityException e) {
                Log.w(TAG, "notification not allowed: " + e.getMessage());
            }
        }

        private NotificationManager notificationManager() {
            return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        private void onMain(Runnable runnable) {
            if (Looper.myLooper() == Looper.getMainLooper())
                runnable.run();
            else
                main.post(runnable);
        }

        /** The request body, telling progress as it is written. */
        private class ProgressBody extends RequestBody {
            private final RequestBody body;

            ProgressBody(RequestBody body) {
                this.body = body;
            }

            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(@NonNull BufferedSink sink) throws IOException {
                long total = contentLength();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    long written;

                    @Override
                    public void write(@NonNull Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        progress(written, total);
                    }
                });
                body.writeTo(counting);
                counting.flush();
            }
        }
    }

    /** The server answered with a status other than 2xx. */
    private static class HttpException extends IOException {
        HttpException(int code, String body) {
            super("Server answered " + code + ": " + body);
        }
    }
}
