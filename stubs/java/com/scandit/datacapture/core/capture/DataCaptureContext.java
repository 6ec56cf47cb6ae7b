// Stand-in for the Scandit Data Capture SDK, which is not served. Its licence check stays in force:
// there is no licence authority here and no key validates, so every context carries a licence
// error, processes no frame and its DataCaptureView shows the error.
package com.scandit.datacapture.core.capture;

import android.content.Context;
import android.util.Log;

import com.scandit.datacapture.core.source.Camera;

import java.util.ArrayList;
import java.util.List;

public class DataCaptureContext {

    private static Context applicationContext;

    private final String licenseError;
    private final List<DataCaptureMode> modes = new ArrayList<>();
    private Camera frameSource;

    private DataCaptureContext(String licenseError) {
        this.licenseError = licenseError;
    }

    public static DataCaptureContext forLicenseKey(String licenseKey) {
        String error = licenseKey == null || licenseKey.trim().isEmpty()
                ? "License key is missing. Scanning is disabled."
                : "License key is invalid. Scanning is disabled.";
        Log.e("DataCaptureContext", error);
        return new DataCaptureContext(error);
    }

    /** The licence error shown by the view; never null, since no key validates here. */
    public String getLicenseError() {
        return licenseError;
    }

    public boolean isLicensed() {
        return licenseError == null;
    }

    public void setFrameSource(Camera camera) {
        this.frameSource = camera;
        if (!isLicensed())
            Log.w("DataCaptureContext", "frame source set, frames are not processed: " + licenseError);
    }

    public void addMode(DataCaptureMode mode) {
        if (!modes.contains(mode))
            modes.add(mode);
    }

    public void removeMode(DataCaptureMode mode) {
        if (modes.remove(mode))
            mode.onRemovedFromContext(this);
    }

    /** The application, as known from the first view made for a context (used for feedback). */
    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void useApplicationContext(Context context) {
        if (context != null)
            applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
