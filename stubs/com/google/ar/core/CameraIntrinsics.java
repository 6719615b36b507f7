// Stand-in for the ARCore device library, which no registry reached here serves: part of a
// simulated phone in a box-shaped room (see Session). Only the members the app calls.
package com.google.ar.core;

/** The simulated 640×480 camera: fx = fy = 500, principal point at the image centre. */
public class CameraIntrinsics {

    public float[] getFocalLength() { return new float[]{Camera.F, Camera.F}; }

    public float[] getPrincipalPoint() { return new float[]{Camera.W / 2f, Camera.H / 2f}; }

    public int[] getImageDimensions() { return new int[]{Camera.W, Camera.H}; }
}
