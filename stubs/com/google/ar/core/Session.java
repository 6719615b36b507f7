// Stand-in for the ARCore device library, which no registry reached here serves: part of a
// simulated phone in a box-shaped room (see Session). Only the members the app calls.
package com.google.ar.core;

import android.content.Context;

/**
 * The simulated device. A run or test sets the room and the phone through the static fields:
 * the floor is y = 0 over x in ±roomWidth/2 and z in ±roomLength/2, under a flat ceiling.
 */
public class Session {

    public static float roomWidth = 4f, roomLength = 3f, ceilingHeight = 2.5f;
    /** The phone's pose: by default 1.4 m above the middle of the floor, looking 45° down. */
    public static Pose phone = new Pose(new float[]{0, 1.4f, 0}, new float[]{-0.38268343f, 0, 0, 0.9238795f});
    public static boolean depthSupported = true;

    private Config config;
    private boolean resumed, geometryChanged;
    private int viewW = 1, viewH = 1;

    public Session(Context context) { }

    public boolean isDepthModeSupported(Config.DepthMode mode) { return depthSupported; }

    public void configure(Config config) { this.config = config; }

    public void resume() { resumed = true; }

    public void pause() { resumed = false; }

    /** Releases the device; a closed session tracks nothing. */
    public void close() { resumed = false; config = null; }

    /** The view's size; the display rotation is not simulated. */
    public void setDisplayGeometry(int rotation, int width, int height) {
        viewW = width; viewH = height; geometryChanged = true;
    }

    /** The simulation draws into no texture. */
    public void setCameraTextureName(int textureId) { }

    /** The frame for the phone's pose at this moment. */
    public Frame update() {
        // A paused session still gives a frame here, with tracking PAUSED, while ARCore's update
        // throws SessionPausedException instead.
        Camera camera = new Camera(phone, resumed ? TrackingState.TRACKING : TrackingState.PAUSED, viewW, viewH);
        Frame frame = new Frame(camera, geometryChanged, config != null && config.depthMode != null);
        geometryChanged = false;
        return frame;
    }
}
