/*
 * Runs a Camera2 camera for a Unity activity and streams its frames to native code. The
 * constructor records YUV-capable cameras, starts a background thread and sends the initial
 * orientation to NatInterface. Play opens the camera, stateCallBack.onOpened calls
 * createCameraPreview, and the configured session calls updatePreview to start a repeating
 * request. Each frame reaching imageReaderCallback becomes a byte array, posted to
 * operationsHandler for NatInterface.DisposeCamData. cameraCaptureSession and
 * captureRequestBuilder are written during preview setup, cleared by Stop, and read by
 * updatePreview, tapToFocus and setTorchEnabled. SwitchCamera and onPause restart the stream
 * through Stop and Play.
 */
package com.MineRix.EasyWebCam;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Hashtable;

public class EasyWebCam {
    public static final String CAMERA_BACK = "0";
    public static final String CAMERA_FRONT = "1";
    private static final int REQUEST_CAMERA_PERMISSION = 200;
    /**
     * Bound to the looper of whichever thread ran startBackgroundThread, so DisposeCamData runs
     * there rather than on the camera background thread. Being static, each new instance rebinds
     * it.
     */
    private static Handler operationsHandler;
    /**
     * Written by every constructor, so it always points at the most recently built object, whether
     * it was built through instance() or directly.
     */
    public static EasyWebCam instance = null;
    public static String TAG = "ToolBar";
    /**
     * Shared by all instances. It maps display rotation (0 to 3) to degrees, and
     * setActiveOrientation rebuilds it on every mode change.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    private CameraCaptureSession cameraCaptureSession;
    private CameraDevice cameraDevice;
    private CaptureRequest.Builder captureRequestBuilder;
    /**
     * Used as the texture name for the SurfaceTexture that createCameraPreview builds.
     */
    private int externalTexID;
    ImageReader imageReader;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private File mFile;
    private String mCameraId;
    private CameraCharacteristics mCharacteristics;
    private StreamConfigurationMap configurationMap;
    private Surface mPreviewSurface;
    private int mSensorOrientation;
    private SurfaceTexture surfaceTexture;
    ByteBuffer pixelBuffer;
    Activity currentActivity;
    private CameraManager manager;
    /**
     * 0 selects the back-camera rotation table in setActiveOrientation; any other value selects
     * the front table.
     */
    private int mCameraMode = 0;
    float mZoomValue = 0.0f;
    /**
     * Read only when createCameraPreview sizes the ImageReader and SurfaceTexture. A size chosen
     * by setPreviewResolution therefore takes effect on the next camera open, not on a running
     * session.
     */
    private Size _previewSize = new Size(640, 480);
    /**
     * A stage marker read by getflagCount and testTotask. It is set to 60 when the request is
     * built, 65 when the session is configured, 69 when the preview starts and 700 on resume, and
     * each frame callback then adds one.
     */
    private int flagCount = 11;
    /**
     * Holds correctedRotation's result. setPreviewResolution swaps width and height when it is
     * odd.
     */
    private int rotation = 0;
    private int orientation = 0;
    private boolean torchEnabled = false;
    /**
     * Key 0 holds a back-facing camera id. Front-facing ids sit under their list index.
     * SwitchCamera treats a size of 1 or less as having no front camera.
     */
    Dictionary CAMERAMODES = new Hashtable();
    /**
     * Stop leaves this flag set, so onPause(false) and SwitchCamera can tell that a stream had
     * been started and reopen it.
     */
    private boolean mIsRunning = false;
    private final byte[] mFrameBuffer = null;
    /**
     * Each accepted id is followed by an underscore; with cameras "0" and "1" both YUV-capable the
     * string becomes "0_1_".
     */
    String cameraids = "";

    static {
        // Runs at class initialization, so the native library is loaded before the constructor
        // makes its first NatInterface call.
        System.loadLibrary("EasyWebCam");
    }

