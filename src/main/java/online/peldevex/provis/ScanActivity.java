/*
 * Runs an ARCore room scan in one of three modes, chosen on a full-screen picker, and returns the
 * result to the caller through Intent extras. Each GL frame, onDrawFrame updates the session,
 * hit-tests the screen centre for an upward-facing floor plane and stores the hit in lastHit. It
 * also takes a photo when wantPhoto is set and samples depth into cloud while meshOn is set.
 * UI-thread button handlers read that shared state to add corners, fit a rectangle to the cloud,
 * or return the photos. Every finish and cancel path with captured data calls writeBundle to save
 * photos, poses and the cloud under the cache dir before finish().
 */
package online.peldevex.provis;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.CameraIntrinsics;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AR room scan with three capture modes:
 *  A) CORNERS     — tap each floor corner under the centre dot
 *  B) 3D DEPTH    — world-space point cloud sampled from the Depth API
 *  C) PHOTOS      — photo + 6DoF camera pose + intrinsics per shot
 *
 * Returns: {room (walls JSON), scan_id, bundle_dir ("" if writing failed)}.
 */
public class ScanActivity extends Activity implements GLSurfaceView.Renderer {

    /**
     * GL view whose renderer is this activity, so onSurfaceCreated, onSurfaceChanged and
     * onDrawFrame run on its GL thread, not the UI thread.
     */
    private GLSurfaceView surface;
    /**
     * Created lazily in onResume once ARCore is installed; stays null until then, and onDrawFrame
     * draws nothing but a cleared screen while it is null.
     */
    private Session session;
    /**
     * Passed negated to requestInstall: the first attempt may prompt the user to install, and
     * later resumes only check the result of that prompt.
     */
    private boolean installRequested = false;
    /**
     * Built in onSurfaceCreated on the GL thread; its texture id is handed to the session each
     * frame as the camera target.
     */
    private BackgroundRenderer background;

    private TextView status, reticle;
    private Button cornerBtn, photoBtn, meshBtn;
    private TextView hint;
    private FrameLayout modePick;                 // chooser shown before scanning
    /**
     * World-space XYZ (metres) of the current floor hit under the screen centre, or null when not
     * tracking or no floor is found. Written every frame on the GL thread and read by addCorner on
     * the UI thread.
     */
    private volatile float[] lastHit = null;
    /**
     * Last tracking state seen by onDrawFrame, so the reticle colour is posted to the UI thread
     * only when the state flips.
     */
    private volatile boolean tracking = false;
    // corners, the photo lists and cloud are shared by the UI and GL threads; the methods that
    // touch them are synchronized on the activity.
    private final List<float[]> corners = new ArrayList<>();
    /**
     * Start at 1 so a hit test before onSurfaceChanged uses a non-zero centre; onSurfaceChanged
     * replaces them with the real size.
     */
    private int viewW = 1, viewH = 1;

    // bundle state
    private final String scanId = UUID.randomUUID().toString().substring(0, 12);
    /**
     * Set by the photo button on the UI thread and cleared by the next tracking frame on the GL
     * thread, where capturePhoto can acquire that frame's camera image.
     */
    private volatile boolean wantPhoto = false;
    /**
     * While true, onDrawFrame calls sampleDepth on every 8th tracking frame until the cloud
     * reaches 350000 points.
     */
    private volatile boolean meshOn = false;
    /**
     * Filled in onResume from the session; toggleMesh refuses to switch depth capture on when it
     * is false.
     */
    private boolean depthSupported = false;
    /**
     * Parallel to photoPoses: capturePhoto appends to both under the activity lock, and the pose
     * with "i" = k describes JPEG k, which writeBundle saves as photo_00k.jpg.
     */
    private final List<byte[]> photoJpegs = new ArrayList<>();
    private final JSONArray photoPoses = new JSONArray();
    /**
     * Capped at 350000 points by onDrawFrame and sampleDepth; finishMeshRoom needs at least 15000.
     */
    private final ArrayList<float[]> cloud = new ArrayList<>();     // world XYZ in metres
    /**
     * Counts frames whose session update and drawing succeeded; sampling uses frameN % 8 and the
     * depth-button label frameN % 48.
     */
    private int frameN = 0;
    /**
     * Null until a mode card is tapped; finishRoom treats any value other than "mesh" or "photos",
     * including null, as corner mode.
     */
    private String mode = null;             // "corners" | "mesh" | "photos"

