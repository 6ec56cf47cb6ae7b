// Stand-in for the phone's camera, a device that is not rebuilt here: a CameraX camera
// implementation (what Camera2 is on a phone) with one back camera that films the picture file
// named by the system property "lanvoza.camera" (read at each frame, so a test may change it;
// empty, it films nothing).
// CameraX's own use cases run on it: ImageAnalysis gets the picture as a JPEG frame every 100 ms
// while it is bound, ImageCapture gets it for each capture request. The manifest names it as
// CameraX's config provider; without the property it hands on to Camera2.
package device;

import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.Surface;

import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.DynamicRange;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImageReaderProxyProvider;
import androidx.camera.core.ImmutableImageInfo;
import androidx.camera.core.UseCase;
import androidx.camera.core.CameraIdentifier;
import androidx.camera.core.concurrent.CameraCoordinator;
import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.core.impl.CameraCaptureResult;
import androidx.camera.core.impl.CameraControlInternal;
import androidx.camera.core.impl.CameraDeviceSurfaceManager;
import androidx.camera.core.impl.CameraFactory;
import androidx.camera.core.impl.CameraInfoInternal;
import androidx.camera.core.impl.CameraInternal;
import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.ConstantObservable;
import androidx.camera.core.impl.EncoderProfilesProvider;
import androidx.camera.core.impl.ImageAnalysisConfig;
import androidx.camera.core.impl.ImageCaptureConfig;
import androidx.camera.core.impl.ImageReaderProxy;
import androidx.camera.core.impl.LiveDataObservable;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.Quirks;
import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.impl.StreamSpec;
import androidx.camera.core.impl.SurfaceConfig;
import androidx.camera.core.impl.SurfaceStreamSpecQueryResult;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.Timebase;
import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.impl.UseCaseConfigFactory;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Serves CameraX a back camera made of dynamic proxies, each part answered by answer; frames are
 * the picture file's bytes wrapped as one-plane JPEG images, sent to analysis readers on a 100 ms
 * loop and to the JPEG reader per still capture request. Unlike a phone camera, nothing reads a
 * sensor, the torch only records its state, and unrecognised methods return zero, empty or null.
 */
public class PictureCamera implements CameraXConfig.Provider {

    public static final String PICTURE = "lanvoza.camera";

