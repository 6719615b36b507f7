// Stand-in for the ARCore device library, which no registry reached here serves: part of a
// simulated phone in a box-shaped room (see Session). Only the members the app calls.
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Frame {

    private final Camera camera;
    private final boolean geometryChanged, depthOn;

    Frame(Camera camera, boolean geometryChanged, boolean depthOn) {
        this.camera = camera; this.geometryChanged = geometryChanged; this.depthOn = depthOn;
    }

    public Camera getCamera() { return camera; }

    public boolean hasDisplayGeometryChanged() { return geometryChanged; }

    /** Maps view NDC onto normalized camera-texture coordinates, the one conversion asked of it. */
    public void transformCoordinates2d(Coordinates2d inputType, float[] in, Coordinates2d outputType, float[] out) {
        // inputType and outputType are ignored here, while ARCore converts between whichever pair
        // is passed.
        for (int i = 0; i + 1 < in.length; i += 2) {
            float[] p = camera.toImage((in[i] + 1) / 2 * camera.viewW, (1 - in[i + 1]) / 2 * camera.viewH);
            out[i] = p[0] / Camera.W; out[i + 1] = p[1] / Camera.H;
        }
    }

    /** One hit on the floor plane where the ray through view pixel (x, y) first meets the floor. */
    public List<HitResult> hitTest(float x, float y) {
        float[] px = camera.toImage(x, y);
        float[] s = camera.cast(px[0], px[1], 1);
        List<HitResult> hits = new ArrayList<>();
        // Only the floor can be hit here; ARCore also returns hits on other trackables, nearest
        // first.
        if (s[4] == 1) hits.add(new HitResult(new Pose(new float[]{s[0], s[1], s[2]}, new float[]{0, 0, 0, 1}), new Plane()));
        return hits;
    }

    /** The YUV_420_888 camera image: nearer surfaces are brighter, the chroma is grey. */
    public Image acquireCameraImage() {
        ByteBuffer y = ByteBuffer.allocate(Camera.W * Camera.H);
        for (int r = 0; r < Camera.H; r++)
            for (int c = 0; c < Camera.W; c++) y.put((byte) Math.max(0, 255 - 30 * camera.cast(c, r, 1)[3]));
        byte[] uv = new byte[Camera.W * Camera.H / 4];
        Arrays.fill(uv, (byte) 128);
        return new SimImage(ImageFormat.YUV_420_888, Camera.W, Camera.H, new SimPlane(Camera.W, 1, y.rewind()),
                new SimPlane(Camera.W / 2, 1, ByteBuffer.wrap(uv)), new SimPlane(Camera.W / 2, 1, ByteBuffer.wrap(uv)));
    }

    /** The 160×120 DEPTH16 image: each sample is the depth in mm, along -Z, of the surface seen there. */
    public Image acquireDepthImage16Bits() {
        if (!depthOn) throw new IllegalStateException("Depth is not enabled in the session's Config.");
        int w = Camera.W / 4, h = Camera.H / 4;
        ByteBuffer b = ByteBuffer.allocate(w * h * 2).order(ByteOrder.nativeOrder());
        for (int r = 0; r < h; r++)
            for (int c = 0; c < w; c++) b.putShort((short) Math.round(camera.cast(c, r, 0.25f)[3] * 1000));
        return new SimImage(ImageFormat.DEPTH16, w, h, new SimPlane(w * 2, 2, b.rewind()));
    }

    private static final class SimImage extends Image {
        private final int format, width, height;
        private final Plane[] planes;

        SimImage(int format, int width, int height, Plane... planes) {
            this.format = format; this.width = width; this.height = height; this.planes = planes;
        }

        @Override public int getFormat() { return format; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        /**
         * Releases nothing here, while ARCore's acquired images must be closed or later acquires
         * fail.
         */
        @Override public void close() { }
    }

    private static final class SimPlane extends Image.Plane {
        private final int rowStride, pixelStride;
        private final ByteBuffer buffer;

        SimPlane(int rowStride, int pixelStride, ByteBuffer buffer) {
            this.rowStride = rowStride; this.pixelStride = pixelStride; this.buffer = buffer;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }
}