    /**
     * Marker shader program and its attribute and uniform locations, filled in onSurfaceCreated;
     * markProg stays -1 until then so drawMarkers does nothing.
     */
    private int markProg = -1, markMvp, markPos, markColor, markSize;

    /**
     * Builds the whole UI in code. The GL surface is at the back, the reticle is centred over the
     * hit-test point, the status text is at the top and the hint and button bar are at the bottom.
     * The mode picker covers all of it.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        FrameLayout root = new FrameLayout(this);

        surface = new GLSurfaceView(this);
        surface.setEGLContextClientVersion(2);
        surface.setRenderer(this);
        root.addView(surface);

        reticle = new TextView(this);
        reticle.setText("◎");
        reticle.setTextSize(34);
        reticle.setTextColor(Color.parseColor("#d97757"));
        root.addView(reticle, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));

        status = new TextView(this);
        status.setText("[v12] Move the phone slowly to find the floor…");
        status.setTextColor(Color.WHITE);
        status.setBackgroundColor(Color.parseColor("#B0101418"));
        root.addView(status, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));

        LinearLayout barRow = new LinearLayout(this);
        barRow.setOrientation(LinearLayout.HORIZONTAL);
        barRow.setGravity(Gravity.CENTER);

        cornerBtn = mkBtn("⊕ 0", "#d97757");
        cornerBtn.setOnClickListener(v -> addCorner());
        photoBtn = mkBtn("📷 0", "#232a33");
        photoBtn.setOnClickListener(v -> wantPhoto = true);
        meshBtn = mkBtn("▦ off", "#232a33");
        meshBtn.setOnClickListener(v -> toggleMesh());
        Button finBtn = mkBtn("✔", "#232a33");
        finBtn.setOnClickListener(v -> finishRoom());
        Button cancBtn = mkBtn("✕", "#232a33");
        cancBtn.setOnClickListener(v -> cancelScan());

        barRow.addView(cornerBtn);
        barRow.addView(photoBtn);
        barRow.addView(meshBtn);
        barRow.addView(finBtn);
        barRow.addView(cancBtn);

        // mode hint row (shows how to use the chosen mode)
        hint = new TextView(this);
        hint.setText("⊕ corner   📷 photo   ▦ 3D depth   ✔ finish");
        hint.setTextColor(Color.parseColor("#C0FFFFFF"));
        hint.setTextSize(12);
        hint.setGravity(Gravity.CENTER);
        hint.setBackgroundColor(Color.parseColor("#80101418"));
        hint.setPadding(10, 12, 10, 12);

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.addView(hint, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        bottom.addView(barRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(bottom, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        // Looks up the platform status bar height so the status text is not drawn under the status
        // bar once goImmersive lays out full-screen; 0 when the resource is not found.
        int sb = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int topInset = sb > 0 ? getResources().getDimensionPixelSize(sb) : 0;
        barRow.setPadding(10, 14, 10, 48);   // buttons sit above the nav/gesture bar
        status.setPadding(28, 28 + topInset, 28, 28);

        // Added after all other views so the picker sits on top and blocks the scan UI until
        // applyMode hides it.
        buildModePicker(root);
        setContentView(root);
    }

    /** Full-screen chooser shown first: Corners / 3D scan / Photos. */
    private void buildModePicker(FrameLayout root) {
        // The picker's own cancel button returns RESULT_CANCELED with no extras, since nothing can
        // have been captured before a mode is chosen.
        modePick = new FrameLayout(this);
        modePick.setBackgroundColor(Color.parseColor("#E6101418"));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setPadding(60, 40, 60, 40);

        TextView t = new TextView(this);
        t.setText("How do you want to capture the room?");
        t.setTextColor(Color.WHITE);
        t.setTextSize(19);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, 0, 0, 40);
        col.addView(t);

