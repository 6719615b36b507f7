// Stand-in for the ARCore device library, which no registry reached here serves: part of a
// simulated phone in a box-shaped room (see Session). Only the members the app calls.
package com.google.ar.core;

/** The room's floor, the one plane the simulation finds. */
public class Plane implements Trackable {

    public enum Type { HORIZONTAL_UPWARD_FACING }

    public Type getType() { return Type.HORIZONTAL_UPWARD_FACING; }
}
