package com.MineRix.EasyWebCam;

/**
 * The OpenGL side of the EasyWebCam native library, which EasyWebCam's static initializer loads.
 */
public class NativeGL {
    /**
     * The external texture that the native library owns and fills with camera frames.
     */
    public static native int getExternalTexture();
}
