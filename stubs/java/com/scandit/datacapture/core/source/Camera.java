// Stand-in for the Scandit Data Capture SDK, which is not served: the back camera as a frame source.
// It keeps its state and torch state and tells torch listeners (on the main thread); frames
// are never recognised, since no context here is licensed.
package com.scandit.datacapture.core.source;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Camera {

    private static Camera defaultCamera;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<TorchListener> torchListeners = new CopyOnWriteArrayList<>();
    private CameraSettings settings = new CameraSettings();
    private FrameSourceState state = FrameSourceState.OFF;
    private TorchState desiredTorchState = TorchState.OFF;

    private Camera() {
    }

    public static synchronized Camera getDefaultCamera() {
        if (defaultCamera == null)
            defaultCamera = new Camera();
        return defaultCamera;
    }

    public void applySettings(CameraSettings settings) {
        this.settings = settings;
    }

    public void addTorchListener(TorchListener listener) {
        if (!torchListeners.contains(listener))
            torchListeners.add(listener);
    }

    public TorchState getDesiredTorchState() {
        return desiredTorchState;
    }

    public void setDesiredTorchState(TorchState torchState) {
        if (torchState == desiredTorchState)
            return;
        desiredTorchState = torchState;
        runOnMain(() -> {
            for (TorchListener listener : torchListeners)
                listener.onTorchStateChanged(torchState);
        });
    }

    /** Switches the camera; whenDone (may be null) is told on the main thread. */
    public void switchToDesiredState(FrameSourceState desiredState, Consumer<Boolean> whenDone) {
        state = desiredState;
        if (whenDone != null)
            runOnMain(() -> whenDone.accept(true));
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            main.post(runnable);
    }
}
