/*
 * Drives ScanActivity through each capture mode on the simulated ARCore device and checks the
 * result Intents and the bundle files it leaves. Each test launches the screen through ScanHost
 * and moves the phone by rewriting the static Session.phone pose. It then draws frames so the
 * activity sees that pose, and taps controls by their visible labels. Labels, status texts and
 * JSON keys are matched exactly, so changing them in ScanActivity breaks these tests.
 */
package online.peldevex.provis;

import static online.peldevex.provis.ScanHost.frames;
import static online.peldevex.provis.ScanHost.start;
import static online.peldevex.provis.ScanHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.google.ar.core.Pose;
import com.google.ar.core.Session;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The jobs through ScanActivity, on the simulated phone in a 4 m × 3 m room. */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Before
    public void defaultRoom() {
        // Session keeps the room, phone and depth flag in static fields that several tests change,
        // so each test starts again from the 4 × 3 × 2.5 m room with depth on.
        Session.roomWidth = 4f; Session.roomLength = 3f; Session.ceilingHeight = 2.5f;
        Session.depthSupported = true;
        aim(0, 0, 0, -Math.PI / 4);
    }

    /** The phone 1.4 m above (x, z), turned by yaw about the vertical, then pitched (radians). */
    private static void aim(float x, float z, double yaw, double pitch) {
        // The quaternion is a yaw turn about Y times a pitch turn about X, so pitch acts in the
        // phone's own frame before yaw. For example, yaw 0 and pitch −π/4 give q = (−0.3827, 0, 0,
        // 0.9239), which is Session's default pose.
        float cy = (float) Math.cos(yaw / 2), sy = (float) Math.sin(yaw / 2);
        float cp = (float) Math.cos(pitch / 2), sp = (float) Math.sin(pitch / 2);
        Session.phone = new Pose(new float[]{x, 1.4f, z}, new float[]{cy * sp, sy * cp, -sy * sp, cy * cp});
    }

    /**
     * Pitch −π/2 points the camera's −Z axis straight down, so a ray along that axis meets the
     * floor at (x, 0, z), and the corner test expects its corners exactly there.
     */
    private static void aimDown(float x, float z) { aim(x, z, 0, -Math.PI / 2); }

    /** Turns the phone once round from the middle of the room, a frame per step. */
    private static void pan(ScanActivity a, int steps) {
        // Each step turns 2π/steps about the vertical at a pitch of −0.3 rad; with 400 steps that
        // is 0.9° per frame.
        for (int i = 0; i < steps; i++) { aim(0, 0, 2 * Math.PI * i / steps, -0.3); frames(a, 1); }
    }

    private static String status(ScanActivity a) {
        return ((TextView) ReflectionHelpers.getField(a, "status")).getText().toString();
    }

    private static List<String> buttons(ScanActivity a) {
        List<String> out = new ArrayList<>();
        for (TextView t : ScanHost.shown(a)) if (t instanceof Button) out.add(t.getText().toString());
        return out;
    }

    private static Intent result(ScanActivity a, int code) {
        // Fails unless the activity is finishing with this code, then returns the result Intent,
        // which is null when none was set.
        assertTrue(a.isFinishing());
        assertEquals(code, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    @Test
    public void opensOnChooserAndItsCancelReturnsNothing() {
        ScanActivity a = start();
        assertEquals("[v12] Move the phone slowly to find the floor…", status(a));
        assertTrue(ScanHost.shown(a).stream().anyMatch(t -> t.getText().toString().equals("How do you want to capture the room?")));
        tap(a, "✕ Cancel");
        assertNull(result(a, Activity.RESULT_CANCELED));
    }

    @Test
    public void cornersReturnClosedWallsInMm() throws Exception {
        ScanActivity a = start();
        tap(a, "⊕  Corners");
        // The corner button shows the count so far, so its label goes ⊕ 0, ⊕ 1 and so on, and each
        // tap below names the next one.
        assertEquals(List.of("⊕ 0", "✔", "✕"), buttons(a));
        float[][] pts = {{-1.5f, -1f}, {1.5f, -1f}, {1.5f, 1f}, {-1.5f, 1f}};
        for (int i = 0; i < pts.length; i++) { aimDown(pts[i][0], pts[i][1]); frames(a, 1); tap(a, "⊕ " + i); }
        tap(a, "✔");
        Intent out = result(a, Activity.RESULT_OK);
        JSONObject room = new JSONObject(out.getStringExtra("room"));
        assertEquals(2600, room.getInt("ceiling_height_mm"));
        assertEquals(out.getStringExtra("scan_id"), room.getString("scan_ref"));
        assertTrue(new File(out.getStringExtra("bundle_dir")).isDirectory());
        JSONArray walls = room.getJSONArray("walls");
        assertEquals(4, walls.length());
        for (int i = 0; i < 4; i++) {
            JSONObject w = walls.getJSONObject(i);
            // Walls join consecutive corners and close from the last back to the first. Wall 0
            // runs from (-1.5, -1) to (1.5, -1) m, giving x1 = -1500, z1 = -1000 and a length of
            // 3000 mm, while odd walls span the 2 m sides.
            float[] p = pts[i], q = pts[(i + 1) % 4];
            assertEquals(Math.round(p[0] * 1000), w.getInt("x1")); assertEquals(Math.round(p[1] * 1000), w.getInt("z1"));
            assertEquals(Math.round(q[0] * 1000), w.getInt("x2")); assertEquals(Math.round(q[1] * 1000), w.getInt("z2"));
            assertEquals(i % 2 == 0 ? 3000 : 2000, w.getInt("length_mm"));
            assertEquals("depth_motion", w.getString("source"));
            assertEquals(0.8, w.getDouble("confidence"), 0);
        }
    }

    @Test
    public void cornersRefuseNoFloorAndTooFewCorners() {
        ScanActivity a = start();
        tap(a, "⊕  Corners");
        // Level at the centre, the camera's axis meets the far wall at z = -1.5, so no floor lies
        // under the aim.
        aim(0, 0, 0, 0);    // level, at the wall
        frames(a, 1);
        tap(a, "⊕ 0");
        assertEquals("No floor at the crosshair yet — move closer.", status(a));
        aimDown(1, 1); frames(a, 1); tap(a, "⊕ 0");
        aimDown(-1, 1); frames(a, 1); tap(a, "⊕ 1");
        tap(a, "✔");
        assertEquals("Room shape needs 3+ ⊕ corners.", status(a));
        assertFalse(a.isFinishing());
    }

    @Test
    public void pausedSessionStopsTrackingUntilResumed() {
        ScanActivity a = start();
        tap(a, "⊕  Corners");
        aimDown(1, 1);
        // The frame is drawn while the session is paused, so it reports TrackingState.PAUSED and
        // the tap places no corner.
        a.onPause(); frames(a, 1); tap(a, "⊕ 0");
        assertEquals("No floor at the crosshair yet — move closer.", status(a));
        a.onResume(); frames(a, 1); tap(a, "⊕ 0");
        assertEquals("Corner 1 ✓ — walk to the next corner.", status(a));
    }

    @Test
    public void depthScanReturnsTheRoomAndItsCloud() throws Exception {
        ScanActivity a = start();
        tap(a, "▦  3D scan");
        assertEquals(List.of("▦ ON", "✔", "✕"), buttons(a));
        // 400 frames turning once round sample every wall, enough for the 15000-point minimum that
        // the status text asks for.
        pan(a, 400);
        tap(a, "✔");
        Intent out = result(a, Activity.RESULT_OK);
        JSONObject room = new JSONObject(out.getStringExtra("room"));
        int ceiling = room.getInt("ceiling_height_mm");
        assertTrue(ceiling >= 2200 && ceiling <= 3200);
        JSONArray walls = room.getJSONArray("walls");
        assertEquals(4, walls.length());
        JSONObject w0 = walls.getJSONObject(0), w1 = walls.getJSONObject(1);
        assertEquals("depth_cloud", w0.getString("source"));
        // The rectangle lies in the room (±2000 × ±1500 mm), its spans near the room's.
        assertTrue(w0.getInt("x1") >= -2000 && w0.getInt("x2") <= 2000 && w0.getInt("length_mm") > 3000);
        assertTrue(w1.getInt("z1") >= -1500 && w1.getInt("z2") <= 1500 && w1.getInt("length_mm") > 2200);

        byte[] ply = Files.readAllBytes(new File(out.getStringExtra("bundle_dir"), "cloud.ply").toPath());
        // The ASCII PLY header must fit in the first 200 bytes, where the vertex count is parsed
        // from its element vertex line.
        String head = new String(ply, 0, 200, StandardCharsets.US_ASCII);
        int n = Integer.parseInt(head.split("element vertex ")[1].split("\n")[0]);
        assertTrue(n >= 15000);
        // 11 is the length of "end_header\n", and the binary data starts right after it.
        int start = head.indexOf("end_header\n") + 11;
        // Each vertex is exactly three 4-byte floats, so n = 15000 would give 180000 bytes after
        // the header and nothing more.
        assertEquals(start + n * 12, ply.length);
        // Every point lies on the floor, the ceiling or a wall.
        FloatBuffer xyz = ByteBuffer.wrap(ply, start, n * 12).slice().order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        for (int i = 0; i < n; i++) {
            float x = xyz.get(), y = xyz.get(), z = xyz.get();
            // Each point must be within 2 cm of the floor y = 0, the ceiling y = 2.5, the side
            // walls |x| = 2 or the end walls |z| = 1.5.
            assertTrue(Math.min(Math.min(Math.abs(y), Math.abs(y - 2.5f)), Math.min(Math.abs(Math.abs(x) - 2), Math.abs(Math.abs(z) - 1.5f))) < 0.02f);
        }
    }

    @Test
    public void depthScanFinishedWhileTheGlThreadSamplesKeepsItsBundle() throws Exception {
        ScanActivity a = start();
        tap(a, "▦  3D scan");
        pan(a, 400);
        AtomicBoolean stop = new AtomicBoolean();
        // Takes the place of the GL thread, drawing frames nonstop while the test thread taps ✔.
        Thread gl = new Thread(() -> { while (!stop.get()) a.onDrawFrame(null); });
        gl.start();
        try {
            // Each ✔ writes cloud.ply while the GL thread goes on adding points.
            for (int i = 0; i < 50; i++) {
                tap(a, "✔");
                assertNotEquals("", result(a, Activity.RESULT_OK).getStringExtra("bundle_dir"));
            }
        } finally { stop.set(true); gl.join(); }
    }

    @Test
    public void depthScanRefusesTooFewPointsSmallRoomsAndNoDepth() {
        ScanActivity a = start();
        tap(a, "▦  3D scan");
        tap(a, "✔");
        assertEquals("Keep panning — need more 3D coverage (0 pts, want 15000+).", status(a));

        // A 0.8 m square room: the pan still gathers points, but ✔ refuses the room as too small.
        Session.roomWidth = 0.8f; Session.roomLength = 0.8f;
        pan(a, 400);
        tap(a, "✔");
        assertEquals("Room too small to detect — pan wider (cover opposite walls).", status(a));

        // isDepthModeSupported reads this flag, and b starts after the change, so turning depth on
        // in b is refused.
        Session.depthSupported = false;
        ScanActivity b = start();
        tap(b, "▦  3D scan");
        tap(b, "▦ ON");
        assertEquals("Depth not supported on this device — photos + corners still work.", status(b));
    }

    @Test
    public void photosRecordPosesAndIntrinsics() throws Exception {
        // File names and JSON numbers must still come out in ASCII digits for the checks below to
        // pass.
        Locale.setDefault(new Locale("fa"));   // its digits are not 0-9
        ScanActivity a = start();
        tap(a, "📷  Photos");
        assertEquals(List.of("📷 0", "✔", "✕"), buttons(a));
        tap(a, "✔");
        assertEquals("Take at least one 📷 photo first.", status(a));
        float[][] at = {{0.5f, 0.2f}, {-0.5f, -0.3f}};
        // No frame runs between the aim and the tap, so the expected pose at[i] can only come from
        // the frame drawn after the tap.
        for (int i = 0; i < 2; i++) { aim(at[i][0], at[i][1], i, -0.5); tap(a, "📷 " + i); frames(a, 1); }
        tap(a, "✔");
        Intent out = result(a, Activity.RESULT_OK);
        assertTrue(out.getBooleanExtra("photos_only", false));
        File dir = new File(out.getStringExtra("bundle_dir"));
        assertTrue(new File(dir, "photo_000.jpg").isFile() && new File(dir, "photo_001.jpg").isFile());
        JSONArray poses = new JSONArray(new String(Files.readAllBytes(new File(dir, "poses.json").toPath())));
        assertEquals(2, poses.length());
        for (int i = 0; i < 2; i++) {
            JSONObject p = poses.getJSONObject(i);
            assertEquals(i, p.getInt("i"));
            JSONArray t = p.getJSONArray("t");
            assertEquals(at[i][0], t.getDouble(0), 1e-6); assertEquals(1.4, t.getDouble(1), 1e-6);
            assertEquals(at[i][1], t.getDouble(2), 1e-6);
            assertEquals(4, p.getJSONArray("q").length());
            // k lists fx, fy, cx, cy, width and height from the simulated intrinsics; replace
            // strips the .0 that JSON gives doubles.
            assertEquals("[500,500,320,240,640,480]", p.getJSONArray("k").toString().replace(".0", ""));
        }
    }

    @Test
    public void cancelReturnsTheBundleOnlyWhenSomethingWasCaptured() {
        ScanActivity a = start();
        tap(a, "📷  Photos");
        tap(a, "✕");
        assertNull(result(a, Activity.RESULT_CANCELED));

        ScanActivity b = start();
        tap(b, "📷  Photos");
        tap(b, "📷 0"); frames(b, 1);
        tap(b, "✕");
        Intent out = result(b, Activity.RESULT_CANCELED);
        // Once a photo exists, cancel still hands back the scan id and the bundle that holds the
        // photo.
        assertEquals(ReflectionHelpers.getField(b, "scanId"), out.getStringExtra("scan_id"));
        assertTrue(new File(out.getStringExtra("bundle_dir"), "photo_000.jpg").isFile());
    }
}
