// Stand-in for the ARCore device library, which no registry reached here serves: part of a
// simulated phone in a box-shaped room (see Session). Only the members the app calls.
package com.google.ar.core;

public class Config {

    /**
     * One value per enum here; ARCore's enums also offer DISABLED and others.
     */
    public enum PlaneFindingMode { HORIZONTAL }
    public enum UpdateMode { LATEST_CAMERA_IMAGE }
    public enum DepthMode { AUTOMATIC }

    /** Null while depth is off. */
    DepthMode depthMode;

    public Config(Session session) { }

    /** The floor is the one plane the simulation finds. */
    public void setPlaneFindingMode(PlaneFindingMode mode) { }

    /** Every update() already returns the latest simulated image. */
    public void setUpdateMode(UpdateMode mode) { }

    public void setDepthMode(DepthMode mode) { depthMode = mode; }
}
