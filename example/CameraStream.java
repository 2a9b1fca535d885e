/*
 * Does the Unity scripts' part for the camera plug-in: launches the game, registers a back and a
 * front camera with the camera stand-in, creates EasyWebCam, sets a preview resolution, plays,
 * delivers two frames and prints what the native-library stand-in received, then makes the other
 * calls a script would make (switch camera, focus, torch, gallery path, media scan, diagnostics)
 * and stops. Run: mvn -B test -Dtest=CameraStream
 */
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.util.Size;

import com.MineRix.EasyWebCam.EasyWebCam;
import com.unity3d.player.UnityPlayer;
import com.zenlelix.t3game.GamePlayerActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import standin.StandInCamera;
import standin.StandInNatInterface;

@RunWith(RobolectricTestRunner.class)
public class CameraStream {
    /**
     * About 300 ms of looper idling and sleeping, so camera callbacks from the main looper and
     * from other threads both get to run.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Each plane gets its own value, so the printed native frame shows where every plane went. For
     * 8x4 it should be 32 bytes of value, then 8 pairs of value+2 and value+1, because NV21 puts V
     * first.
     */
    private static void deliver(int value) throws InterruptedException {
        // An 8x4 frame: Y rows padded to 10 bytes, U and V interleaved (pixel stride 2).
        byte[] y = new byte[40], u = new byte[20], v = new byte[20];
        Arrays.fill(y, (byte) value);
        Arrays.fill(u, (byte) (value + 1));
        Arrays.fill(v, (byte) (value + 2));
        // deliverFrame gives false when no capture session takes the frame, as it does after a
        // pause.
        System.out.println("deliverFrame: " + StandInCamera.deliverFrame(y, 10, u, v, 10, 2));
        settle();
        System.out.println("native library got frame " + StandInNatInterface.frames + ": "
                + Arrays.toString(StandInNatInterface.lastFrame));
    }

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(GamePlayerActivity.class).setup();
        // 8x4 is among the sizes, so setPreviewResolution(8, 4) can pick the size the delivered
        // frames have.
        Size[] sizes = {new Size(1280, 960), new Size(640, 480), new Size(8, 4)};
        // The true argument is the yuv flag. EasyWebCamTest shows that a camera registered without
        // it is left out.
        StandInCamera.addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true, sizes);
        StandInCamera.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, true, sizes);

        EasyWebCam cam = new EasyWebCam();
        System.out.println("native orientation: " + StandInNatInterface.orientation);
        System.out.println("setPreviewResolution(8, 4): " + Arrays.toString(cam.setPreviewResolution(8, 4))
                + ", native resolution " + StandInNatInterface.width + "x" + StandInNatInterface.height);
        // Play opens the camera asynchronously. settle gives the session time to start before the
        // flag count and native state are read.
        cam.Play();
        settle();
        System.out.println("getflagCount: " + cam.getflagCount() + ", native running: " + StandInNatInterface.running);
        deliver(10);
        deliver(50);

        System.out.println("flashSupported: " + cam.flashSupported() + ", torchSupported: " + cam.torchSupported());
        cam.setTorchEnabled(true);
        System.out.println("isTorchOn: " + cam.isTorchOn());
        System.out.println("tapToFocus: " + cam.tapToFocus());
        settle();
        // Switching to camera 1 reopens the stream on the front camera, so the native orientation
        // and running state are printed again.
        cam.SwitchCamera(1);
        settle();
        System.out.println("after SwitchCamera(1): native orientation " + StandInNatInterface.orientation
                + ", native running " + StandInNatInterface.running);

        EasyWebCam.getGalleryPath("GalleryReceiver");
        // getGalleryPath answers through UnitySendMessage, and UnityPlayer.sentMessages records
        // each call as an array of strings.
        System.out.println("UnitySendMessage: " + Arrays.toString(UnityPlayer.sentMessages.get(0)));
        EasyWebCam.Refresh("/sdcard/Pictures/shot.png");
        // Refresh passes the path to the media scanner, and Robolectric records scanned paths in
        // ShadowMediaScannerConnection.
        System.out.println("media scanner got: " + ShadowMediaScannerConnection.getSavedPaths());
        cam.testTotask();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + ", minus(7, 2): " + cam.minus(7, 2));

        // Stop also needs settling before native running reflects it.
        cam.Stop();
        settle();
        System.out.println("after Stop: native running " + StandInNatInterface.running);
    }
}
