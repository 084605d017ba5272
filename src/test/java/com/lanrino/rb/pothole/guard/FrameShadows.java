/*
 * Static frame state feeds two shadows. disc() paints an ARGB frame, FrameImage turns it into
 * planar Y/U/V planes whenever the reader hands out an image, and MappingCanvas makes matrix
 * drawBitmap copy pixels by inverse mapping. disc() must run before any planes are read, and its
 * frame persists until the next call.
 */
package com.lanrino.rb.pothole.guard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/**
 * Camera frames with pixels for legacy graphics mode: the reader's images carry the test's frame
 * as Y/U/V planes, and drawBitmap with a matrix copies pixels (as the crop needs).
 */
public class FrameShadows {
    /**
     * Row-major ARGB pixels, fw wide and fh high.
     */
    static int[] frame;
    static int fw, fh;

    // A grey 640x480 frame with a dark disc of radius r at (cx, 240)
    static void disc(int cx, int r) {
        int w = fw = 640, h = fh = 480;
        frame = new int[w * h];
        for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) {
            int dx = i - cx, dy = j - h / 2;
            // Strict less-than leaves pixels exactly r from the centre grey.
            frame[j * w + i] = dx * dx + dy * dy < r * r ? 0xff141414 : 0xffa0a0a0;
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class FrameImage extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            byte[] y = new byte[fw * fh], u = new byte[fw * fh / 4], v = new byte[fw * fh / 4];
            for (int j = 0; j < fh; j++) for (int i = 0; i < fw; i++) {
                int p = frame[j * fw + i], r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
                // With BT.601 weights, the 160 grey gives Y 160 and the 20 disc gives Y 20. Values
                // over 127 wrap to negative bytes and read right only as unsigned.
                y[j * fw + i] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
                // Chroma takes the top-left pixel of each 2x2 block without averaging. Grey gives
                // U = V = 128, since each coefficient row sums to zero.
                if (j % 2 == 0 && i % 2 == 0) {
                    u[(j / 2) * (fw / 2) + i / 2] = (byte) (128 + (-169 * r - 331 * g + 500 * b) / 1000);
                    v[(j / 2) * (fw / 2) + i / 2] = (byte) (128 + (500 * r - 419 * g - 81 * b) / 1000);
                }
            }
            // Strides fw and fw/2 with pixel stride 1 describe unpadded planar 4:2:0 planes.
            return new Image.Plane[]{plane(y, fw), plane(u, fw / 2), plane(v, fw / 2)};
        }

        static Image.Plane plane(final byte[] data, final int rowStride) {
            return new Image.Plane() {
                public int getRowStride() { return rowStride; }
                public int getPixelStride() { return 1; }
                // Each call wraps afresh, so the buffer starts at position 0.
                public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
            };
        }
    }

    @Implements(Canvas.class)
    public static class MappingCanvas extends ShadowLegacyCanvas {
        @Implementation
        protected void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
            Bitmap target = ReflectionHelpers.getField(realCanvas, "mBitmap");
            Matrix inverse = new Matrix();
            // If the matrix cannot be inverted, the inverse stays identity.
            matrix.invert(inverse);
            float[] pt = new float[2];
            for (int y = 0; y < target.getHeight(); y++) for (int x = 0; x < target.getWidth(); x++) {
                pt[0] = x + 0.5f; pt[1] = y + 0.5f;
                inverse.mapPoints(pt);
                // Pixel centres are mapped back and truncated to a source pixel. Target pixels
                // outside the source keep their value, and the paint is ignored.
                int sx = (int) pt[0], sy = (int) pt[1];
                if (sx >= 0 && sy >= 0 && sx < bitmap.getWidth() && sy < bitmap.getHeight()) target.setPixel(x, y, bitmap.getPixel(sx, sy));
            }
        }
    }
}
