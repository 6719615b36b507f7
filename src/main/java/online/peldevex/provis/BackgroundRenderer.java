/*
 * Draws the camera feed behind the scene with OpenGL ES 2.0. createOnGlThread makes an external
 * OES texture and a shader program, and draw paints a full-screen triangle strip that samples the
 * texture. Both must run on the GL thread, with createOnGlThread first, because draw uses the
 * texture id, program and attribute locations it stores. Texture coordinates come from the ARCore
 * Frame only when its display geometry has changed, and a buffer keeps them between draws.
 */
package online.peldevex.provis;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Draws the live camera image as a full-screen quad behind the markers. */
public class BackgroundRenderer {

    // Full-screen quad as a triangle strip, in normalized device coordinates.
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    private final float[] texCoords = new float[8];
    private final FloatBuffer quad = floats(), tex = floats();
    /**
     * textureId stays -1 until createOnGlThread runs, so getTextureId returns -1 before that.
     */
    private int textureId = -1, prog, posAttr, texAttr, texUniform;

    public void createOnGlThread() {
        int[] t = new int[1];
        GLES20.glGenTextures(1, t, 0);
        textureId = t[0];
        // ARCore writes the camera image into an external texture.
        int target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        GLES20.glBindTexture(target, textureId);
        // External OES textures accept only CLAMP_TO_EDGE wrapping and NEAREST or LINEAR
        // filtering, with no mipmaps, so these four settings keep within that.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        prog = GLES20.glCreateProgram();
        GLES20.glAttachShader(prog, shader(GLES20.GL_VERTEX_SHADER,
                "attribute vec4 a_Pos; attribute vec2 a_Tex; varying vec2 v_Tex;" +
                "void main(){ gl_Position = a_Pos; v_Tex = a_Tex; }"));
        GLES20.glAttachShader(prog, shader(GLES20.GL_FRAGMENT_SHADER,
                "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float; varying vec2 v_Tex; uniform samplerExternalOES u_Tex;" +
                "void main(){ gl_FragColor = texture2D(u_Tex, v_Tex); }"));
        GLES20.glLinkProgram(prog);
        posAttr = GLES20.glGetAttribLocation(prog, "a_Pos");
        texAttr = GLES20.glGetAttribLocation(prog, "a_Tex");
        texUniform = GLES20.glGetUniformLocation(prog, "u_Tex");
        // put leaves the position at the end, and rewinding to 0 lets glVertexAttribPointer read
        // from the first float.
        quad.put(QUAD).position(0);
    }

    public int getTextureId() { return textureId; }

    public void draw(Frame frame) {
        // The part of the camera image that fills the view changes with the display geometry.
        if (frame.hasDisplayGeometryChanged()) {
            // Maps the quad's four NDC corners to where they fall in the camera texture, so the
            // image is cropped to the view's aspect. tex keeps the last result until the next
            // change, and it holds zeros before the first one.
            frame.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, QUAD,
                    Coordinates2d.TEXTURE_NORMALIZED, texCoords);
            tex.put(texCoords).position(0);
        }
        // Drawn without depth test or depth writes, so the markers drawn next sit on top.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUseProgram(prog);
        // Sampler 0 matches the GL_TEXTURE0 unit made active above.
        GLES20.glUniform1i(texUniform, 0);
        GLES20.glVertexAttribPointer(posAttr, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glVertexAttribPointer(texAttr, 2, GLES20.GL_FLOAT, false, 0, tex);
        GLES20.glEnableVertexAttribArray(posAttr);
        GLES20.glEnableVertexAttribArray(texAttr);
        // The strip's vertices (-1,-1), (1,-1), (-1,1), (1,1) form two triangles that cover the
        // whole view.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(posAttr);
        GLES20.glDisableVertexAttribArray(texAttr);
        // Restores the depth state turned off above, for whatever is drawn afterwards.
        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    private static int shader(int type, String src) {
        int s = GLES20.glCreateShader(type);
        GLES20.glShaderSource(s, src);
        GLES20.glCompileShader(s);
        return s;
    }

    // A direct, native-order buffer for 4 vertices of 2 floats each, as GL reads it in place.
    private static FloatBuffer floats() {
        // 8 floats × 4 bytes = 32 bytes.
        return ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
