/*
 * Stand-in camera for CameraX, which the run configures it with (Phone). It is Robolectric's
 * shadowed front camera as CameraX's own camera2 implementation reads it (its info and stream
 * sizes), without the capture session, which cannot open on the host (Robolectric's SurfaceView
 * gives the preview no Surface). Each still capture request gets a frame, a plain image, as a JPEG
 * in the image reader that ImageCapture reads.
 */
package com.dalverio.afm.United.host;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.CameraIdentifier;
import androidx.camera.core.CameraUnavailableException;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImmutableImageInfo;
import androidx.camera.core.InitializationException;
import androidx.camera.core.UseCase;
import androidx.camera.core.concurrent.CameraCoordinator;
import androidx.camera.core.impl.CameraControlInternal;
import androidx.camera.core.impl.CameraFactory;
import androidx.camera.core.impl.CameraInfoInternal;
import androidx.camera.core.impl.CameraInternal;
import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.ForwardingCameraControl;
import androidx.camera.core.impl.ImageCaptureConfig;
import androidx.camera.core.impl.ImageReaderProxy;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.Observable;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.UseCaseConfigFactory;
import androidx.camera.core.impl.utils.futures.Futures;

import com.google.common.util.concurrent.ListenableFuture;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

public class FrontCamera {
    /** The plain image each frame shows. */
    private static final int FRAME_COLOR = 0x8D6E63;
    private static final List<FrameReader> READERS = Collections.synchronizedList(new ArrayList<>());

    public static CameraXConfig config() {
        CameraXConfig camera2 = Camera2Config.defaultConfig();
        CameraFactory.Provider factories = camera2.getCameraFactoryProvider(null);
        UseCaseConfigFactory.Provider useCaseConfigs = camera2.getUseCaseConfigFactoryProvider(null);
        return CameraXConfig.Builder.fromConfig(camera2)
                .setCameraFactoryProvider((context, threadConfig, selector, timeout, config, calculator) ->
                        new Factory(factories.newInstance(context, threadConfig, selector, timeout, config, calculator)))
                .setUseCaseConfigFactoryProvider(context -> {
                    UseCaseConfigFactory configs = useCaseConfigs.newInstance(context);
                    return (type, mode) -> {
                        Config config = configs.getConfig(type, mode);
                        if (type != UseCaseConfigFactory.CaptureType.IMAGE_CAPTURE) return config;
                        MutableOptionsBundle options = MutableOptionsBundle.from(config);
                        options.insertOption(ImageCaptureConfig.OPTION_IMAGE_READER_PROXY_PROVIDER,
                                (width, height, format, maxImages, usage) -> new FrameReader(width, height, format, maxImages));
                        return options;
                    };
                })
                .build();
    }

    private static class Factory implements CameraFactory {
        private final CameraFactory camera2;
        private final Map<String, Camera> cameras = new HashMap<>();

        Factory(CameraFactory camera2) {
            this.camera2 = camera2;
        }

        @Override
        public CameraInternal getCamera(String cameraId) throws CameraUnavailableException {
            Camera camera = cameras.get(cameraId);
            if (camera == null) {
                camera = new Camera(camera2.getCamera(cameraId));
                cameras.put(cameraId, camera);
            }
            return camera;
        }

        @Override
        public Set<String> getAvailableCameraIds() {
            return camera2.getAvailableCameraIds();
        }

        @Override
        public CameraCoordinator getCameraCoordinator() {
            return camera2.getCameraCoordinator();
        }

        @Override
        public Object getCameraManager() {
            return camera2.getCameraManager();
        }

        @Override
        public Observable<List<CameraIdentifier>> getCameraPresenceSource() {
            return camera2.getCameraPresenceSource();
        }

        @Override
        public void onCameraIdsUpdated(List<String> cameraIds) throws InitializationException {
            camera2.onCameraIdsUpdated(cameraIds);
        }
    }

    private static class Camera implements CameraInternal {
        private final CameraInternal camera2;
        private final CameraControlInternal control;

        Camera(CameraInternal camera2) {
            this.camera2 = camera2;
            control = new ForwardingCameraControl(camera2.getCameraControlInternal()) {
                // Puts a frame into the matching reader at once and completes immediately, unlike
                // CameraX's camera2 control, which sends the requests to the camera's capture
                // session and completes only when the capture is done.
                @Override
                public ListenableFuture<List<Void>> submitStillCaptureRequests(List<CaptureConfig> captureConfigs,
                        int captureMode, int flashType) {
                    List<Void> done = new ArrayList<>();
                    for (CaptureConfig capture : captureConfigs) {
                        for (DeferrableSurface target : capture.getSurfaces()) {
                            deliver(target, capture.getTagBundle());
                        }
                        done.add(null);
                    }
                    return Futures.immediateFuture(done);
                }
            };
        }

        /**
         * Does nothing, unlike CameraX's camera2 camera, which opens the camera device here.
         */
        @Override
        public void open() {
        }

        @Override
        public void close() {
        }

        @Override
        public ListenableFuture<Void> release() {
            return Futures.immediateFuture(null);
        }

