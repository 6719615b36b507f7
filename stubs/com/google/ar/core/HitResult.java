// Stand-in for the ARCore device library, which no registry reached here serves: part of a
// simulated phone in a box-shaped room (see Session). Only the members the app calls.
package com.google.ar.core;

public class HitResult {

    private final Pose pose;
    private final Trackable trackable;

    HitResult(Pose pose, Trackable trackable) { this.pose = pose; this.trackable = trackable; }

    public Pose getHitPose() { return pose; }

    public Trackable getTrackable() { return trackable; }
}
