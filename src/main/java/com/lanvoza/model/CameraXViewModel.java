/*
 * Exposes the CameraX ProcessCameraProvider to observers as LiveData. The first call to
 * getProcessCameraProvider creates the LiveData and starts the asynchronous provider request, and
 * later calls return that same LiveData without requesting again.
 */
package com.lanvoza.model;

import android.app.Application;
import android.util.Log;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

public class CameraXViewModel extends AndroidViewModel
{
    private static final String TAG = "CameraXViewModel";

    private MutableLiveData<ProcessCameraProvider> cameraProviderLiveData;

    public CameraXViewModel(Application application) {
        super(application);
    }

    public LiveData<ProcessCameraProvider> getProcessCameraProvider()
    {
        if (cameraProviderLiveData == null) {
            cameraProviderLiveData = new MutableLiveData<>();
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                    ProcessCameraProvider.getInstance(getApplication());

            // The listener runs on the application's main executor, which setValue requires.
            cameraProviderFuture.addListener(() -> {
                try {
                    cameraProviderLiveData.setValue(cameraProviderFuture.get());
                } catch (ExecutionException | InterruptedException e) {
                    // On failure the error is only logged, so observers never receive a value.
                    Log.e(TAG, "Unhandled exception", e);
                }
            }, ContextCompat.getMainExecutor(getApplication()));
        }

        return cameraProviderLiveData;
    }
}