        @Override
        public Observable<State> getCameraState() {
            return camera2.getCameraState();
        }

        @Override
        public void attachUseCases(Collection<UseCase> useCases) {
            // no session to wait for: the use cases are ready and in session at once
            for (UseCase useCase : useCases) {
                useCase.onCameraControlReady();
                useCase.onSessionStart();
            }
        }

        @Override
        public void detachUseCases(Collection<UseCase> useCases) {
            for (UseCase useCase : useCases) {
                useCase.onSessionStop();
            }
        }

        @Override
        public CameraControlInternal getCameraControlInternal() {
            return control;
        }

        @Override
        public CameraInfoInternal getCameraInfoInternal() {
            return camera2.getCameraInfoInternal();
        }

        /**
         * These four callbacks are ignored, whereas CameraX's camera2 camera updates its capture
         * session when a use case becomes active, inactive, updated or reset.
         */
        @Override
        public void onUseCaseActive(UseCase useCase) {
        }

        @Override
        public void onUseCaseInactive(UseCase useCase) {
        }

        @Override
        public void onUseCaseUpdated(UseCase useCase) {
        }

        @Override
        public void onUseCaseReset(UseCase useCase) {
        }
    }

    /** A frame into the reader behind target, if one of ours is. */
    private static void deliver(DeferrableSurface target, TagBundle tags) {
        Surface surface;
        try {
            surface = target.getSurface().get();
        } catch (ExecutionException | InterruptedException e) {
            return;
        }
        synchronized (READERS) {
            for (FrameReader reader : READERS) {
                if (reader.getSurface() == surface) {
                    reader.capture(tags);
                }
            }
        }
    }

    /** The image reader ImageCapture reads its pictures from. */
    private static class FrameReader implements ImageReaderProxy {
        private final int width;
        private final int height;
        private final int format;
        private final int maxImages;
        private final ImageReader surfaceOwner;
        private final ArrayDeque<ImageProxy> frames = new ArrayDeque<>();
        private OnImageAvailableListener listener;
        private Executor executor;

        FrameReader(int width, int height, int format, int maxImages) {
            this.width = width;
            this.height = height;
            this.format = format;
            this.maxImages = maxImages;
            surfaceOwner = ImageReader.newInstance(width, height, format, maxImages);
            READERS.add(this);
        }

        void capture(TagBundle tags) {
            OnImageAvailableListener available;
            Executor on;
            synchronized (this) {
                frames.add(new Frame(width, height, jpeg(width, height),
                        ImmutableImageInfo.create(tags, System.nanoTime(), 0, new Matrix(), 0)));
                available = listener;
                on = executor;
            }
            if (available != null) {
                on.execute(() -> available.onImageAvailable(this));
            }
        }

        @Override
        public synchronized ImageProxy acquireLatestImage() {
            ImageProxy latest = null;
            while (!frames.isEmpty()) {
                if (latest != null) latest.close();
                latest = frames.poll();
            }
            return latest;
        }

        @Override
        public synchronized ImageProxy acquireNextImage() {
            // Hands out frames with no limit, unlike an Android ImageReader, which throws
            // IllegalStateException once maxImages images are acquired and not yet closed.
            return frames.poll();
        }

        @Override
        public void close() {
            READERS.remove(this);
            surfaceOwner.close();
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getImageFormat() {
            return format;
        }

        @Override
        public int getMaxImages() {
            return maxImages;
        }

        @Override
        public Surface getSurface() {
            return surfaceOwner.getSurface();
        }

        @Override
        public synchronized void setOnImageAvailableListener(OnImageAvailableListener listener, Executor executor) {
            this.listener = listener;
            this.executor = executor;
        }

        @Override
        public synchronized void clearOnImageAvailableListener() {
            listener = null;
            executor = null;
        }
    }

    /** A plain image of the given size as JPEG bytes. */
    private static byte[] jpeg(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, FRAME_COLOR);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** One JPEG picture, as ImageCapture takes it from its reader. */
    private static class Frame implements ImageProxy {
        private final int width;
        private final int height;
        private final byte[] jpeg;
        private final ImageInfo info;
        private Rect crop;

        Frame(int width, int height, byte[] jpeg, ImageInfo info) {
            this.width = width;
            this.height = height;
            this.jpeg = jpeg;
            this.info = info;
            crop = new Rect(0, 0, width, height);
        }

        /**
         * Does nothing, unlike an ImageProxy from a real image reader, whose close releases its
         * image so the reader can acquire another.
         */
        @Override
        public void close() {
        }

        @Override
        public Rect getCropRect() {
            return crop;
        }

        @Override
        public void setCropRect(Rect rect) {
            crop = rect == null ? new Rect(0, 0, width, height) : rect;
        }

        @Override
        public int getFormat() {
            return android.graphics.ImageFormat.JPEG;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return new PlaneProxy[] {new PlaneProxy() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(jpeg);
                }
            }};
        }

        @Override
        public ImageInfo getImageInfo() {
            return info;
        }

        @Override
        public Image getImage() {
            return null;
        }
    }
}
