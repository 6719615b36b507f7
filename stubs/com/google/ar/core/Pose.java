// Stand-in for the ARCore device library, which no registry reached here serves: part of a
// simulated phone in a box-shaped room (see Session). Only the members the app calls.
package com.google.ar.core;

/** A translation in metres and a rotation quaternion {x, y, z, w}. */
public class Pose {

    private final float[] t, q;

    public Pose(float[] translation, float[] rotation) { t = translation.clone(); q = rotation.clone(); }

    public float tx() { return t[0]; }
    public float ty() { return t[1]; }
    public float tz() { return t[2]; }
    public float qx() { return q[0]; }
    public float qy() { return q[1]; }
    public float qz() { return q[2]; }
    public float qw() { return q[3]; }

    /** Rotates p by q, then translates it by t: p' = p + 2w(u×p) + 2u×(u×p) + t, with u = (x, y, z). */
    public float[] transformPoint(float[] p) {
        float x = q[0], y = q[1], z = q[2], w = q[3];
        float cx = y * p[2] - z * p[1], cy = z * p[0] - x * p[2], cz = x * p[1] - y * p[0];
        return new float[]{
                p[0] + 2 * (w * cx + y * cz - z * cy) + t[0],
                p[1] + 2 * (w * cy + z * cx - x * cz) + t[1],
                p[2] + 2 * (w * cz + x * cy - y * cx) + t[2]};
    }
}