    private static final ScheduledExecutorService FRAMES = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "picture-camera");
        thread.setDaemon(true);
        return thread;
    });

    private final List<Reader> readers = new ArrayList<>();
    private final Set<UseCase> attached = new HashSet<>();
    private final LiveDataObservable<CameraInternal.State> state = new LiveDataObservable<>();
    private final MutableLiveData<Integer> torch = new MutableLiveData<>(0);
    private final Map<Class<?>, Object> parts = new HashMap<>();
    /** One camera, one client: the analysis reader bound last is the one filmed. */
    private volatile Reader filming;

    @Override
    public CameraXConfig getCameraXConfig() {
        // The property is checked here only for the choice of camera; clearing it later keeps this
        // camera, whose picture() then gives null and no frame.
        if (System.getProperty(PICTURE) == null)
            return Camera2Config.defaultConfig();
        return new CameraXConfig.Builder()
                .setCameraFactoryProvider((context, threads, selector, timeout, config, calculator) -> part(CameraFactory.class))
                .setDeviceSurfaceManagerProvider((context, manager, ids) -> part(CameraDeviceSurfaceManager.class))
                .setUseCaseConfigFactoryProvider(context -> part(UseCaseConfigFactory.class))
                .build();
    }

    /** The picture as the camera sees it: its bytes, or null when the setting names no file. */
    static byte[] picture() {
        String path = System.getProperty(PICTURE);
        try {
            return path == null || !new File(path).isFile() ? null : Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            return null;
        }
    }

    static Size size() {
        byte[] bytes = picture();
        if (bytes == null)
            return new Size(640, 480);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // A file BitmapFactory cannot read still gives 640x480, and its bytes are still delivered
        // as frames.
        return options.outWidth > 0 ? new Size(options.outWidth, options.outHeight) : new Size(640, 480);
    }

    /** One part of the camera (factory, camera, info, control, ...), answered by answer(). */
    @SuppressWarnings("unchecked")
    private synchronized <T> T part(Class<T> type) {
        // Each interface gets one cached proxy, so repeated lookups hand CameraX the same object.
        return (T) parts.computeIfAbsent(type, t -> Proxy.newProxyInstance(t.getClassLoader(), new Class<?>[]{t}, (proxy, method, args) -> answer(proxy, method, args)));
    }

    private Object answer(Object proxy, Method method, Object[] args) throws Throwable {
        Class<?> returns = method.getReturnType();
        switch (method.getName()) {
            case "equals": return proxy == args[0];
            case "hashCode": return System.identityHashCode(proxy);
            case "toString": return "PictureCamera." + proxy.getClass().getInterfaces()[0].getSimpleName();
            case "getCamera": return part(CameraInternal.class);
            case "getAvailableCameraIds": return Collections.singleton("0");
            case "getCameraCoordinator": return part(CameraCoordinator.class);
            case "getCameraPresenceSource": return ConstantObservable.withValue(Collections.singletonList(CameraIdentifier.create("0")));
            case "transformSurfaceConfig": return SurfaceConfig.create(SurfaceConfig.ConfigType.PRIV, SurfaceConfig.ConfigSize.PREVIEW, SurfaceConfig.DEFAULT_STREAM_USE_CASE);
            case "getSuggestedStreamSpecs": {
                Map<UseCaseConfig<?>, StreamSpec> specs = new HashMap<>();
                for (Object config : ((Map<?, ?>) args[3]).keySet())
                    specs.put((UseCaseConfig<?>) config, StreamSpec.builder(size()).build());
                return new SurfaceStreamSpecQueryResult(specs, Collections.emptyMap(), 30);
            }
            case "getConfig": {
                MutableOptionsBundle config = MutableOptionsBundle.create();
                // Every use case taking a reader provider gets one of this camera's readers
                // whatever size it asks; only the format is kept.
                ImageReaderProxyProvider provider = (width, height, format, maxImages, usage) -> reader(format);
                config.insertOption(ImageAnalysisConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, provider);
                config.insertOption(ImageCaptureConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, provider);
                config.insertOption(UseCaseConfig.OPTION_DEFAULT_SESSION_CONFIG, SessionConfig.defaultEmptySessionConfig());
                config.insertOption(UseCaseConfig.OPTION_DEFAULT_CAPTURE_CONFIG, CaptureConfig.defaultEmptyCaptureConfig());
                config.insertOption(UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER, (resolution, useCaseConfig, builder) -> { });
                config.insertOption(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER, (useCaseConfig, builder) -> { });
                return OptionsBundle.from(config);
            }
            case "open": state.postValue(CameraInternal.State.OPEN); return null;
            case "close": state.postValue(CameraInternal.State.CLOSED); return null;
            case "attachUseCases":
                for (UseCase useCase : (Collection<UseCase>) args[0])
                    if (attached.add(useCase)) {
                        useCase.onCameraControlReady();
                        useCase.onSessionStart();
                    }
                return null;
            case "detachUseCases":
                for (UseCase useCase : (Collection<UseCase>) args[0])
                    if (attached.remove(useCase)) useCase.onSessionStop();
                return null;
            case "getCameraControlInternal": return part(CameraControlInternal.class);
            case "getCameraInfoInternal": return part(CameraInfoInternal.class);
            case "getCameraId": return "0";
            case "getLensFacing": return CameraSelector.LENS_FACING_BACK;
            case "getCameraSelector": return CameraSelector.DEFAULT_BACK_CAMERA;
            case "hasFlashUnit": return true;
            case "getTorchState": return torch;
            case "enableTorch": torch.postValue((Boolean) args[0] ? 1 : 0); return Futures.immediateFuture(null);
            case "getImplementationType": return CameraInfo.IMPLEMENTATION_TYPE_FAKE;
            case "getCameraQuirks": return new Quirks(new ArrayList<>());
            case "getEncoderProfilesProvider": return EncoderProfilesProvider.EMPTY;
            case "getTimebase": return Timebase.UPTIME;
            case "getSupportedOutputFormats": return new HashSet<>(List.of(256, 35, 34, 1));
            case "getSupportedResolutions": return Collections.singletonList(size());
            case "getSupportedDynamicRanges": return Collections.singleton(DynamicRange.SDR);
            case "getSensorRect": return new Rect(0, 0, size().getWidth(), size().getHeight());
            case "getSessionConfig": return SessionConfig.defaultEmptySessionConfig();
            case "getInteropConfig": return OptionsBundle.emptyBundle();
            case "submitStillCaptureRequests": return capture((List<CaptureConfig>) args[0]);
        }
        if (returns == CameraInternal.State.class || method.getName().equals("getCameraState") && returns != LiveData.class)
            return state;
        if (method.isDefault())
            return MethodHandles.privateLookupIn(method.getDeclaringClass(), MethodHandles.lookup())
                    .unreflectSpecial(method, method.getDeclaringClass()).bindTo(proxy).invokeWithArguments(args == null ? new Object[0] : args);
        if (returns == boolean.class) return false;
        if (returns == int.class) return 0;
        if (returns == long.class) return 0L;
        if (returns == float.class) return 0f;
        if (returns == List.class) return Collections.emptyList();
        if (returns == Set.class) return Collections.emptySet();
        if (returns == LiveData.class) return new MutableLiveData<>();
        if (returns == ListenableFuture.class) return Futures.immediateFuture(null);
        return null;
    }

    /** The picture goes to the capture reader, tagged as each request asks, and the request's callbacks hear of it. */
    private ListenableFuture<List<Void>> capture(List<CaptureConfig> requests) {
        List<Void> done = new ArrayList<>();
        for (CaptureConfig request : requests) {
            for (CameraCaptureCallback callback : request.getCameraCaptureCallbacks())
                callback.onCaptureStarted(request.getId());
            Reader reader = null;
            synchronized (readers) {
                // With several JPEG readers, the last one made gets the picture.
                for (Reader candidate : readers)
                    if (candidate.format == 256) reader = candidate;
            }
            if (reader != null)
                reader.deliver(request.getTagBundle());
            for (CameraCaptureCallback callback : request.getCameraCaptureCallbacks())
                callback.onCaptureCompleted(request.getId(), CameraCaptureResult.EmptyCameraCaptureResult.create());
            done.add(null);
        }
        return Futures.immediateFuture(done);
    }

    private Reader reader(int format) {
        Reader reader = new Reader(format);
        synchronized (readers) {
            readers.add(reader);
        }
        return reader;
    }

    /** What the camera writes into: the picture as a frame; the last analysis reader (not JPEG) gets one every 100 ms. */
    private final class Reader implements ImageReaderProxy {
        final int format;
        final Size size = size();
        final Surface surface = new Surface(new SurfaceTexture(0));
        OnImageAvailableListener listener;
        Executor executor;
        ImageProxy latest;
        boolean closed;

        Reader(int format) {
            this.format = format;
        }

        void deliver(TagBundle tags) {
            byte[] bytes = picture();
            OnImageAvailableListener to;
            Executor on;
            synchronized (this) {
                // A missing picture, closed reader or unset listener drops the frame without
                // error.
                if (bytes == null || closed || listener == null) return;
                latest = new Frame(bytes, size(), ImmutableImageInfo.create(tags, System.nanoTime(), 0, new Matrix(), 0));
                to = listener;
                on = executor;
            }
            on.execute(() -> to.onImageAvailable(this));
        }

        private void film() {
            // The loop ends once the reader closes or a newer analysis reader takes over filming;
            // with no use case attached it keeps ticking without delivering.
            if (closed || filming != this) return;
            if (!attached.isEmpty()) deliver(TagBundle.emptyBundle());
            FRAMES.schedule(this::film, 100, TimeUnit.MILLISECONDS);
        }

        @Override public synchronized ImageProxy acquireLatestImage() { ImageProxy image = latest; latest = null; return image; }
        @Override public ImageProxy acquireNextImage() { return acquireLatestImage(); }
        @Override public synchronized void close() { closed = true; }
        @Override public int getHeight() { return size.getHeight(); }
        @Override public int getWidth() { return size.getWidth(); }
        @Override public int getImageFormat() { return format; }
        @Override public int getMaxImages() { return 4; }
        @Override public Surface getSurface() { return surface; }
        @Override public synchronized void clearOnImageAvailableListener() { listener = null; }

        @Override
        public synchronized void setOnImageAvailableListener(OnImageAvailableListener listener, Executor executor) {
            boolean first = this.listener == null;
            this.listener = listener;
            this.executor = executor;
            // Only the first listener starts filming, and only on non-JPEG readers.
            if (first && format != 256) {
                filming = this;
                FRAMES.execute(this::film);
            }
        }
    }

    /** One frame: the picture file's bytes as a JPEG image of one plane. */
    private static final class Frame implements ImageProxy {
        private final byte[] bytes;
        private final Size size;
        private final ImageInfo info;
        private Rect crop;

        Frame(byte[] bytes, Size size, ImageInfo info) {
            this.bytes = bytes;
            this.size = size;
            this.info = info;
            this.crop = new Rect(0, 0, size.getWidth(), size.getHeight());
        }

        /**
         * Closing frees nothing and getImage gives null; the single plane's buffer holds the whole
         * file with zero strides.
         */
        @Override public void close() { }
        @Override public Rect getCropRect() { return crop; }
        @Override public void setCropRect(Rect rect) { crop = rect == null ? new Rect(0, 0, size.getWidth(), size.getHeight()) : rect; }
        @Override public int getFormat() { return 256; }
        @Override public int getHeight() { return size.getHeight(); }
        @Override public int getWidth() { return size.getWidth(); }
        @Override public ImageInfo getImageInfo() { return info; }
        @Override public android.media.Image getImage() { return null; }

        @Override
        public PlaneProxy[] getPlanes() {
            return new PlaneProxy[]{new PlaneProxy() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
            }};
        }
    }
}
