// Stand-in for androidx.camera:camera-mlkit-vision, which is not served: an image analyser that
// runs ML Kit detectors on each frame and hands their results, once all have finished, to a
// consumer on the given executor. Results are in the target coordinate system: the frame's own
// (COORDINATE_SYSTEM_ORIGINAL), the sensor's, or the view's (from updateTransform).
package androidx.camera.mlkit.vision;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.core.util.Consumer;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.interfaces.Detector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class MlKitAnalyzer implements ImageAnalysis.Analyzer {

    private final List<Detector<?>> detectors;
    private final int targetCoordinateSystem;
    private final Executor executor;
    private final Consumer<Result> consumer;
    private Matrix sensorToTarget;

    public MlKitAnalyzer(@NonNull List<Detector<?>> detectors, int targetCoordinateSystem, @NonNull Executor executor, @NonNull Consumer<Result> consumer) {
        this.detectors = new ArrayList<>(detectors);
        this.targetCoordinateSystem = targetCoordinateSystem;
        this.executor = executor;
        this.consumer = consumer;
    }

    @Override
    public int getTargetCoordinateSystem() {
        return targetCoordinateSystem;
    }

    @Override
    public void updateTransform(@Nullable Matrix matrix) {
        sensorToTarget = matrix != null ? new Matrix(matrix) : null;
    }

    @Override
    @ExperimentalGetImage
    public void analyze(@NonNull ImageProxy imageProxy) {
        Matrix bufferToTarget = bufferToTarget(imageProxy);
        int rotation = imageProxy.getImageInfo().getRotationDegrees();
        Image mediaImage = imageProxy.getImage();
        Bitmap bitmap = mediaImage == null ? imageProxy.toBitmap() : null;

        Map<Detector<?>, Object> values = new HashMap<>();
        int[] pending = {detectors.size()};
        if (pending[0] == 0) {
            deliver(imageProxy, values);
            return;
        }
        for (Detector<?> detector : detectors) {
            Task<?> task;
            try {
                if (mediaImage != null)
                    task = bufferToTarget != null ? detector.process(mediaImage, rotation, bufferToTarget) : detector.process(mediaImage, rotation);
                else
                    task = detector.process(bitmap, rotation);
            } catch (RuntimeException e) {
                finished(imageProxy, values, pending, detector, null);
                continue;
            }
            task.addOnCompleteListener(executor, done -> finished(imageProxy, values, pending, detector, done.isSuccessful() ? done.getResult() : null));
        }
    }

    /** One detector is done with the frame (value null when it failed); the last one delivers. */
    private void finished(ImageProxy imageProxy, Map<Detector<?>, Object> values, int[] pending, Detector<?> detector, Object value) {
        synchronized (pending) {
            if (value != null)
                values.put(detector, value);
            if (--pending[0] == 0)
                deliver(imageProxy, values);
        }
    }

    private void deliver(ImageProxy imageProxy, Map<Detector<?>, Object> values) {
        imageProxy.close();
        executor.execute(() -> consumer.accept(new Result(values)));
    }

    /**
     * The frame's buffer to the target coordinates; null for the frame's own coordinates, which
     * are also used while the view's transform is not known yet.
     */
    private Matrix bufferToTarget(ImageProxy imageProxy) {
        if (targetCoordinateSystem == ImageAnalysis.COORDINATE_SYSTEM_ORIGINAL)
            return null;
        Matrix bufferToSensor = new Matrix();
        imageProxy.getImageInfo().getSensorToBufferTransformMatrix().invert(bufferToSensor);
        if (targetCoordinateSystem == ImageAnalysis.COORDINATE_SYSTEM_SENSOR)
            return bufferToSensor;
        if (sensorToTarget == null)
            return null;
        bufferToSensor.postConcat(sensorToTarget);
        return bufferToSensor;
    }

    public static final class Result {
        private final Map<Detector<?>, Object> values;

        Result(Map<Detector<?>, Object> values) {
            this.values = values;
        }

        /** The detector's result for the frame, or null when it failed. */
        @SuppressWarnings("unchecked")
        @Nullable
        public <T> T getValue(@NonNull Detector<T> detector) {
            return (T) values.get(detector);
        }
    }
}