        col.addView(modeBtn("⊕  Corners", "Exact walls — aim the dot at each floor corner and tap", "corners"));
        col.addView(modeBtn("▦  3D scan", "Walk & pan slowly — builds the room AND a 3D model", "mesh"));
        col.addView(modeBtn("📷  Photos", "Snap photos around the room — AI estimates the size", "photos"));

        Button cancel = mkBtn("✕ Cancel", "#232a33");
        cancel.setOnClickListener(v -> { setResult(RESULT_CANCELED); finish(); });
        col.addView(cancel);

        modePick.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        root.addView(modePick, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Builds one tappable card with a title and a subtitle; tapping it passes the mode key m to
     * applyMode.
     */
    private LinearLayout modeBtn(String title, String sub, String m) {
        LinearLayout b = new LinearLayout(this);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setBackgroundColor(Color.parseColor("#1d242e"));
        b.setPadding(40, 30, 40, 30);
        TextView tt = new TextView(this);
        tt.setText(title);
        tt.setTextColor(Color.parseColor("#d97757"));
        tt.setTextSize(18);
        TextView ss = new TextView(this);
        ss.setText(sub);
        ss.setTextColor(Color.parseColor("#B0FFFFFF"));
        ss.setTextSize(12);
        b.addView(tt);
        b.addView(ss);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 24);
        b.setLayoutParams(lp);
        b.setOnClickListener(v -> applyMode(m));
        return b;
    }

    /** Apply the chosen mode: show only the relevant buttons + guidance. */
    private void applyMode(String m) {
        // Hides the picker and the buttons the mode does not use. Mesh mode sets meshOn directly,
        // without going through toggleMesh. Any key other than "corners" or "mesh" gets the photo
        // layout.
        mode = m;
        modePick.setVisibility(View.GONE);
        if ("corners".equals(m)) {
            photoBtn.setVisibility(View.GONE); meshBtn.setVisibility(View.GONE);
            hint.setText("⊕ tap each floor corner   ✔ finish");
            status.setText("[v12] Aim the dot at a floor corner and tap ⊕");
        } else if ("mesh".equals(m)) {
            cornerBtn.setVisibility(View.GONE); photoBtn.setVisibility(View.GONE);
            meshOn = true; meshBtn.setText("▦ ON");
            hint.setText("pan slowly over floor & walls   ✔ finish");
            status.setText("[v12] 3D capture ON — walk slowly around the whole room, then ✔");
        } else {
            cornerBtn.setVisibility(View.GONE); meshBtn.setVisibility(View.GONE);
            hint.setText("📷 snap photos all around   ✔ finish");
            status.setText("[v12] Take photos from several positions, then ✔ — AI estimates the room size");
        }
    }

    /**
     * Buttons on the accent background get dark text; every other background gets white text.
     */
    private Button mkBtn(String text, String bg) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextColor(bg.equals("#d97757") ? Color.parseColor("#101418") : Color.WHITE);
        b.setBackgroundColor(Color.parseColor(bg));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.setMargins(6, 0, 6, 0);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Synchronized because drawMarkers iterates corners on the GL thread. lastHit is copied once
     * so the null check and the add use the same array even if the GL thread replaces it in
     * between.
     */
    private synchronized void addCorner() {
        float[] hit = lastHit;
        if (hit == null) { status.setText("No floor at the crosshair yet — move closer."); return; }
        corners.add(hit);
        cornerBtn.setText("⊕ " + corners.size());
        status.setText(corners.size() < 3 ? ("Corner " + corners.size() + " ✓ — walk to the next corner.")
                : (corners.size() + " corners — more, 📷 photos, or ✔ finish."));
    }

    /**
     * Stops before flipping meshOn when depth is unsupported. Pausing keeps the points already in
     * cloud; only the sampling stops.
     */
    private void toggleMesh() {
        if (!depthSupported) {
            status.setText("Depth not supported on this device — photos + corners still work."); return;
        }
        meshOn = !meshOn;
        meshBtn.setText(meshOn ? "▦ ON" : "▦ off");
        status.setText(meshOn ? "3D capture ON — pan slowly over floor, walls & furniture."
                : ("3D capture paused (" + cloud.size() + " pts). It becomes a room mesh after upload."));
    }

