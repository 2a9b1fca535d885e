/*
 * Stand-in for the camera device's frames and capture results, which Robolectric's camera2 shadows
 * do not produce. Two Robolectric shadows, registered in src/test/resources/robolectric.properties
 * on top of Robolectric's own:
 * - ImageReaderShadow: a caller hands a YUV_420_888 frame that it supplies to the ImageReader that
 *   was last given a listener (deliverFrame); the reader's listener fires on its handler and
 *   acquireLatestImage() gives an Image with those planes.
 * - CaptureSessionShadow: keeps the session's repeating request (stopRepeating clears it) and
 *   every single capture, and completes each capture by calling its callback's onCaptureCompleted
 *   with the request.
 * addCamera lists a camera with Robolectric's CameraManager shadow, with the characteristics that
 * the plug-in reads.
 */
package standin;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public class StandInCamera {
    private static volatile ImageReaderShadow listeningReader;
    /** The running session's repeating request, null once stopped. */
    public static volatile CaptureRequest repeatingRequest;
    public static final List<CaptureRequest> captures = new CopyOnWriteArrayList<>();

    public static void reset() {
        listeningReader = null;
        repeatingRequest = null;
        captures.clear();
    }

    /**
     * Lists a camera facing the given way with these output sizes (also for YUV_420_888 when yuv),
     * sensor orientation 90, a 4000x3000 active array, a flash unit on back cameras and one AF
     * region.
     */
    public static void addCamera(String id, int facing, boolean yuv, Size... sizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            map.addOutputSize(size);
            if (yuv) {
                map.addOutputSize(ImageFormat.YUV_420_888, size);
            }
        }
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        Shadows.shadowOf(manager).addCamera(id, characteristics);
    }

    /**
     * Hands a frame of the reader's size to the reader that is listening: the Y plane has pixel
     * stride 1, U and V share a row stride and a pixel stride. Returns false when no open reader
     * has a listener.
     */
    public static boolean deliverFrame(byte[] y, int yRowStride, byte[] u, byte[] v, int uvRowStride, int uvPixelStride) {
        ImageReaderShadow target = listeningReader;
        if (target == null) {
            return false;
        }
        synchronized (target) {
            if (target.closed || target.listener == null) {
                return false;
            }
            target.frames.add(new Frame(target.reader.getWidth(), target.reader.getHeight(),
                    new FramePlane(y, yRowStride, 1), new FramePlane(u, uvRowStride, uvPixelStride), new FramePlane(v, uvRowStride, uvPixelStride)));
            ImageReader.OnImageAvailableListener listener = target.listener;
            target.handler.post(() -> listener.onImageAvailable(target.reader));
        }
        return true;
    }

    @Implements(ImageReader.class)
    public static class ImageReaderShadow extends ShadowImageReader {
        @RealObject private ImageReader reader;
        private final Deque<Image> frames = new ArrayDeque<>();
        private ImageReader.OnImageAvailableListener listener;
        private Handler handler;
        private boolean closed;

        @Implementation
        protected synchronized void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler != null ? handler : new Handler(Looper.myLooper());
            if (listener != null) {
                listeningReader = this;
            }
        }

        @Implementation
        protected synchronized Image acquireLatestImage() {
            // Android's acquireLatestImage closes the older images it skips. Here they are only
            // dropped from the queue, which changes nothing, because Frame.close does nothing.
            Image latest = frames.pollLast();
            frames.clear();
            return latest;
        }

        @Implementation
        @Override
        protected synchronized void close() {
            closed = true;
            super.close();
        }
    }

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class CaptureSessionShadow extends ShadowCameraCaptureSessionImpl {
        @RealObject private CameraCaptureSession session;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws android.hardware.camera2.CameraAccessException {
            repeatingRequest = request;
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Implementation
        protected void stopRepeating() {
            repeatingRequest = null;
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws android.hardware.camera2.CameraAccessException {
            captures.add(request);
            int id = super.capture(request, callback, handler);
            if (callback != null) {
                (handler != null ? handler : new Handler(Looper.myLooper()))
                        .post(() -> callback.onCaptureCompleted(session, request, null));
            }
            return id;
        }
    }

    private static final class Frame extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;

        Frame(int width, int height, Plane... planes) {
            this.width = width;
            this.height = height;
            this.planes = planes;
        }

        @Override public int getFormat() { return 35; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        /**
         * Empty here. On Android, an Image's methods throw IllegalStateException once it is
         * closed, but a closed Frame keeps returning its planes and sizes.
         */
        @Override public void close() { }
    }

    private static final class FramePlane extends Image.Plane {
        private final byte[] bytes;
        private final int rowStride;
        private final int pixelStride;

        FramePlane(byte[] bytes, int rowStride, int pixelStride) {
            this.bytes = bytes;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
    }
}
