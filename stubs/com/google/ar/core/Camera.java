// Stand-in for the ARCore device library, which no registry reached here serves: part of a
// simulated phone in a box-shaped room (see Session). Only the members the app calls.
package com.google.ar.core;

import android.opengl.Matrix;

import java.util.Arrays;

/** The phone's camera for one frame; it looks down its -Z axis with +Y up. */
public class Camera {

    static final int W = 640, H = 480;
    static final float F = 500f;

    private final Pose pose;
    private final TrackingState state;
    final int viewW, viewH;

    Camera(Pose pose, TrackingState state, int viewW, int viewH) {
        this.pose = pose; this.state = state; this.viewW = viewW; this.viewH = viewH;
    }

    public Pose getPose() { return pose; }

    public TrackingState getTrackingState() { return state; }

    /**
     * Fixed 640×480 intrinsics with focal length 500 for every frame, while ARCore reports the
     * device camera's own.
     */
    public CameraIntrinsics getImageIntrinsics() { return new CameraIntrinsics(); }

    /** The inverse of the pose, column-major. */
    public void getViewMatrix(float[] m, int offset) {
        float[] p = new float[16], o = pose.transformPoint(new float[3]);
        for (int c = 0; c < 3; c++) {
            float[] e = new float[3]; e[c] = 1;
            float[] r = pose.transformPoint(e);
            for (int k = 0; k < 3; k++) p[4 * c + k] = r[k] - o[k];
        }
        System.arraycopy(o, 0, p, 12, 3); p[15] = 1;
        Matrix.invertM(m, offset, p, 0);
    }

    /** A perspective from the intrinsics, as the camera image fills the view (see toImage). */
    public void getProjectionMatrix(float[] m, int offset, float near, float far) {
        Arrays.fill(m, offset, offset + 16, 0);
        m[offset] = 2 * F * scale() / viewW;
        m[offset + 5] = 2 * F * scale() / viewH;
        m[offset + 10] = -(far + near) / (far - near);
        m[offset + 11] = -1;
        m[offset + 14] = -2 * far * near / (far - near);
    }

    /** View pixels per camera-image pixel: the image fills the view, centred and cropped. */
    private float scale() { return Math.max(viewW / (float) W, viewH / (float) H); }

    /** The camera-image pixel shown at view pixel (x, y). */
    float[] toImage(float x, float y) {
        return new float[]{W / 2f + (x - viewW / 2f) / scale(), H / 2f + (y - viewH / 2f) / scale()};
    }

    /**
     * Casts the ray through pixel (x, y) of the camera image scaled by s into the room:
     * {world x, y, z of the surface met, its depth along -Z in metres, 1 if it is the floor}.
     */
    float[] cast(float x, float y, float s) {
        float[] o = pose.transformPoint(new float[3]);
        float[] e = pose.transformPoint(new float[]{(x - W / 2f * s) / (F * s), -(y - H / 2f * s) / (F * s), -1});
        float dx = e[0] - o[0], dy = e[1] - o[1], dz = e[2] - o[2];
        float hw = Session.roomWidth / 2, hl = Session.roomLength / 2;
        float ty = exit(o[1], dy, 0, Session.ceilingHeight);
        float t = Math.min(ty, Math.min(exit(o[0], dx, -hw, hw), exit(o[2], dz, -hl, hl)));
        return new float[]{o[0] + t * dx, o[1] + t * dy, o[2] + t * dz, t, t == ty && dy < 0 ? 1 : 0};
    }

    /** How far along d, from o, the ray leaves the slab lo..hi. */
    private static float exit(float o, float d, float lo, float hi) {
        return d > 0 ? (hi - o) / d : d < 0 ? (lo - o) / d : Float.MAX_VALUE;
    }
}