    /** Cancelled: if photos or a cloud were captured, their bundle is still returned with the cancel result. */
    private void cancelScan() {
        // With nothing captured, the result is a bare RESULT_CANCELED. Otherwise the cancel result
        // still carries scan_id and the bundle path, so the caller can use the photos or cloud.
        if (photoJpegs.isEmpty() && cloud.isEmpty()) { setResult(RESULT_CANCELED); }
        else {
            Intent out = new Intent();
            out.putExtra("scan_id", scanId);
            out.putExtra("bundle_dir", writeBundle());
            setResult(RESULT_CANCELED, out);
        }
        finish();
    }

    /**
     * Routes by mode; only corner mode reaches the 3-corner check, because a closed polygon needs
     * at least three vertices. Corners are used in tap order with a fixed 2600 mm ceiling and
     * confidence 0.8.
     */
    private void finishRoom() {
        if ("mesh".equals(mode)) { finishMeshRoom(); return; }
        if ("photos".equals(mode)) { finishPhotoScan(); return; }
        if (corners.size() < 3) { status.setText("Room shape needs 3+ ⊕ corners."); return; }
        returnRoom(corners, 2600, "depth_motion", 0.8);
    }

    /** Fit an axis-aligned rectangle to the 5th–95th percentile bounds of the 3D cloud. */
    private synchronized void finishMeshRoom() {
        // Each axis is sorted on its own, so the bounds come from per-axis percentiles, not from
        // particular points. For n = 20000, lo = 1000 and hi = 19000, which drops the outer 5% on
        // each side as noise.
        int n = cloud.size();
        if (n < 15000) { status.setText("Keep panning — need more 3D coverage (" + n + " pts, want 15000+)."); return; }
        float[] xs = new float[n], ys = new float[n], zs = new float[n];
        for (int i = 0; i < n; i++) { float[] p = cloud.get(i); xs[i] = p[0]; ys[i] = p[1]; zs[i] = p[2]; }
        Arrays.sort(xs); Arrays.sort(ys); Arrays.sort(zs);
        int lo = (int)(n * 0.05), hi = (int)(n * 0.95);
        float xmin = xs[lo], xmax = xs[hi], zmin = zs[lo], zmax = zs[hi];
        // Both X and Z spans must reach 1 m, or the scan has not yet reached opposite walls.
        if (xmax - xmin < 1.0f || zmax - zmin < 1.0f) {
            status.setText("Room too small to detect — pan wider (cover opposite walls)."); return;
        }
        // The Y spread becomes the ceiling height, clamped to 2200–3200 mm; a 1.8 m spread gives
        // 2200 and 3.5 m gives 3200.
        float yMin = ys[lo], yMax = ys[hi];
        double heightMm = Math.min(3200, Math.max(2200, (yMax - yMin) * 1000.0));
        // The rectangle is aligned to the ARCore world X/Z axes, not to the walls, and its corners
        // are ordered so returnRoom's wrap-around closes it.
        List<float[]> poly = new ArrayList<>();
        poly.add(new float[]{xmin, 0, zmin}); poly.add(new float[]{xmax, 0, zmin});
        poly.add(new float[]{xmax, 0, zmax}); poly.add(new float[]{xmin, 0, zmax});
        returnRoom(poly, heightMm, "depth_cloud", 0.5);
    }

    /**
     * Returns no room JSON; photos_only tells the caller that the bundle is the only result.
     */
    private void finishPhotoScan() {
        if (photoJpegs.isEmpty()) { status.setText("Take at least one 📷 photo first."); return; }
        Intent out = new Intent();
        out.putExtra("scan_id", scanId);
        out.putExtra("bundle_dir", writeBundle());
        out.putExtra("photos_only", true);
        setResult(RESULT_OK, out);
        finish();
    }

