/*
 * Stand-in for the EasyWebCam plug-in's native library (libEasyWebCam), which is not part of this
 * project. A Robolectric shadow of NatInterface, registered in
 * src/test/resources/robolectric.properties together with instrumentedPackages for the plug-in's
 * package (which makes its System.loadLibrary a no-op). It serves only the natives that the Java
 * code calls and keeps what it is given where a run can read it.
 */
package standin;

import com.MineRix.EasyWebCam.NatInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NatInterface.class)
public class StandInNatInterface {
    public static volatile boolean running;
    public static volatile int width;
    public static volatile int height;
    public static volatile int orientation;
    /** The latest frame handed over while running, and how many were. */
    public static volatile byte[] lastFrame;
    public static volatile int frames;

    public static void reset() {
        running = false;
        width = height = orientation = frames = 0;
        lastFrame = null;
    }

    @Implementation
    protected static boolean StartRunning() {
        running = true;
        return true;
    }

    @Implementation
    protected static boolean StopRunning() {
        running = false;
        return true;
    }

    @Implementation
    protected static void setResolution(int w, int h) {
        width = w;
        height = h;
    }

    @Implementation
    protected static void setCameraOrientation(int o) {
        orientation = o;
    }

    @Implementation
    protected static boolean DisposeCamData(byte[] data) {
        if (!running) {
            return false;
        }
        lastFrame = data;
        frames++;
        return true;
    }
}
