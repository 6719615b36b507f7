// Stand-in for the ARCore device library, which no registry reached here serves: part of a
// simulated phone in a box-shaped room (see Session). Only the members the app calls.
package com.google.ar.core;

import android.app.Activity;

public class ArCoreApk {

    public enum InstallStatus { INSTALLED, INSTALL_REQUESTED }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public static ArCoreApk getInstance() { return INSTANCE; }

    /** The simulated phone has the AR services, so no install is ever requested. */
    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall) {
        // Always INSTALLED here; ARCore's requestInstall can also return INSTALL_REQUESTED.
        return InstallStatus.INSTALLED;
    }
}
