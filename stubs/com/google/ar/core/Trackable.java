// Stand-in for the ARCore device library, which no registry reached here serves: part of a
// simulated phone in a box-shaped room (see Session). Only the members the app calls.
package com.google.ar.core;

/**
 * Empty in this stub, unlike ARCore, whose Trackable declares getTrackingState, createAnchor and
 * getAnchors.
 */
public interface Trackable { }
