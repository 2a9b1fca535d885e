/*
 * Declares the Java entry points into the EasyWebCam native library, plus a loader that reports
 * whether the library loaded.
 */
package com.MineRix.EasyWebCam;

public class NatInterface {
    public static boolean loadNativeLibrary() {
        try {
            // UnsatisfiedLinkError is an Error, not an Exception, so it is caught by name. A
            // missing library returns false instead of throwing.
            System.loadLibrary("EasyWebCam");
            return true;
        } catch (Exception | UnsatisfiedLinkError e) {
            return false;
        }
    }

    /**
     * Receives each frame's converted array, posted from EasyWebCam's image callback.
     */
    public static native boolean DisposeCamData(byte[] yuv21);

    public static native boolean GetWidthAndHeight(int[] width, int[] height);

    public static native int getHeight();

    public static native int getTestSize();

    public static native int getWidth();

    public static native void initApplicationNative(Object obj);

    public static native void setCameraOrientation(int orientation);

    public static native void setResolution(int width, int height);

    public static native boolean SDCGetVideoImage(byte[] bArr, int i, int i2);

    public static native boolean StartRunning();

    public static native boolean StopRunning();

    public static native float TestAddFloat(float a, float b);
}
