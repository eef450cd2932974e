/*
 * updateFrame only stores the frame's references and parameters; onDrawFrame draws them on the
 * render thread. onSurfaceCreated builds the program, the attribute and uniform locations and
 * three textures, and draw() does no work until these exist. The view size comes in through
 * volatile fields, so onSurfaceChanged need not run on the render thread, and the viewport is
 * applied on the next draw. Each draw uploads all three planes, sets the crop uniforms and builds
 * a fresh transform matrix. release() frees the GL objects and needs the context current;
 * destroy() only drops references.
 */
package com.tencent.qqlive.mediaplayer.opengl;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.tencent.qqlive.mediaplayer.util.MediaLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws planar YUV 4:2:0 frames (separate Y, U and V planes) with OpenGL ES 2.0: each plane is a
 * luminance texture and the fragment shader turns them into RGB (BT.601). The picture keeps its
 * aspect ratio inside the viewport and takes the frame's mirror, pixel offset, zoom and rotation.
 * GL calls happen only on the render thread with the context current; onSurfaceChanged only
 * records the size. After each frame the frame gate is signalled, so the producer may hand on
 * the next one.
 */
public class GLRenderer implements GLSurfaceView.Renderer {
    /**
     * Only applies uMatrix to the quad and passes the texture coordinates through, so all fitting,
     * zoom, mirror, rotation and offset live in the matrix.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = uMatrix * aPosition;\n" +
            "  vTexCoord = aTexCoord;\n" +
            "}\n";

    // The planes are uploaded stride-wide; uLumaCrop/uChromaCrop keep the padding out of sight.
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D uTexY;\n" +
            "uniform sampler2D uTexU;\n" +
            "uniform sampler2D uTexV;\n" +
            "uniform float uLumaCrop;\n" +
            "uniform float uChromaCrop;\n" +
            "void main() {\n" +
            "  float y = texture2D(uTexY, vec2(vTexCoord.x * uLumaCrop, vTexCoord.y)).r;\n" +
            "  vec2 c = vec2(vTexCoord.x * uChromaCrop, vTexCoord.y);\n" +
            "  float u = texture2D(uTexU, c).r - 0.5;\n" +
            "  float v = texture2D(uTexV, c).r - 0.5;\n" +
            "  y = 1.1644 * (y - 0.0625);\n" +
            "  gl_FragColor = vec4(y + 1.596 * v, y - 0.3918 * u - 0.813 * v, y + 2.0172 * u, 1.0);\n" +
            "}\n";

    // Triangle strip: bottom-left, bottom-right, top-left, top-right; texture row 0 at the top.
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Paired by index with QUAD: v = 1 at the bottom vertices maps to the last uploaded row,
     * because glTexImage2D puts the first byte of the plane at t = 0.
     */
    private static final float[] TEX = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    /** When true the viewport is cleared to black before each frame, so letterbox bars stay black. */
    private final boolean clearEachFrame;
    /**
     * Stays null until setFrameGate is called; onDrawFrame then signals nothing.
     */
    private FrameGate frameGate = null;

    /**
     * 0 means there is no program: draw() returns early and release() does nothing.
     */
    private int program = 0;
    /**
     * The Y, U and V texture names, in the order upload() indexes them; the samplers read them
     * from units 0, 1 and 2.
     */
    private final int[] textures = new int[3];
    private int aPosition, aTexCoord, uMatrix, uLumaCrop, uChromaCrop;
    /**
     * Direct buffers in native byte order, as glVertexAttribPointer needs; they are built once and
     * reused for every frame.
     */
    private final FloatBuffer quadBuffer = floatBuffer(QUAD);
    private final FloatBuffer texBuffer = floatBuffer(TEX);
    private final float[] matrix = new float[16];

    /**
     * Volatile because onSurfaceChanged may write these on a thread other than the one where
     * draw() reads them.
     */
    private volatile int viewWidth = 0;
    private volatile int viewHeight = 0;
    private volatile boolean viewportChanged = true;

    /**
     * Not copied: draw() reads whatever the arrays hold at draw time, and the gate signal after
     * each draw is what lets the producer pass on the next frame.
     */
    private byte[] yPlane, uPlane, vPlane;
    private int width, height, strideY, strideU;
    private float aspectRatio;
    private boolean mirrored;
    private int offsetX, offsetY;
    /**
     * 1 means no zoom; a negative factor flips the axis the same way mirroring does.
     */
    private float scaleX = 1.0f, scaleY = 1.0f;
    /**
     * In degrees, clockwise on screen. Any integer works, including negatives and values past 360,
     * because computeMatrix reduces it modulo 180 for the fit.
     */
    private int rotation;

