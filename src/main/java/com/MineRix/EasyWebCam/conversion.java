/*
 * Repacks a camera frame into NV21 for the native library. getYUV21 sizes the output and calls
 * copyPlane three times: once for Y, then once each for V and U, which land in alternating bytes
 * of the chroma half. copyPlane reads each plane by absolute index, so the plane buffers'
 * positions are left unchanged, and it returns where the next write would go, which is how the
 * chroma offset is found.
 */
package com.MineRix.EasyWebCam;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Converts camera frames into the layout that the native library takes.
 */
public class conversion {
    /**
     * Returns a YUV_420_888 image as NV21: the whole Y plane, then V and U interleaved, V first,
     * one pair for each 2x2 block. Every plane's row stride and pixel stride are honoured, so
     * padded rows and interleaved chroma planes both give packed output.
     */
    public static byte[] getYUV21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Odd sizes round up, so a 7-pixel-wide frame still gets 4 chroma columns.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        Image.Plane[] planes = image.getPlanes();
        // For an 8x4 frame this is 32 Y bytes plus 2 * 4 * 2 = 16 chroma bytes, 48 in all.
        byte[] nv21 = new byte[width * height + 2 * chromaWidth * chromaHeight];
        // The returned offset is width * height, where the interleaved chroma starts.
        int chroma = copyPlane(planes[0], width, height, nv21, 0, 1);
        // In YUV_420_888, plane 2 is V and plane 1 is U. Writing V from the even offsets and U
        // from the odd ones gives NV21's V-then-U order.
        copyPlane(planes[2], chromaWidth, chromaHeight, nv21, chroma, 2);
        copyPlane(planes[1], chromaWidth, chromaHeight, nv21, chroma + 1, 2);
        return nv21;
    }

    /**
     * Copies width x height samples of a plane into out from offset, outStride bytes apart, and
     * returns the offset after the last one.
     */
    private static int copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int outStride) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Padding between rows is skipped. With row stride 10 and width 8, bytes 8 and 9
                // of each row are never read, and a pixel stride of 2 takes every other byte of an
                // interleaved chroma plane.
                out[offset] = buffer.get(row * rowStride + col * pixelStride);
                offset += outStride;
            }
        }
        return offset;
    }
}