    /**
     * Vertex i joins vertex (i+1) mod size, so the last wall closes the polygon. Y is ignored, and
     * metres become rounded millimetres: a=(0,0,0), b=(3,0,4) gives x2=3000, z2=4000 and length_mm
     * 5000.
     */
    private void returnRoom(List<float[]> poly, double heightMm, String source, double conf) {
        try {
            JSONArray walls = new JSONArray();
            for (int i = 0; i < poly.size(); i++) {
                float[] a = poly.get(i), b = poly.get((i + 1) % poly.size());
                double dx = (b[0] - a[0]) * 1000.0, dz = (b[2] - a[2]) * 1000.0;
                JSONObject w = new JSONObject();
                w.put("x1", Math.round(a[0] * 1000.0));  w.put("z1", Math.round(a[2] * 1000.0));
                w.put("x2", Math.round(b[0] * 1000.0));  w.put("z2", Math.round(b[2] * 1000.0));
                w.put("length_mm", Math.round(Math.hypot(dx, dz)));
                w.put("thickness_mm", 200); w.put("source", source);
                w.put("confidence", conf); w.put("openings", new JSONArray());
                walls.put(w);
            }
            JSONObject room = new JSONObject();
            room.put("ceiling_height_mm", Math.round(heightMm));
            room.put("walls", walls);
            room.put("scan_ref", scanId);
            Intent out = new Intent();
            out.putExtra("room", room.toString());
            out.putExtra("scan_id", scanId);
            out.putExtra("bundle_dir", writeBundle());
            setResult(RESULT_OK, out);
        } catch (Exception e) { setResult(RESULT_CANCELED); }
        finish();
    }

    /** Persist photos + poses.json + cloud.ply to a cache dir, return its path ("" on failure). */
    private synchronized String writeBundle() {
        // Synchronized so the GL thread cannot append photos or points while they are being
        // written. poses.json is always written, even when it is an empty array. cloud.ply is
        // written only for a non-empty cloud. Any I/O exception returns "" and leaves files
        // already written in place.
        try {
            File dir = new File(getCacheDir(), "scan_" + scanId);
            dir.mkdirs();
            for (int i = 0; i < photoJpegs.size(); i++) {
                try (FileOutputStream fos = new FileOutputStream(new File(dir, String.format(Locale.ROOT, "photo_%03d.jpg", i)))) {
                    fos.write(photoJpegs.get(i));
                }
            }
            try (FileOutputStream pf = new FileOutputStream(new File(dir, "poses.json"))) {
                pf.write(photoPoses.toString().getBytes());
            }
            if (!cloud.isEmpty()) writePly(new File(dir, "cloud.ply"));
            return dir.getAbsolutePath();
        } catch (Exception e) { return ""; }
    }

