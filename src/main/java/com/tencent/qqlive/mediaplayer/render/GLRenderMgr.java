/*
 * Drives a dedicated render thread that draws YUV frames onto a Surface with OpenGL ES 2 through
 * EGL. The constructor turns the target into a Surface and, if it is valid, starts the thread.
 * submitFrame hands each frame over through two FrameGate objects: it waits on dataGate, stores
 * the planes in this manager's FrameData and signals renderGate, which the thread waits on before
 * each pass. The EGL display, context and surface are built lazily by initGL on the render thread
 * at the first drawable frame and torn down by destroyGL. stop() moves state to 3 and signals both
 * gates so the loop exits and the thread cleans up after itself.
 */
package com.tencent.qqlive.mediaplayer.render;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.tencent.qqlive.mediaplayer.opengl.ConfigPreference;
import com.tencent.qqlive.mediaplayer.opengl.EglConfigChooser;
import com.tencent.qqlive.mediaplayer.opengl.FrameGate;
import com.tencent.qqlive.mediaplayer.opengl.GLRenderer;
import com.tencent.qqlive.mediaplayer.util.MediaLog;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderMgr{
    private EGL10 egl;
    private GL gl;
    private GLRenderer renderer;
    private String logTag = "GLRenderMgr.java";
    private EGLDisplay eglDisplay = EGL10.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL10.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;
    private Object target = null;
    private Surface surface = null;
    /**
     * True only between a successful initGL and the next destroyGL; the render loop calls initGL
     * whenever it is false, so a failed setup is tried again on a later frame.
     */
    private boolean glReady = false;
    /**
     * Lifecycle code: 1 after construction, 2 while the render thread should run, 3 after stop();
     * submitFrame and the render loop act only at 2.
     */
    private int state = 0;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Transform copied into every submitted frame; in this class only the constructor assigns
     * these, so frames carry offset 0, scale 1 and rotation 0.
     */
    private int offsetX;
    private int offsetY;
    private float scaleX;
    private float scaleY;
    private int rotation = 0;
    /**
     * Producer side of the hand-off: submitFrame waits on it, and the render thread signals it
     * when it skips a pass or exits; it is also handed to the renderer through setFrameGate.
     */
    private FrameGate dataGate = null;
    /**
     * Counts constructions across the process to give each manager's logTag a suffix, so the
     * second manager built logs as GLRenderMgr.java_2.
     */
    private static int instanceCount = 0;
    Thread renderThread = null;
    private FrameData frameData;
    /**
     * Render side of the hand-off: submitFrame, wakeRender and stop signal it, and each loop pass
     * waits on it.
     */
    private FrameGate renderGate;

    /**
     * Each GLRenderMgr holds its own FrameData, so one manager neither draws another's frames nor
     * clears them from its destroyGL. getInstance() returns one process-wide holder.
     */
    public static class FrameData {
        public byte [] yPlane = null;
        public byte[] uPlane = null;
        public byte[] vPlane = null;
        public int strideY = 0;
        public int strideU = 0;
        public int width = 0;
        public int height = 0;
        public float aspectRatio = 0;
        public boolean mirrored = false;

        public int offsetX = 0;
        public int offsetY = 0;
        public float scaleX = 1.0f;
        public float scaleY = 1.0f;
        public int rotation = 0;

        /**
         * Starts true so a fresh slot reports no frame; setFrame clears it and, within these
         * classes, only reset sets it again, so once filled the slot keeps reporting a frame and
         * each wake redraws it.
         */
        public boolean consumed = true;

        private static FrameData instance = null;
        public static FrameData getInstance() {
            if (instance == null)
                instance = new FrameData();
            return instance;
        }

        /**
         * Keeps references to the caller's arrays, not copies, so later writes the caller makes to
         * them show up in the next draw.
         */
        public void setFrame(byte[] yPlane, byte[] uPlane, byte[] vPlane, int width, int height, int strideY,
                             int strideU, float aspectRatio, boolean mirrored, int offsetX, int offsetY,
                             float scaleX, float scaleY, int rotation) {
            // A frame with any null plane is dropped whole, leaving the previous frame and its
            // consumed flag untouched.
            if (yPlane == null || uPlane == null || vPlane == null)
                return;
            this.yPlane = yPlane;
            this.uPlane = uPlane;
            this.vPlane = vPlane;
            this.strideY = strideY;
            this.strideU = strideU;
            this.width = width;
            this.height = height;
            this.aspectRatio = aspectRatio;
            this.mirrored = mirrored;

            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.rotation = rotation;
            consumed = false;
        }

        /**
         * The render loop draws only when this is true; otherwise it skips the pass and reopens
         * dataGate.
         */
        public boolean hasFrame() {
            if (yPlane == null || uPlane == null || vPlane == null)
                return false;
            return !consumed;
        }

        /**
         * 重置状态
         */
        public void reset() {
            // Returns every field to the values of a new FrameData, so hasFrame is false until the
            // next setFrame.
            yPlane = null;
            uPlane = null;
            vPlane = null;
            strideY = 0;
            strideU = 0;
            width = 0;
            height = 0;
            aspectRatio = 0;
            mirrored = false;

            offsetX = 0;
            offsetY = 0;
            scaleX = 1.0f;
            scaleY = 1.0f;
            rotation = 0;
            consumed = true;
        }
    }

    /**
     * Builds the EGL state on the calling thread, which must be the render thread because
     * eglMakeCurrent binds the context to it. Any failure throws before glReady is set; the render
     * loop then runs destroyGL and retries on a later frame.
     */
    private void initGL() throws Exception {
        MediaLog.print(logTag,0,40,"MediaPlayerMgr", "--------initGL start-------");
        egl = (EGL10) EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new Exception("eglGetdisplay failed : " + GLUtils.getEGLErrorString(egl.eglGetError()));
        }
        int[] version = new int[2];
        // version receives the EGL major and minor numbers; it is not read afterwards.
        if (!egl.eglInitialize(eglDisplay, version)) {
            throw new Exception("eglInitialize failed : " + GLUtils.getEGLErrorString(egl.eglGetError()));
        }



        // Specify a configuration for our opengl session
        // and grab the first configuration that matches is
        int[] configAttribs =
        {
                EGL10.EGL_BUFFER_SIZE, -1,
                EGL10.EGL_ALPHA_SIZE, 0,
                EGL10.EGL_BLUE_SIZE, 5,
                EGL10.EGL_GREEN_SIZE, 6,
                EGL10.EGL_RED_SIZE, 5,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                EGL10.EGL_NONE
        };
        // Config choice falls back in order: the chooser's FASTEST preference, then BEST, then
        // eglChooseConfig with the fixed list above asking for RGB 5-6-5, no alpha, ES 2 rendering
        // and window surfaces. Only that last path fills config through EGL; the others copy the
        // chooser's pick into slot 0.
        EGLConfig[] config = new EGLConfig[1];
        EglConfigChooser configChooser = new EglConfigChooser(new ConfigPreference("FASTEST"));
        if (!configChooser.chooseConfig(egl, eglDisplay)) {
            MediaLog.print(logTag,0,10,"MediaPlayerMgr","setEGLConfigChooser, unable to find fastest EGL config, need not set chooser");
            configChooser = new EglConfigChooser(new ConfigPreference("BEST"));
            if (!configChooser.chooseConfig(egl, eglDisplay)) {
                MediaLog.print(logTag,0,10,"MediaPlayerMgr","setEGLConfigChooser, unable to find best EGL config, need not set chooser");
                int[] numConfigs = new int[1];
                if (!egl.eglChooseConfig(eglDisplay, configAttribs, config, 1, numConfigs)) {
                    throw new Exception("eglChooseConfig failed : " + GLUtils.getEGLErrorString(egl.eglGetError()));
                }
            } else {
                config[0] = configChooser.getConfig();
            }
        } else {
            config[0] = configChooser.getConfig();
        }


        // Requests an OpenGL ES 2 context.
        int[] attrib_list =
        {
                EGL14.EGL_CONTEXT_CLIENT_VERSION,
                2,
                EGL10.EGL_NONE
        };

        // Requests client version 2 to match the ES2 bit asked of the config; no context is
        // shared.
        eglContext = egl.eglCreateContext(eglDisplay, config[0], EGL10.EGL_NO_CONTEXT,attrib_list);
        try{
            // The Surface built in the constructor is tried first; if the call throws, the raw
            // target object is passed instead.
            eglSurface = egl.eglCreateWindowSurface(eglDisplay, config[0], surface, null);
        } catch (Throwable throwable){
            MediaLog.warn("MediaPlayerMgr", throwable);
            eglSurface = egl.eglCreateWindowSurface(eglDisplay, config[0], target, null);
        }
        // eglGetError is read once here because reading it clears the error, so both messages
        // report that one value.
        if (eglSurface == EGL10.EGL_NO_SURFACE || eglContext == EGL10.EGL_NO_CONTEXT) {
            int error = egl.eglGetError();
            if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
                throw new Exception("eglCreateWindowSurface returned  EGL_BAD_NATIVE_WINDOW. ");
            }
            throw new Exception("eglCreateWindowSurface failed : " + GLUtils.getEGLErrorString(error));
        }
        // Binding the context to this thread is what lets the renderer calls below and every later
        // draw on this thread reach it.
        if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new Exception("eglMakeCurrent failed : " + GLUtils.getEGLErrorString(egl.eglGetError()));
        }
        if (!eglContext.equals(egl.eglGetCurrentContext())) {
            throw new Exception("mEglContext not equal currentcontext : " + GLUtils.getEGLErrorString(egl.eglGetError()));
        }
        gl = eglContext.getGL();

        // The renderer learns of the new context and the stored size before its first draw;
        // setFrameGate repeats the call made when the thread started.
        renderer.onSurfaceCreated((GL10) gl, config[0]);
        renderer.onSurfaceChanged((GL10) gl, surfaceWidth, surfaceHeight);
        renderer.setFrameGate(dataGate);
        // Set last, so a throw anywhere above leaves glReady false.
        glReady = true;
        MediaLog.print(logTag,0,40,"MediaPlayerMgr", "--------initGL done-------");
    }


    /**
     * Owns all GL work: the renderer is created here and the EGL context is made current on this
     * thread, so draws must stay on it.
     */
    private class RenderThread extends Thread{
        public RenderThread(String threadName){
            super(threadName);
        }

        public void run(){
            renderer = new GLRenderer(true);
            renderer.setFrameGate(dataGate);
            MediaLog.print(logTag,0,40,"MediaPlayerMgr", "--------RenderThread start-------");
            // Loops until stop() moves state off 2; each pass waits for renderGate, then skips or
            // draws, and every skip signals dataGate so a producer blocked in submitFrame can
            // continue.
            while (state == 2) {
                renderGate.await();
                if (frameData == null  || (!frameData.hasFrame())){
                    MediaLog.print(logTag,0,20,"MediaPlayerMgr", "--------mVideoData is invalid-------");
                    dataGate.signal();
                    continue;
                }
                // The surface can become invalid after construction; the pass is skipped without
                // touching EGL, and each later pass checks again.
                if (surface == null  || (!surface.isValid()) ){
                    MediaLog.print(logTag,0,20,"MediaPlayerMgr", "--------surface is invalid-------");
                    dataGate.signal();
                    continue;
                }
                try {
                    if (!glReady) {
                        initGL();
                    }
                }  catch(Exception ex) {
                    MediaLog.warn("MediaPlayerMgr",  ex);
                    // Frees what the failed initGL made, so the retry does not leak a context.
                    destroyGL();
                    dataGate.signal();
                    continue;
                }

                // This draw path does not signal dataGate itself; the renderer holds that gate
                // from setFrameGate.
                renderer.updateFrame(frameData.yPlane, frameData.uPlane, frameData.vPlane, frameData.width, frameData.height,frameData.strideY ,frameData.strideU, frameData.aspectRatio, frameData.mirrored,
                        frameData.offsetX, frameData.offsetY, frameData.scaleX, frameData.scaleY,frameData.rotation);
                // gl is re-read from the context each pass, since a failed pass may have destroyed
                // and rebuilt the context.
                gl = eglContext.getGL();
                renderer.onDrawFrame((GL10)gl);
                egl.eglSwapBuffers(eglDisplay, eglSurface);
            }
            // Renderer teardown comes before destroyGL so it runs while its context is still
            // current.
            if (renderer != null)
            {
                renderer.release();
                renderer.destroy();
            }
            destroyGL();
            // The Surface made from a SurfaceTexture target belongs to this manager.
            if (target instanceof SurfaceTexture)
                surface.release();
            // A last signal releases any producer still waiting in submitFrame after the loop
            // ended.
            dataGate.signal();
        }
    }
    /**
     * Resolves the target to a Surface: a Surface is used as is, a SurfaceHolder gives its own,
     * and a SurfaceTexture gets a new Surface wrapped around it. Any other type, or a Surface that
     * is not valid, leaves state at 1 with no render thread, so submitFrame drops every frame.
     */
    public GLRenderMgr(Object target,int surfaceWidth,int surfaceHeight){
        state = 1;
        instanceCount++;
        logTag +=  "_" + instanceCount;
        this.frameData = new FrameData();
        dataGate = new FrameGate(1);
        renderGate = new FrameGate(0);
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        offsetX = 0;
        offsetY = 0;
        scaleX = 1.0f;
        scaleY = 1.0f;
        rotation = 0;
        this.target = target;
        if (target instanceof Surface)
            surface = (Surface)target;
        else if (target instanceof SurfaceHolder)
            surface = ((SurfaceHolder)target).getSurface();
        else if (target instanceof SurfaceTexture)
            surface = new Surface((SurfaceTexture) target);
        else{
            MediaLog.print(logTag,0,10,"MediaPlayerMgr", "--------GLRenderMgr-------, surface is null");
            return;
        }
        if (surface.isValid()) {
            state = 2;
            renderThread = new RenderThread("TextureViewGLThread");
            renderThread.start();
        }
        else
            MediaLog.print(logTag,0,10,"MediaPlayerMgr", "--------GLRenderMgr-------, surface not valid" );
        MediaLog.print(logTag,0,40,"MediaPlayerMgr", "--------GLRenderMgr-------" + surfaceWidth +" " +surfaceHeight);
    }

    /**
     * The new size is kept for the next initGL; if the renderer exists it is also told at once, on
     * the caller's thread, with the current gl field.
     */
    public void setSurfaceSize(int width, int height) {
        MediaLog.print(logTag,0,40,"MediaPlayerMgr", "--------onSurfaceSizeChanged-------" + width +" " + height);
        surfaceWidth = width;
        surfaceHeight = height;
        if (renderer != null)
            renderer.onSurfaceChanged((GL10)gl, width, height);
    }

    /**
     * Blocks on dataGate until the render thread lets the next frame in, then fills the slot and
     * wakes the renderer. Frames submitted while state is not 2 are dropped without blocking.
     */
    public void submitFrame(byte[] yPlane, byte[] uPlane, byte[] vPlane, int width, int height, int strideY,
                            int strideU, float aspectRatio, boolean mirrored) {

        if (state == 2) {
            dataGate.await();
            frameData.setFrame(yPlane, uPlane, vPlane, width, height, strideY, strideU, aspectRatio, mirrored,
                    offsetX, offsetY, scaleX, scaleY, rotation);
            renderGate.signal();
        }

    }

    /**
     * Opens both gates without a new frame, so the thread runs one pass over the current slot and
     * a blocked producer moves on.
     */
    public void wakeRender() {
        dataGate.signal();
        renderGate.signal();
    }

    /**
     * Signals after the state change so the waiting thread wakes, sees state 3 and leaves its
     * loop; the thread itself does the teardown.
     */
    public void stop() {
        state = 3;
        dataGate.signal();
        renderGate.signal();
    }

    /**
     * Unbinds first because EGL defers freeing a context that is still current; the fields are
     * then set back so a later initGL starts fresh, and a null egl marks that nothing is held.
     */
    public void destroyGL() {
        glReady = false;
        if (egl != null) {
            egl.eglMakeCurrent(
                    eglDisplay,
                    EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT);
            egl.eglDestroyContext(eglDisplay, eglContext);
            egl.eglDestroySurface(eglDisplay, eglSurface);
            eglContext = EGL10.EGL_NO_CONTEXT;
            eglSurface = EGL10.EGL_NO_SURFACE;
            egl = null;
        }
        // This clears only this manager's frame slot.
        frameData.reset();
        MediaLog.print(logTag,0,40,"MediaPlayerMgr", "--------destoryGL-------");
    }


}