    /** Makes no GL call: it runs before any context is current. */
    public GLRenderer(boolean clearEachFrame) {
        this.clearEachFrame = clearEachFrame;
    }

    public void setFrameGate(FrameGate gate) {
        frameGate = gate;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A recreated EGL context calls this again, so every GL object is rebuilt here rather than
        // in the constructor.
        program = buildProgram();
        // Leaving program at 0 turns every later draw into a no-op instead of one that uses
        // invalid locations.
        if (program == 0) {
            return;
        }
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        uMatrix = GLES20.glGetUniformLocation(program, "uMatrix");
        uLumaCrop = GLES20.glGetUniformLocation(program, "uLumaCrop");
        uChromaCrop = GLES20.glGetUniformLocation(program, "uChromaCrop");
        // These are only texture names; each frame's upload() allocates the storage with
        // glTexImage2D.
        GLES20.glGenTextures(3, textures, 0);
        for (int i = 0; i < 3; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Clamping keeps linear filtering at an edge from blending in the opposite column, and
            // OpenGL ES 2.0 requires it for non-power-of-two textures.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // Rows are packed bytes of stride width, which need not be a multiple of 4; the default
        // alignment of 4 would misread, e.g., a 321-byte stride.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // A new context starts with its own default viewport, so the size has to be applied again
        // on the next draw.
        viewportChanged = true;
    }

    /** May come from any thread with gl null: the viewport is set on the next onDrawFrame. */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        viewportChanged = true;
    }

    /** Keeps references to the planes; they are read in onDrawFrame. */
    public void updateFrame(byte[] yPlane, byte[] uPlane, byte[] vPlane, int width, int height, int strideY,
                            int strideU, float aspectRatio, boolean mirrored, int offsetX, int offsetY,
                            float scaleX, float scaleY, int rotation) {
        this.yPlane = yPlane;
        this.uPlane = uPlane;
        this.vPlane = vPlane;
        this.width = width;
        this.height = height;
        this.strideY = strideY;
        this.strideU = strideU;
        this.aspectRatio = aspectRatio;
        this.mirrored = mirrored;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.rotation = rotation;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The gate is signalled in finally, so a skipped or failed draw still wakes a producer
        // that waits on it.
        try {
            draw();
        } finally {
            if (frameGate != null) {
                frameGate.signal();
            }
        }
    }

    private void draw() {
        // Nothing can be drawn without a program or a size; onDrawFrame still signals the gate.
        if (program == 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        // The viewport is set here, once per size change, because onSurfaceChanged may run without
        // the context current.
        if (viewportChanged) {
            viewportChanged = false;
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
        }
        // Without this clear, the area outside the fitted quad keeps whatever the buffer held
        // before.
        if (clearEachFrame) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        // The chroma planes are half size, rounded up: a 1281x721 frame has 641x361 chroma
        // samples.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        // Rejects any array too short for stride x rows, so glTexImage2D never reads past its end;
        // e.g. 640x360 with strideY 704 needs at least 253440 Y bytes.
        if (yPlane == null || uPlane == null || vPlane == null || width <= 0 || height <= 0
                || strideY < width || strideU < chromaWidth
                || yPlane.length < strideY * height
                || uPlane.length < strideU * chromaHeight || vPlane.length < strideU * chromaHeight) {
            MediaLog.print("GLRenderer.java", 0, 20, "MediaPlayerMgr", "onDrawFrame, bad frame: " + width + "x" + height
                    + ", strideY: " + strideY + ", strideU: " + strideU);
            return;
        }
        // Each plane is uploaded with its stride as the texture width, so the padding bytes at the
        // end of each row become texels too.
        GLES20.glUseProgram(program);
        upload(0, GLES20.GL_TEXTURE0, yPlane, strideY, height);
        upload(1, GLES20.GL_TEXTURE1, uPlane, strideU, chromaHeight);
        upload(2, GLES20.GL_TEXTURE2, vPlane, strideU, chromaHeight);
        // The samplers are bound to units 0, 1 and 2, matching the GL_TEXTURE0 to GL_TEXTURE2
        // units used in upload().
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexY"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexU"), 1);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexV"), 2);
        // The crop scales x so that sampling stops at the visible width: width 640 in stride 704
        // gives 0.909, so x = 1 samples texel 640 of 704.
        GLES20.glUniform1f(uLumaCrop, (float) width / strideY);
        GLES20.glUniform1f(uChromaCrop, (float) chromaWidth / strideU);