    /**
     * Binary little-endian PLY: a text header whose vertex count must equal the number of float
     * triples that follow, then 12 bytes per point, so 1000 points give 12000 bytes. It is called
     * only from writeBundle, which holds the lock.
     */
    private void writePly(File out) throws Exception {
        int n = cloud.size();
        String header = "ply\nformat binary_little_endian 1.0\nelement vertex " + n
                + "\nproperty float x\nproperty float y\nproperty float z\nend_header\n";
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(header.getBytes());
            ByteBuffer bb = ByteBuffer.allocate(n * 12).order(ByteOrder.LITTLE_ENDIAN);
            for (float[] p : cloud) { bb.putFloat(p[0]); bb.putFloat(p[1]); bb.putFloat(p[2]); }
            fos.write(bb.array());
        }
    }

    /**
     * Hides the status and navigation bars; a swipe shows them briefly. API 30+ uses the insets
     * controller and older versions use the system UI flags.
     */
    private void goImmersive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Reapplies immersive mode whenever the window regains focus, since the system can show the
     * bars again when focus leaves.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) goImmersive();
    }

    /**
     * Returning after INSTALL_REQUESTED leaves session null; the next onResume, after the install
     * screen, tries again. Horizontal plane finding matches the floor-only hit test. Depth is
     * enabled only when supported.
     */
    @Override
    protected void onResume() {
        super.onResume();
        goImmersive();
        try {
            if (session == null) {
                if (ArCoreApk.getInstance().requestInstall(this, !installRequested)
                        == ArCoreApk.InstallStatus.INSTALL_REQUESTED) { installRequested = true; return; }
                session = new Session(this);
                Config cfg = new Config(session);
                cfg.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL);
                cfg.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
                depthSupported = session.isDepthModeSupported(Config.DepthMode.AUTOMATIC);
                if (depthSupported) cfg.setDepthMode(Config.DepthMode.AUTOMATIC);
                session.configure(cfg);
            }
            session.resume();
            surface.onResume();
        } catch (Exception e) { status.setText("AR unavailable: " + e.getMessage()); }
    }

    /**
     * The surface is paused first so the GL thread stops calling session.update before the session
     * pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        surface.onPause();
        if (session != null) session.pause();   // pause only on leaving the activity
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera and tracking that the session holds.
        if (session != null) { session.close(); session = null; }
    }

    /**
     * The marker shader places each vertex with u_Mvp and sizes points from u_Size; the fragment
     * shader fills with the single colour u_Color.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig c) {
        background = new BackgroundRenderer();
        background.createOnGlThread();
        int vs = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vs,
                "uniform mat4 u_Mvp; attribute vec4 a_Pos;" +
                "uniform float u_Size;" +
                "void main(){ gl_Position = u_Mvp * a_Pos; gl_PointSize = u_Size; }");
        GLES20.glCompileShader(vs);
        int fs = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(fs,
                "precision mediump float; uniform vec4 u_Color;" +
                "void main(){ gl_FragColor = u_Color; }");
        GLES20.glCompileShader(fs);
        markProg = GLES20.glCreateProgram();
        GLES20.glAttachShader(markProg, vs); GLES20.glAttachShader(markProg, fs);
        GLES20.glLinkProgram(markProg);
        markPos = GLES20.glGetAttribLocation(markProg, "a_Pos");
        markMvp = GLES20.glGetUniformLocation(markProg, "u_Mvp");
        markColor = GLES20.glGetUniformLocation(markProg, "u_Color");
        markSize = GLES20.glGetUniformLocation(markProg, "u_Size");
    }

    /**
     * Synchronized with addCorner so corners cannot change while it is copied into the vertex
     * buffer. Corners are already in world coordinates, so projection × view is enough, with near
     * and far planes at 0.05 m and 50 m.
     */
    private synchronized void drawMarkers(Frame frame) {
        if (markProg < 0 || corners.isEmpty()) return;
        float[] view = new float[16], proj = new float[16], mvp = new float[16];
        frame.getCamera().getViewMatrix(view, 0);
        frame.getCamera().getProjectionMatrix(proj, 0, 0.05f, 50.0f);
        Matrix.multiplyMM(mvp, 0, proj, 0, view, 0);

        int n = corners.size();
        // A direct buffer in native byte order, 12 bytes per corner, as a client-side vertex
        // pointer needs. Each corner is raised 1 cm above its floor hit.
        FloatBuffer fb = ByteBuffer.allocateDirect(n * 12).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (float[] c : corners) { fb.put(c[0]); fb.put(c[1] + 0.01f); fb.put(c[2]); }
        fb.position(0);

        GLES20.glUseProgram(markProg);
        GLES20.glUniformMatrix4fv(markMvp, 1, false, mvp, 0);
        GLES20.glVertexAttribPointer(markPos, 3, GLES20.GL_FLOAT, false, 0, fb);
        GLES20.glEnableVertexAttribArray(markPos);
        // Two corners draw an open segment; three or more draw a closed loop that matches the
        // walls returnRoom builds. Points are drawn last, 36 pixels wide.
        if (n >= 2) {
            GLES20.glLineWidth(8f);
            GLES20.glUniform4f(markColor, 0.85f, 0.47f, 0.34f, 1f);
            GLES20.glUniform1f(markSize, 1f);
            GLES20.glDrawArrays(n >= 3 ? GLES20.GL_LINE_LOOP : GLES20.GL_LINE_STRIP, 0, n);
        }
        GLES20.glUniform4f(markColor, 0.5f, 0.69f, 0.41f, 1f);
        GLES20.glUniform1f(markSize, 36f);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, n);
        GLES20.glDisableVertexAttribArray(markPos);
    }

    /**
     * Passes the rotation and size to the session so its projection and centre hit tests match the
     * view. This is skipped if the session does not exist yet.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        GLES20.glViewport(0, 0, w, h);
        viewW = w; viewH = h;
        if (session != null)
            session.setDisplayGeometry(getWindowManager().getDefaultDisplay().getRotation(), w, h);
    }

    /**
     * The camera texture must be set before session.update so the new camera image reaches the
     * background renderer.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (session == null) return;
        try {
            session.setCameraTextureName(background.getTextureId());
            Frame frame = session.update();
            background.draw(frame);
            drawMarkers(frame);

            frameN++;
            boolean isTracking = frame.getCamera().getTrackingState() == TrackingState.TRACKING;
            float[] hit = null;
            if (isTracking) {
                // The hit test is at the view centre, under the reticle. The first hit on an
                // upward-facing horizontal plane is kept, and ARCore returns hits sorted nearest
                // first.
                List<HitResult> hits = frame.hitTest(viewW / 2f, viewH / 2f);
                for (HitResult h : hits) {
                    Trackable t = h.getTrackable();
                    if (t instanceof Plane && ((Plane) t).getType() == Plane.Type.HORIZONTAL_UPWARD_FACING) {
                        Pose p = h.getHitPose();
                        hit = new float[]{p.tx(), p.ty(), p.tz()};
                        break;
                    }
                }
            }
            // Set every frame, null while not tracking, so addCorner can never use a stale hit.
            lastHit = hit;

            // photo + pose capture (must run here, while frame image is valid)
            if (wantPhoto && isTracking) { wantPhoto = false; capturePhoto(frame); }

            // depth point-cloud scan (sample every 8th frame)
            if (meshOn && isTracking && (frameN % 8 == 0) && cloud.size() < 350000) sampleDepth(frame);

            // On a tracking change, the reticle colour is chosen by whether a floor hit exists at
            // that moment.
            if (isTracking != tracking) {
                tracking = isTracking;
                runOnUiThread(() -> reticle.setTextColor(Color.parseColor(lastHit != null ? "#7fb069" : "#d97757")));
            }
        } catch (Throwable ignored) { }
    }

    // ---- C) snap a photo + its 6DoF pose and camera intrinsics ----
    private synchronized void capturePhoto(Frame frame) {
        // Synchronized so each JPEG and its pose entry are appended together and writeBundle sees
        // matching lists. The camera image is closed by try-with-resources, and a failure such as
        // no image yet for the frame is shown on the status line.
        try {
            try (Image img = frame.acquireCameraImage()) {
                int w = img.getWidth(), h = img.getHeight();
                byte[] nv21 = yuvToNv21(img, w, h);
                YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, w, h, null);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // JPEG quality 82 over the full frame.
                yuv.compressToJpeg(new Rect(0, 0, w, h), 82, bos);
                photoJpegs.add(bos.toByteArray());

                Pose p = frame.getCamera().getPose();
                CameraIntrinsics ki = frame.getCamera().getImageIntrinsics();
                JSONObject meta = new JSONObject();
                meta.put("i", photoJpegs.size() - 1);
                // t is the camera position in metres and q its rotation quaternion in x, y, z, w
                // order. k holds fx, fy, cx, cy, width and height in camera-image pixels.
                JSONArray t = new JSONArray(); t.put(p.tx()); t.put(p.ty()); t.put(p.tz());
                JSONArray q = new JSONArray(); q.put(p.qx()); q.put(p.qy()); q.put(p.qz()); q.put(p.qw());
                meta.put("t", t); meta.put("q", q);
                JSONArray k = new JSONArray();
                k.put(ki.getFocalLength()[0]); k.put(ki.getFocalLength()[1]);
                k.put(ki.getPrincipalPoint()[0]); k.put(ki.getPrincipalPoint()[1]);
                k.put(ki.getImageDimensions()[0]); k.put(ki.getImageDimensions()[1]);
                meta.put("k", k);
                photoPoses.put(meta);

                runOnUiThread(() -> {
                    photoBtn.setText("📷 " + photoJpegs.size());
                    status.setText("Photo " + photoJpegs.size() + " ✓ (pose recorded)");
                });
            }
        } catch (Throwable ignored) {
            runOnUiThread(() -> status.setText("Photo failed — hold steady and retry."));
        }
    }

    /**
     * Builds an NV21 buffer: the full Y plane, then interleaved V,U bytes with one pair per 2×2
     * pixel block. For 640×480, 307200 Y bytes plus 153600 chroma bytes gives 460800. The Y plane
     * is read row by row so row-stride padding is skipped.
     */
    private static byte[] yuvToNv21(Image image, int w, int h) {
        byte[] out = new byte[w * h * 3 / 2];
        Image.Plane py = image.getPlanes()[0], pu = image.getPlanes()[1], pv = image.getPlanes()[2];
        ByteBuffer by = py.getBuffer(); int yRow = py.getRowStride(); int i = 0;
        for (int y = 0; y < h; y++) { int base = y * yRow; for (int x = 0; x < w; x++) out[i++] = by.get(base + x); }
        ByteBuffer bu = pu.getBuffer(), bv = pv.getBuffer();
        int uRow = pu.getRowStride(), uPix = pu.getPixelStride();
        for (int y = 0; y < h / 2; y++) for (int x = 0; x < w / 2; x++) {
            int u = y * uRow + x * uPix;
            out[i++] = bv.get(u); out[i++] = bu.get(u);
        }
        return out;
    }

    // ---- B) 3D DEPTH scan → world-space point cloud ---------------------------
    private synchronized void sampleDepth(Frame frame) {
        // The depth image holds one 16-bit millimetre value per pixel. Row stride is in bytes, so
        // it is halved to index shorts.
        try (Image depth = frame.acquireDepthImage16Bits()) {
            int dw = depth.getWidth(), dh = depth.getHeight();
            ShortBuffer db = depth.getPlanes()[0].getBuffer().order(ByteOrder.nativeOrder()).asShortBuffer();
            int drow = depth.getPlanes()[0].getRowStride() / 2;

            CameraIntrinsics ki = frame.getCamera().getImageIntrinsics();
            // The intrinsics describe the camera image, so they are scaled to depth resolution:
            // for a 640×480 image with fx 500 and a 160×120 depth map, sx = 0.25 and fx becomes
            // 125.
            float sx = (float) dw / ki.getImageDimensions()[0];
            float sy = (float) dh / ki.getImageDimensions()[1];
            float fx = ki.getFocalLength()[0] * sx, fy = ki.getFocalLength()[1] * sy;
            float cx = ki.getPrincipalPoint()[0] * sx, cy = ki.getPrincipalPoint()[1] * sy;
            Pose pose = frame.getCamera().getPose();

            // Every 6th pixel in both directions is read; a 160×120 map yields at most 27 × 20 =
            // 540 points per call.
            final int STEP = 6;   // subsample for speed
            for (int y = 0; y < dh; y += STEP) {
                for (int x = 0; x < dw; x += STEP) {
                    // Masked to read the short as unsigned, so readings above 32767 mm are not
                    // negative.
                    int d = db.get(y * drow + x) & 0xFFFF;
                    if (d < 250 || d > 7000) continue;     // millimetres: keep 0.25 – 7.0 m
                    // Pinhole back-projection: a pixel 125 columns right of cx at 2000 mm with fx
                    // 125 gives xc = 2 m. The camera pose then maps the camera-space point to
                    // world space.
                    float zc = d / 1000f;
                    float xc = (x - cx) / fx * zc;
                    float yc = -((y - cy) / fy * zc);      // image rows grow downward, camera Y is up
                    float[] w = pose.transformPoint(new float[]{xc, yc, -zc});  // cam looks -Z
                    cloud.add(w);
                    // Stops as soon as the cap is reached, before the label update below.
                    if (cloud.size() >= 350000) return;
                }
            }
            // Sampling runs only on multiples of 8, so the label updates on frames that are
            // multiples of 48.
            final int n = cloud.size();
            if (frameN % 48 == 0) runOnUiThread(() -> meshBtn.setText("▦ " + (n / 1000) + "k"));
        } catch (Throwable ignored) { /* e.g. depth not yet available for this frame */ }
    }
}
