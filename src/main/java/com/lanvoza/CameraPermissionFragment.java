/*
 * Fragment version of the camera-permission base: the same ask-once flow and the same paused flag,
 * driven by the fragment's own lifecycle. requestCameraPermission calls onCameraPermissionGranted
 * at once when access is already held; otherwise it asks through the fragment, unless a decline
 * was recorded. The system reply comes back to this fragment's onRequestPermissionsResult. There a
 * grant reaches the granted hook only while resumed, and a refusal sets the flag and calls the
 * declined hook.
 */
package com.lanvoza;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

abstract class CameraPermissionFragment extends Fragment {
    private static final String CAMERA_PERMISSION = Manifest.permission.CAMERA;
    private static final int CAMERA_PERMISSION_REQUEST = 0;
    private final String LOGTAG = "IB-" + getClass().getSimpleName();
    /**
     * After a decline, requestCameraPermission makes no further request until a grant or
     * setPermissionDeniedOnce(false) clears it.
     */
    private boolean permissionDeniedOnce = false;
    /**
     * True until the first onResume, so an early grant does not start the camera path.
     */
    private boolean paused = true;

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setPermissionDeniedOnce(boolean permissionDeniedOnce) {
        this.permissionDeniedOnce = permissionDeniedOnce;
    }

    @Override
    public void onPause() {
        super.onPause();

        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;
    }

    protected boolean hasCameraPermission() {
        // Reads the permission through the host activity, so the fragment must be attached when
        // this runs.
        return (getActivity().checkSelfPermission(CAMERA_PERMISSION) == PackageManager.PERMISSION_GRANTED);
    }

    protected void requestCameraPermission() {
        if (!hasCameraPermission()) {
            if (!permissionDeniedOnce)
                this.requestPermissions(new String[]{CAMERA_PERMISSION}, CAMERA_PERMISSION_REQUEST);
        } else
            onCameraPermissionGranted();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only replies for code 0 are handled here; others go to the superclass.
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // A missing or refused first result is treated as a decline.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDeniedOnce = false;

                if (!paused)
                    onCameraPermissionGranted();
            } else {
                permissionDeniedOnce = true;
                onCameraPermissionDeclined();
            }
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public abstract void onCameraPermissionDeclined();

    public abstract void onCameraPermissionGranted();
}
