/*
 * Stands in for the Android host. start launches ScanActivity with Robolectric and makes the GL
 * surface calls itself, frames calls onDrawFrame directly, and shown and tap find controls by
 * walking the visible view tree. show is a runnable entry that applies the taps property and
 * prints the screen and any result.
 */
package online.peldevex.provis;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the Android host for ScanActivity in Robolectric, the GL thread included
 * (under Robolectric that thread never calls the renderer), and prints what the screen shows.
 * -Dtaps="⊕  Corners,✕" taps those controls in turn, a frame after each.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanHost {

    /** Launches the screen with window focus, then the GL thread's start on a phone-sized view. */
    static ScanActivity start() {
        // setup takes the activity through create, start and resume.
        ScanActivity a = Robolectric.buildActivity(ScanActivity.class).setup().get();
        a.onWindowFocusChanged(true);
        // The GL callbacks get null for their GL and config arguments, on a 1080 × 2340
        // phone-sized surface.
        a.onSurfaceCreated(null, null);
        a.onSurfaceChanged(null, 1080, 2340);
        return a;
    }

    static void frames(ScanActivity a, int n) { for (int i = 0; i < n; i++) a.onDrawFrame(null); }

    /** The text views shown, in view order. */
    static List<TextView> shown(View v, List<TextView> out) {
        // A hidden view is skipped together with all its children, so controls inside a hidden
        // panel never count as shown.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) shown(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static List<TextView> shown(ScanActivity a) { return shown(a.findViewById(android.R.id.content), new ArrayList<>()); }

    /** Taps the shown control labelled exactly so; a mode's title is tapped through its card. */
    static void tap(ScanActivity a, String label) {
        for (TextView t : shown(a))
            if (t.getText().toString().equals(label)) { (t.isClickable() ? t : (View) t.getParent()).performClick(); return; }
        throw new AssertionError("no control shown as " + label);
    }

    @Test
    public void show() {
        ScanActivity a = start();
        frames(a, 8);
        for (String label : System.getProperty("taps", "").split(",")) {
            // An unset property splits into one empty label, which is skipped, and taps stop once
            // the activity is finishing.
            if (!label.isEmpty() && !a.isFinishing()) { tap(a, label); frames(a, 1); }
        }
        for (TextView t : shown(a)) System.out.println((t instanceof Button ? "[button] " : "") + t.getText());
        if (!a.isFinishing()) return;
        Intent out = shadowOf(a).getResultIntent();
        System.out.println("finished: result " + shadowOf(a).getResultCode() + ", extras "
                + (out == null ? "none" : out.getExtras()));
    }
}