        computeMatrix();
        GLES20.glUniformMatrix4fv(uMatrix, 1, false, matrix, 0);
        // Client-side arrays point into the direct buffers; they are enabled only for this draw
        // call and disabled right after it.
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, quadBuffer);
        GLES20.glEnableVertexAttribArray(aPosition);
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 0, texBuffer);
        GLES20.glEnableVertexAttribArray(aTexCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTexCoord);
    }

    /**
     * glTexImage2D reallocates the texture on every frame, which also covers a change of frame
     * size or stride without extra bookkeeping.
     */
    private void upload(int index, int unit, byte[] plane, int stride, int rows) {
        GLES20.glActiveTexture(unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[index]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, stride, rows, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(plane, 0, stride * rows));
    }

    /**
     * Pixel space to clip space: the quad is sized to fit the (rotated) picture in the viewport,
     * flipped for mirror, zoomed, rotated clockwise by rotation degrees and moved by the offset
     * (x right, y down).
     */
    private void computeMatrix() {
        // A non-positive aspectRatio falls back to the pixel ratio width / height.
        float aspect = aspectRatio > 0 ? aspectRatio : (float) width / height;
        // True for 90 and 270 and their equivalents; the ((r % 180) + 180) % 180 form keeps
        // negative angles in 0..179, e.g. -90 gives (-90 + 180) % 180 = 90.
        boolean turned = ((rotation % 180) + 180) % 180 == 90;
        float boxAspect = turned ? 1f / aspect : aspect;
        float boxW, boxH;
        // Fits the box inside the viewport: a box wider than the view fills its width, otherwise
        // its height. E.g. 16:9 in a 1080x1920 view: 1.778 > 0.5625, so boxW = 1080 and boxH =
        // 607.5.
        if (boxAspect > (float) viewWidth / viewHeight) {
            boxW = viewWidth;
            boxH = viewWidth / boxAspect;
        } else {
            boxH = viewHeight;
            boxW = viewHeight * boxAspect;
        }
        // The box is measured on screen; for a turned picture the quad's own width lies along the
        // screen height, so the halves swap before the rotation.
        float halfW = (turned ? boxH : boxW) / 2f;
        float halfH = (turned ? boxW : boxH) / 2f;
        // The operations apply to the quad's ±1 corners from last to first: scale to half the box
        // in pixels (with zoom and mirror), rotate, move by the offset, then scale pixels to clip
        // units with 2/viewWidth and 2/viewHeight. The minus on the angle turns OpenGL's
        // counter-clockwise rotation into a clockwise one, and the minus on offsetY makes y point
        // down.
        Matrix.setIdentityM(matrix, 0);
        Matrix.scaleM(matrix, 0, 2f / viewWidth, 2f / viewHeight, 1f);
        Matrix.translateM(matrix, 0, offsetX, -offsetY, 0f);
        Matrix.rotateM(matrix, 0, -rotation, 0f, 0f, 1f);
        Matrix.scaleM(matrix, 0, halfW * scaleX * (mirrored ? -1f : 1f), halfH * scaleY, 1f);
    }

    /** Frees the GL objects; does nothing when onSurfaceCreated never ran (no context). */
    public void release() {
        // Needs the context current on the render thread; setting program to 0 keeps a second call
        // from deleting again.
        if (program != 0) {
            GLES20.glDeleteTextures(3, textures, 0);
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    /**
     * Makes no GL call; the GL objects are freed only by release().
     */
    public void destroy() {
        yPlane = null;
        uPlane = null;
        vPlane = null;
        frameGate = null;
    }

    private static int buildProgram() {
        int vertex = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        // A shader that failed to compile has already been logged and deleted in compile().
        if (vertex == 0 || fragment == 0) {
            return 0;
        }
        int prog = GLES20.glCreateProgram();
        GLES20.glAttachShader(prog, vertex);
        GLES20.glAttachShader(prog, fragment);
        GLES20.glLinkProgram(prog);
        // Attached shaders can be deleted right away, because GL keeps them until the program
        // itself goes.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            MediaLog.print("GLRenderer.java", 0, 10, "MediaPlayerMgr", "link program failed: "
                    + GLES20.glGetProgramInfoLog(prog));
            GLES20.glDeleteProgram(prog);
            return 0;
        }
        return prog;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            MediaLog.print("GLRenderer.java", 0, 10, "MediaPlayerMgr", "compile shader failed: "
                    + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Four bytes per float; the position is reset to 0 so GL reads from the first value.
     */
    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
