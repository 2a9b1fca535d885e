/*
 * Tests EasyWebCam under Robolectric, with cameras registered through StandInCamera and the native
 * calls recorded by StandInNatInterface. Before each test, both are reset and GamePlayerActivity
 * is launched, so no camera or native state carries over from an earlier test. streaming() starts
 * a camera and waits until a repeating request exists. deliverFrame pushes padded planes through
 * StandInCamera and waits for the native frame counter to move. The tests cover the NV21 output,
 * pause and stop, camera switching, preview size choice, tap to focus, the torch and the static
 * gallery helpers.
 */
package com.MineRix.EasyWebCam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Environment;
import android.os.Looper;
import android.util.Size;

import com.unity3d.player.UnityPlayer;
import com.zenlelix.t3game.GamePlayerActivity;

import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInCamera;
import standin.StandInNatInterface;

@RunWith(RobolectricTestRunner.class)
public class EasyWebCamTest {
    /**
     * The activity's CameraManager, kept so torch tests can read the torch mode Robolectric
     * records for it.
     */
    private CameraManager manager;

    @Before
    public void launch() {
        // Both resets come before the launch, so cameras and native values from an earlier test
        // are gone before EasyWebCam can see them.
        StandInNatInterface.reset();
        StandInCamera.reset();
        Robolectric.buildActivity(GamePlayerActivity.class).setup();
        manager = (CameraManager) UnityPlayer.currentActivity.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Gives a camera three output sizes. The preview-resolution tests expect their choices to come
     * from among these.
     */
    private static void addCamera(String id, int facing, boolean yuv) {
        StandInCamera.addCamera(id, facing, yuv, new Size(1920, 1080), new Size(1280, 960), new Size(640, 480));
    }

    /**
     * Idles the main looper and sleeps 10 ms, up to 500 times (about 5 s), then asserts the
     * condition. A timeout therefore fails the test instead of hanging it.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A flag count of 69 together with a non-null repeating request is the point at which the
     * tests treat the preview as running.
     */
    private EasyWebCam streaming() throws InterruptedException {
        EasyWebCam cam = new EasyWebCam();
        cam.Play();
        waitUntil(() -> cam.getflagCount() == 69 && StandInCamera.repeatingRequest != null);
        return cam;
    }

    /** Hands over a 640x480 frame whose NV21 bytes are expected, with padded rows; returns expected. */
    private static byte[] deliverFrame(int uvPixelStride) throws InterruptedException {
        // Each Y row carries 16 bytes of padding (stride 656). The chroma stride is 320 * 2 + 8 =
        // 648 for pixel stride 2, and 328 for pixel stride 1.
        int w = 640, h = 480, yStride = w + 16, uvStride = w / 2 * uvPixelStride + 8;
        // 640 * 480 * 3 / 2 = 460800 bytes: the Y plane followed by 320 * 240 V,U pairs.
        byte[] expected = new byte[w * h * 3 / 2];
        // Seeding with the pixel stride makes the two frames in a test differ, and makes each one
        // repeat from run to run.
        new Random(uvPixelStride).nextBytes(expected);
        byte[] y = new byte[yStride * h], u = new byte[uvStride * h / 2], v = new byte[uvStride * h / 2];
        for (int r = 0; r < h; r++) System.arraycopy(expected, r * w, y, r * yStride, w);
        for (int r = 0; r < h / 2; r++) {
            for (int c = 0; c < w / 2; c++) {
                // In the expected NV21 bytes, V sits at the even offsets after Y and U at the odd
                // ones. Each is scattered to its own plane at the given pixel stride.
                v[r * uvStride + c * uvPixelStride] = expected[w * h + (r * w / 2 + c) * 2];
                u[r * uvStride + c * uvPixelStride] = expected[w * h + (r * w / 2 + c) * 2 + 1];
            }
        }
        // The counter is read before delivery, so the wait below needs exactly one new native
        // frame.
        int before = StandInNatInterface.frames;
        assertTrue(StandInCamera.deliverFrame(y, yStride, u, v, uvStride, uvPixelStride));
        waitUntil(() -> StandInNatInterface.frames == before + 1);
        return expected;
    }

    @Test
    public void streamsFramesAsNv21() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true);
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, true);
        // Camera 2 is added without the yuv flag. It is expected to be missing from cameraids and
        // CAMERAMODES.
        addCamera("2", CameraCharacteristics.LENS_FACING_FRONT, false);
        EasyWebCam cam = streaming();
        assertEquals("0_1_", cam.cameraids);
        assertEquals(2, cam.CAMERAMODES.size());
        assertEquals(90, StandInNatInterface.orientation);
        assertTrue(StandInNatInterface.running);
        // Pixel stride 2 (interleaved chroma) and then pixel stride 1 (packed chroma) must both
        // reach the native side as the same NV21 bytes.
        assertArrayEquals(deliverFrame(2), StandInNatInterface.lastFrame);
        assertArrayEquals(deliverFrame(1), StandInNatInterface.lastFrame);
    }

    @Test
    public void stopAndPause() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true);
        EasyWebCam cam = streaming();
        CameraDevice device = ReflectionHelpers.getField(cam, "cameraDevice");
        // Pausing must stop the repeating request, close the CameraDevice and stop native
        // streaming. Once paused, StandInCamera refuses to deliver a frame.
        cam.onPause(true);
        assertNull(StandInCamera.repeatingRequest);
        assertTrue(ReflectionHelpers.getField(Shadow.extract(device), "closed"));
        assertFalse(StandInNatInterface.running);
        assertFalse(StandInCamera.deliverFrame(new byte[1], 1, new byte[1], new byte[1], 1, 1));
        cam.onPause(false);
        waitUntil(() -> StandInNatInterface.running && StandInCamera.repeatingRequest != null);
        // A never-played instance is resumed here, and the state callbacks are called on a fresh
        // instance further down. These steps assert nothing; they only must not throw.
        new EasyWebCam().onPause(false);
        cam.Stop();
        Thread.sleep(100);
        assertFalse(StandInNatInterface.running);
        EasyWebCam refused = new EasyWebCam();
        refused.stateCallBack.onError(device, CameraDevice.StateCallback.ERROR_CAMERA_IN_USE);
        refused.stateCallBack.onDisconnected(device);
    }

    @Test
    public void switchCamera() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true);
        EasyWebCam single = new EasyWebCam();
        // With only a back camera, switching to 1 shows the toast and keeps camera id "0".
        single.SwitchCamera(1);
        assertEquals("this device can't support front camera !", ShadowToast.getTextOfLatestToast());
        assertEquals("0", ReflectionHelpers.getField(single, "mCameraId"));

        // The new front camera has a single 1280x720 size and reports sensor orientation 270. For
        // it, the test expects native orientation 90.
        StandInCamera.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, true, new Size(1280, 720));
        Shadow.<ShadowCameraCharacteristics>extract(manager.getCameraCharacteristics("1"))
                .set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        EasyWebCam idle = new EasyWebCam();
        // An idle instance switches ids without starting a stream: native running is still false
        // 100 ms later.
        idle.SwitchCamera(1);
        assertEquals("1", ReflectionHelpers.getField(idle, "mCameraId"));
        assertEquals(90, StandInNatInterface.orientation);
        // A 1920x1080 request on a camera that only offers 1280x720 gives back 1280x720.
        assertArrayEquals(new int[] {1280, 720}, idle.setPreviewResolution(1920, 1080));
        Thread.sleep(100);
        assertFalse(StandInNatInterface.running);

        EasyWebCam cam = streaming();
        // Switching while streaming must reopen on camera "1" and bring back both the native
        // stream and a repeating request.
        cam.SwitchCamera(1);
        waitUntil(() -> StandInNatInterface.running && StandInCamera.repeatingRequest != null);
        assertEquals("1", ((CameraDevice) ReflectionHelpers.getField(cam, "cameraDevice")).getId());
    }

    @Test
    public void previewResolutionAndOrientation() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true);
        EasyWebCam cam = new EasyWebCam();
        // With orientation 1, the returned pair is swapped to {960, 1280}, while the native side
        // still gets 1280 by 960. A 1280x720 request maps to 1280x960 among the registered sizes.
        cam.setOrientation(1);
        assertArrayEquals(new int[] {960, 1280}, cam.setPreviewResolution(1280, 720));
        assertEquals(1280, StandInNatInterface.width);
        assertEquals(960, StandInNatInterface.height);
        cam.setOrientation(0);
        assertArrayEquals(new int[] {1280, 960}, cam.setPreviewResolution(1280, 720));
        // A request larger than every size gives the largest, 1920x1080.
        assertArrayEquals(new int[] {1920, 1080}, cam.setPreviewResolution(4000, 4000));
    }

    @Test
    public void tapToFocusRestoresRepeatingRequestOnCompletion() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true);
        EasyWebCam cam = streaming();
        assertTrue(cam.tapToFocus());
        // Focusing takes the repeating request away and sends two single captures. The first has
        // trigger 2 (CONTROL_AF_TRIGGER_CANCEL) with AF mode 0 (OFF). The second has trigger 1
        // (START) and a 300x300 region centred on (2000, 1500) with weight 999.
        assertNull(StandInCamera.repeatingRequest);
        assertEquals(2, StandInCamera.captures.size());
        CaptureRequest cancel = StandInCamera.captures.get(0), start = StandInCamera.captures.get(1);
        assertEquals(2, (int) cancel.get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertEquals(0, (int) cancel.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals("FOCUS_TAG", start.getTag());
        assertEquals(1, (int) start.get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertArrayEquals(new MeteringRectangle[] {new MeteringRectangle(1850, 1350, 300, 300, 999)},
                start.get(CaptureRequest.CONTROL_AF_REGIONS));
        // Once the focus capture completes, the repeating request returns with AF mode 4
        // (CONTINUOUS_PICTURE) and trigger 0 (IDLE).
        waitUntil(() -> StandInCamera.repeatingRequest != null);
        assertEquals(4, (int) StandInCamera.repeatingRequest.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(0, (int) StandInCamera.repeatingRequest.get(CaptureRequest.CONTROL_AF_TRIGGER));
    }

    @Test
    public void torchAndFlash() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true);
        EasyWebCam idle = new EasyWebCam();
        // Without a running session, the torch goes through CameraManager's torch mode.
        idle.setTorchEnabled(true);
        assertTrue(shadowOf(manager).getTorchMode("0"));
        assertTrue(idle.isTorchOn());
        assertTrue(idle.flashSupported());
        assertTrue(idle.torchSupported());
        idle.setTorchEnabled(false);

        EasyWebCam cam = streaming();
        // While streaming, the torch is set as FLASH_MODE 2 (TORCH) in the repeating request, and
        // the manager's torch mode stays off.
        cam.setTorchEnabled(true);
        assertEquals(2, (int) StandInCamera.repeatingRequest.get(CaptureRequest.FLASH_MODE));
        assertTrue(cam.isTorchOn());
        assertFalse(shadowOf(manager).getTorchMode("0"));
    }

    @Test
    public void galleryPathMediaScanAndDiagnostics() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true);
        EasyWebCam.getGalleryPath("Gallery");
        String pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
        // getGalleryPath answers through UnitySendMessage: the given object, the method
        // "receiveGalleryPath" and the public Pictures path.
        assertArrayEquals(new String[] {"Gallery", "receiveGalleryPath", pictures},
                UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1));
        EasyWebCam.Refresh(pictures + "/shot.png");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(pictures + "/shot.png"));
        EasyWebCam cam = new EasyWebCam();
        cam.testTotask();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" 11NativeGL.getExternalTexture() is 0"));
        assertEquals(2, cam.minus(5, 3));
    }
}