    /**
     * Any failure during setup is logged, leaving manager or the camera fields null; an empty
     * camera list fails at the first index. mCameraId starts as the first listed camera, whichever
     * way it faces. Each construction replaces the static instance.
     */
    public EasyWebCam() {
        instance = this;
        currentActivity = UnityPlayer.currentActivity;
        startBackgroundThread();
        // Display.getOrientation returns the rotation index 0 to 3, which is the key used in
        // ORIENTATIONS.
        int displayRotation = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getOrientation();
        try {
            // Gets the Application by reflection through ActivityThread.currentApplication, so the
            // camera service comes from the application context rather than the activity.
            manager = (CameraManager) ((Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null)).getSystemService(Context.CAMERA_SERVICE);
            mCameraId = manager.getCameraIdList()[0];
            String[] cameraIdList = manager.getCameraIdList();
            // Only cameras that can output YUV_420_888 are recorded. A back-facing camera goes
            // under key 0, so the last one wins. Front-facing ones are keyed by their list index.
            for (int i = 0; i != cameraIdList.length; i++) {
                CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(cameraIdList[i]);
                Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                if (cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).isOutputSupportedFor(ImageFormat.YUV_420_888)) {
                    this.cameraids += cameraIdList[i] + "_";
                    if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                        this.CAMERAMODES.put(0, cameraIdList[i]);
                    } else if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                        this.CAMERAMODES.put(i, cameraIdList[i]);
                    }
                }
            }
            // These characteristics belong to mCameraId, which is not necessarily one of the
            // cameras recorded in CAMERAMODES.
            this.mCharacteristics = manager.getCameraCharacteristics(this.mCameraId);
            this.configurationMap = this.mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            this.mSensorOrientation = this.mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            setActiveOrientation(this.mCameraMode);
            // The orientation table must be rebuilt before getCameraOrientation reads it, because
            // it is static and another instance may have left the other mode's values in it.
            NatInterface.setCameraOrientation(getCameraOrientation(displayRotation));
        } catch (Exception e) {
            Log.e(TAG, "EasyWebCam Error: camera setup failed", e);
        }
    }

    /**
     * Returns the existing instance when one has been built, and otherwise constructs one. That
     * construction also starts a new background thread.
     */
    public static EasyWebCam instance() {
        if (instance == null) {
            instance = new EasyWebCam();
        }
        return instance;
    }

    public void testTotask() {
        Toast.makeText(UnityPlayer.currentActivity, "支持支持.... " + this.flagCount + "NativeGL.getExternalTexture() is " + NativeGL.getExternalTexture(), Toast.LENGTH_LONG).show();
    }

    /**
     * Mode 0 maps rotation 0 to 90 and 2 to 270, and any other mode swaps those two. Rotations 1
     * and 3 map to 0 and 180 in both tables.
     */
    private void setActiveOrientation(int cameramode) {
        ORIENTATIONS.clear();
        if (cameramode == 0) {
            ORIENTATIONS.append(0, 90);
            ORIENTATIONS.append(1, 0);
            ORIENTATIONS.append(2, 270);
            ORIENTATIONS.append(3, 180);
        } else {
            ORIENTATIONS.append(0, 270);
            ORIENTATIONS.append(1, 0);
            ORIENTATIONS.append(2, 90);
            ORIENTATIONS.append(3, 180);
        }
    }

    /**
     * Example: back mode, rotation 0 and sensor orientation 90 give (90 + 90 + 270) % 360 = 90.
     * Front mode, rotation 0 and sensor 270 give (270 + 270 + 270) % 360 = 90. A rotation outside
     * 0 to 3 reads the SparseIntArray default of 0.
     */
    private int getCameraOrientation(int displayRotation) {
        return ((ORIENTATIONS.get(displayRotation) + this.mSensorOrientation) + 270) % 360;
    }

    public int getflagCount() {
        return this.flagCount;
    }

    /**
     * Must run before openCamera, because mBackgroundHandler carries the device, session and image
     * callbacks. Each call starts a further HandlerThread.
     */
    private void startBackgroundThread() {
        this.mBackgroundThread = new HandlerThread("Camera Background");
        this.mBackgroundThread.start();
        this.mBackgroundHandler = new Handler(this.mBackgroundThread.getLooper());
        operationsHandler = new Handler(Looper.myLooper());
    }

    public void Play() {
        openCamera();
    }

    /**
     * Failures that openCamera throws, such as SecurityException or CameraAccessException, are
     * printed and swallowed, so callers get no signal. Success arrives later in
     * stateCallBack.onOpened on the background thread.
     */
    public void openCamera() {
        try {
            UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.CAMERA);
            this.manager.openCamera(this.mCameraId, this.stateCallBack, this.mBackgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onError clears cameraDevice, which makes a pending onConfigured return early. onDisconnected
     * closes the device but leaves the field set.
     */
    CameraDevice.StateCallback stateCallBack = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            EasyWebCam.this.cameraDevice = camera;
            EasyWebCam.this.createCameraPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            EasyWebCam.this.cameraDevice = null;
        }
    };

    private final SurfaceTexture.OnFrameAvailableListener surfaceTextureCallback = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture texture) {
            try {
                // Each available frame replaces mPreviewSurface with a new Surface wrapping the
                // texture.
                EasyWebCam.this.mPreviewSurface = new Surface(texture);
            } catch (Exception e) {
                Log.e(EasyWebCam.TAG, "EasyWebCam Error:", e);
            }
        }
    };

    private final Application.ActivityLifecycleCallbacks lifecycleHandler = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            // Only the resume callback does anything. It sets flagCount to 700.
            EasyWebCam.this.flagCount = 700;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }
    };

    /**
     * Called from onConfigured on the background thread. The repeating request has no capture
     * callback and a null handler.
     */
    private void updatePreview() {
        if (this.cameraDevice == null) {
            Toast.makeText(this.currentActivity, " updatePreview Error", Toast.LENGTH_SHORT).show();
        }
        try {
            // mIsRunning becomes true only after the repeating request is accepted.
            this.captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            this.flagCount = 69;
            this.cameraCaptureSession.setRepeatingRequest(this.captureRequestBuilder.build(), null, null);
            this.mIsRunning = true;
        } catch (CameraAccessException e) {
            Log.e(TAG, "updatePreview Error: -- 3", e);
            e.printStackTrace();
        }
    }

    /**
     * Steps run in order: native StartRunning, reader, texture, then a preview request and a
     * session. Only the reader's surface is a request target and a session output, so frames reach
     * imageReaderCallback and not the SurfaceTexture.
     */
    private void createCameraPreview() {
        try {
            this.externalTexID = 10;
            NatInterface.StartRunning();
            // YUV_420_888, holding at most 3 images at once. The frame callback closes each image
            // so the reader does not run out of buffers.
            this.imageReader = ImageReader.newInstance(this._previewSize.getWidth(), this._previewSize.getHeight(), ImageFormat.YUV_420_888, 3);
            this.imageReader.setOnImageAvailableListener(this.imageReaderCallback, this.mBackgroundHandler);
            this.surfaceTexture = new SurfaceTexture(this.externalTexID);
            this.surfaceTexture.setDefaultBufferSize(this._previewSize.getWidth(), this._previewSize.getHeight());
            this.mPreviewSurface = new Surface(this.surfaceTexture);
            // cameraDevice must already be set by onOpened. Continuous-picture autofocus is the
            // mode that tapToFocus later saves and restores.
            this.captureRequestBuilder = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            this.captureRequestBuilder.addTarget(this.imageReader.getSurface());
            this.captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            this.flagCount = 60;
            try {
                this.cameraDevice.createCaptureSession(Arrays.asList(this.imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                        // Skips starting the preview when onError has cleared the device between
                        // session creation and configuration.
                        if (EasyWebCam.this.cameraDevice == null) {
                            return;
                        }
                        EasyWebCam.this.flagCount = 65;
                        EasyWebCam.this.cameraCaptureSession = cameraCaptureSession;
                        EasyWebCam.this.updatePreview();
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                        Toast.makeText(EasyWebCam.this.currentActivity, "create camera failed", Toast.LENGTH_SHORT).show();
                    }
                }, this.mBackgroundHandler);
            } catch (CameraAccessException e) {
                Log.e(TAG, "EasyWebCam Error: failed to create camera preview", e);
            }
        } catch (CameraAccessException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Example: with CAMERAMODES holding one entry, SwitchCamera(1) only shows a toast. Asking for
     * the current mode does nothing. Otherwise mode 0 picks id "0" and any other mode picks "1".
     */
    public void SwitchCamera(int cameraMode) {
        if (this.CAMERAMODES.size() <= 1 && cameraMode > 0) {
            Toast.makeText(this.currentActivity, "this device can't support front camera !", Toast.LENGTH_SHORT).show();
        } else if (this.mCameraMode != cameraMode) {
            if (cameraMode == 0) {
                this.mCameraId = "0";
            } else {
                this.mCameraId = "1";
            }
            // Read before Stop, so the stream is reopened only when it had been started.
            boolean wasRunning = this.mIsRunning;
            Stop();
            try {
                // If this lookup fails, the previous camera's characteristics stay, but the mode
                // and camera id still change.
                this.mCharacteristics = this.manager.getCameraCharacteristics(this.mCameraId);
                this.configurationMap = this.mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                this.mSensorOrientation = this.mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            this.mCameraMode = cameraMode;
            int displayRotation = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getOrientation();
            // The orientation table and native orientation are updated before Play, so the
            // reopened stream uses the new camera's mapping.
            setActiveOrientation(this.mCameraMode);
            NatInterface.setCameraOrientation(getCameraOrientation(displayRotation));
            if (wasRunning) {
                Play();
            }
        }
    }

    /**
     * Teardown order: stop the repeating request, close the device, detach the reader listener,
     * then close the reader, so no frame callback sees a closed reader. Without a session, an opened
     * device is still closed. StopRunning reaches native code even when no session exists.
     * mIsRunning keeps its value.
     */
    public void Stop() {
        try {
            if (this.cameraCaptureSession != null) {
                this.cameraCaptureSession.stopRepeating();
                this.cameraCaptureSession.getDevice().close();
                this.imageReader.setOnImageAvailableListener(null, null);
                this.surfaceTexture.setOnFrameAvailableListener(null);
                this.mPreviewSurface.release();
                this.surfaceTexture.release();
                this.imageReader.close();
                this.cameraCaptureSession = null;
                this.captureRequestBuilder = null;
            } else if (this.cameraDevice != null) {
                this.cameraDevice.close();
            }
            NatInterface.StopRunning();
        } catch (Exception e) {
            Log.e(TAG, "Stop Error: failed to create camera preview", e);
        }
    }

    /**
     * true stops the stream. false reopens it only when a preview had started, which Stop leaves
     * recorded in mIsRunning.
     */
    public void onPause(boolean pause) {
        if (pause) {
            Stop();
        } else if (this.mIsRunning) {
            openCamera();
        }
    }

    /**
     * Picks from the SurfaceTexture output sizes and needs configurationMap from a successful
     * constructor. Example: orientation 1 gives rotation 1, which is odd, so a 640x480 choice
     * returns {480, 640]. Orientation 0 gives rotation 2 and returns {640, 480}.
     */
    public int[] setPreviewResolution(int width, int height) {
        this._previewSize = getPreferredPreviewSize(this.configurationMap.getOutputSizes(SurfaceTexture.class), width, height);
        this.rotation = correctedRotation(this.orientation);
        NatInterface.setResolution(this._previewSize.getWidth(), this._previewSize.getHeight());
        if (this.rotation % 2 != 0) {
            return new int[]{this._previewSize.getHeight(), this._previewSize.getWidth()};
        }
        return new int[]{this._previewSize.getWidth(), this._previewSize.getHeight()};
    }

    /**
     * Only stored here. It affects the result from the next setPreviewResolution call.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    private ImageReader.OnImageAvailableListener imageReaderCallback = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            // Runs on the background thread. acquireLatestImage discards older queued images, so a
            // slow consumer loses frames instead of stalling the reader.
            Image image = null;
            try {
                EasyWebCam.this.flagCount++;
                image = imageReader.acquireLatestImage();
                if (image != null) {
                    // The array goes to the posted task, which runs after this image has been
                    // closed below.
                    final byte[] yuv21 = conversion.getYUV21(image);
                    EasyWebCam.operationsHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            NatInterface.DisposeCamData(yuv21);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Closed outside the try, so a failed conversion still returns the buffer to the
            // reader.
            if (image != null) {
                image.close();
            }
        }
    };

    /**
     * Needs a configured session, because both cameraCaptureSession and captureRequestBuilder are
     * dereferenced. Returns false only when stopping the repeating request fails. Failures of the
     * two captures are ignored and still return true.
     */
    public boolean tapToFocus() {
        Rect rect = this.mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int centerY = (int) (rect.height() * 0.5f);
        int centerX = (int) (rect.width() * 0.5f);
        // Example: a 4000x3000 active array gives centre (2000, 1500) and a 300x300 region at
        // (1850, 1350) with weight 999. The left and top edges are clamped at 0 on small arrays.
        MeteringRectangle[] focusArea = {new MeteringRectangle(Math.max(centerX - 150, 0), Math.max(centerY - 150, 0), 300, 300, 999)};
        // Saved before focus changes it, so the completion callback can put back the continuous
        // mode set in createCameraPreview.
        final Integer afMode = this.captureRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE);
        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, TotalCaptureResult totalCaptureResult) {
                super.onCaptureCompleted(cameraCaptureSession, captureRequest, totalCaptureResult);
                // Only the capture tagged FOCUS_TAG restarts the repeating request. The tag is
                // cleared first, so the restarted frames do not match again.
                if ("FOCUS_TAG".equals(captureRequest.getTag())) {
                    EasyWebCam.this.captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                    EasyWebCam.this.captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
                    EasyWebCam.this.captureRequestBuilder.setTag(null);
                    try {
                        EasyWebCam.this.cameraCaptureSession.setRepeatingRequest(EasyWebCam.this.captureRequestBuilder.build(), null, null);
                    } catch (CameraAccessException e) {
                    }
                }
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, CaptureFailure captureFailure) {
                super.onCaptureFailed(cameraCaptureSession, captureRequest, captureFailure);
            }
        };
        try {
            this.cameraCaptureSession.stopRepeating();
        } catch (CameraAccessException e) {
            return false;
        }
        isMeteringAreaAFSupported();
        // The first capture cancels any running autofocus with autofocus off. It is built before
        // the tag is set, so its completion does not restart the preview.
        this.captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        this.captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        try {
            this.cameraCaptureSession.capture(this.captureRequestBuilder.build(), captureCallback, null);
        } catch (CameraAccessException e2) {
        }
        this.captureRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, focusArea);
        this.captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        this.captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        // A trigger START in AUTO mode with the centred region runs one focus scan. Its tagged
        // completion then restores the repeating request.
        this.captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        this.captureRequestBuilder.setTag("FOCUS_TAG");
        try {
            this.cameraCaptureSession.capture(this.captureRequestBuilder.build(), captureCallback, null);
        } catch (CameraAccessException e3) {
        }
        return true;
    }

    /**
     * Reports the last state that setTorchEnabled applied successfully, not what the hardware
     * reports.
     */
    public boolean isTorchOn() {
        return this.torchEnabled;
    }

    /**
     * With a live request, FLASH_MODE TORCH or OFF goes into the repeating request;
     * without one, API 23+ uses CameraManager.setTorchMode. torchEnabled changes only when the
     * call succeeds. Below API 23 with no session, nothing changes.
     */
    public void setTorchEnabled(boolean enabled) {
        if (this.captureRequestBuilder != null) {
            this.captureRequestBuilder.set(CaptureRequest.FLASH_MODE, enabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            try {
                this.cameraCaptureSession.setRepeatingRequest(this.captureRequestBuilder.build(), null, null);
                this.torchEnabled = enabled;
            } catch (CameraAccessException e) {
                Log.e(TAG, "ToolBar Error: CameraDevice " + this.mCameraId + " failed to set torch mode", e);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                this.manager.setTorchMode(this.mCameraId, enabled);
                this.torchEnabled = enabled;
            } catch (CameraAccessException e2) {
                Log.e(TAG, "ToolBar Error: CameraDevice " + this.mCameraId + " failed to set torch mode", e2);
            }
        }
    }

    /**
     * Reads mCharacteristics, so it reflects the camera last loaded by the constructor or
     * SwitchCamera.
     */
    public boolean flashSupported() {
        return this.mCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
    }

    public boolean torchSupported() {
        return flashSupported();
    }

    /**
     * True when the camera accepts at least one autofocus region.
     */
    private boolean isMeteringAreaAFSupported() {
        return this.mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) >= 1;
    }

    /**
     * Returns the smallest-area size that is at least width by height, or the first listed size
     * if none qualify. Example: asking 1280x720 from {1920x1080, 1280x960, 640x480} yields 1280x960
     * (1,228,800 pixels versus 2,073,600). Areas are computed as long so neither product nor
     * difference overflows int. An empty array throws.
     */
    private Size getPreferredPreviewSize(Size[] sizes, int width, int height) {
        ArrayList<Size> sizeList = new ArrayList<>();
        for (Size size : sizes) {
            if (size.getWidth() >= width && size.getHeight() >= height) {
                sizeList.add(size);
            }
        }
        if (sizeList.size() == 0) {
            return sizes[0];
        }
        return Collections.min(sizeList, new Comparator<Size>() {
            @Override
            public int compare(Size a, Size b) {
                return Long.signum((((long) a.getWidth()) * ((long) a.getHeight())) - (((long) b.getWidth()) * ((long) b.getHeight())));
            }
        });
    }

    /**
     * Asks the media scanner to index the file at path. The completion result is ignored.
     */
    public static void Refresh(String path) {
        scanFile(path);
    }

    /**
     * Replies through UnitySendMessage to the GameObject named gameObject, calling
     * receiveGalleryPath with the public Pictures directory path.
     */
    public static void getGalleryPath(String gameObject) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "");
        UnityPlayer.UnitySendMessage(gameObject, "receiveGalleryPath", file.getPath());
    }

    private static void scanFile(String path) {
        Activity activity = UnityPlayer.currentActivity;
        MediaScannerConnection.OnScanCompletedListener onScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String scannedPath, Uri uri) {
            }
        };
        // A null MIME type array lets the scanner infer the type from the file extension.
        MediaScannerConnection.scanFile(activity, new String[]{path}, null, onScanCompletedListener);
    }

    /**
     * Maps 0 to 2, 1 to 1, 3 to 3, and anything else, including 2 and out-of-range values, to 0.
     */
    private static int correctedRotation(int rotation) {
        if (rotation != 0) {
            if (rotation == 1) {
                return 1;
            }
            if (rotation != 3) {
                return 0;
            }
            return 3;
        }
        return 2;
    }

    public int minus(int a, int b) {
        // Uses plain int subtraction, which wraps around on overflow.
        return a - b;
    }

    /**
     * Writes a single Image to a file and closes the Image in finally, even when the write fails.
     */
    private static class ImageSaver implements Runnable {
        private final Image mImage;
        private final File mFile;

        ImageSaver(Image image, File file) {
            this.mImage = image;
            this.mFile = file;
        }

        @Override
        public void run() {
            // Only plane 0 is copied. That plane holds all the data for single-plane formats such
            // as JPEG, but only luma for YUV images.
            ByteBuffer buffer = this.mImage.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            FileOutputStream fileOutputStream = null;
            try {
                try {
                    fileOutputStream = new FileOutputStream(this.mFile);
                    fileOutputStream.write(bytes);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } finally {
                this.mImage.close();
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
    }
}
