/*
 * A TextureView that draws YUV frames with OpenGL ES 2 on its own render thread, using the same
 * gate hand-off as GLRenderMgr: submitFrame waits on dataGate, fills this view's TextureFrameData
 * and signals renderGate. onTextureAvailable starts a render thread for a SurfaceTexture,
 * onTextureSizeChanged records a new size and texture, and onTextureDestroyed sets state 3 so the
 * thread leaves its loop and releases its GL objects and Surface. setTransform and setRotation
 * change the offset, scale and rotation that each later submitted frame carries.
 */
package com.tencent.qqlive.mediaplayer.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLUtils;
import android.view.Surface;
import android.view.TextureView;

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

public class GLTextureView extends TextureView{
    private EGL10 egl;
    private GL gl;
    private GLRenderer renderer;
    /**
     * Set by onTextureAvailable and onTextureSizeChanged and cleared on destroy; initGL builds the
     * EGL window surface from it, and the render loop wraps it in a Surface.
     */
    private SurfaceTexture surfaceTexture;
    private Surface surface = null;
    private boolean glReady = false;
    private int rotation = 0;
    private EGLDisplay eglDisplay = EGL10.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL10.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;
    private FrameGate dataGate = null;
    private FrameGate renderGate;
    /**
     * 1 after construction, 2 from onTextureAvailable until onTextureDestroyed sets 3; the render
     * loop and submitFrame act only at 2.
     */
    private int state = 0;
    private int surfaceWidth;
    private int surfaceHeight;
    private int offsetX;
    private int offsetY;
    private float scaleX;
    private float scaleY;
    Thread renderThread = null;
    /**
     * This view's own frame slot, distinct from GLRenderMgr.FrameData.
     */
    private TextureFrameData frameData = new TextureFrameData();

    /**
     * Same slot logic as GLRenderMgr.FrameData: setFrame keeps the caller's arrays, not copies,
     * and clears consumed, and hasFrame needs all three planes.
     */
    public static class TextureFrameData {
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
         * Only reset sets this back to true here, so a stored frame is redrawn on every wake until
         * the slot is reset.
         */
        public boolean consumed = true;

        private static TextureFrameData instance = null;
        /**
         * Lazily builds a static holder; the view itself draws from its own frameData field
         * instead.
         */
        public static TextureFrameData getInstance() {
            if (instance == null)
                instance = new TextureFrameData();
            return instance;
        }

        public void setFrame(byte[] yPlane, byte[] uPlane, byte[] vPlane, int width, int height, int strideY,
                             int strideU, float aspectRatio, boolean mirrored, int offsetX, int offsetY,
                             float scaleX, float scaleY, int rotation) {
            // A frame missing any plane is ignored, leaving the previous one in place.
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

        public boolean hasFrame() {
            if (yPlane == null || uPlane == null || vPlane == null)
                return false;
            return !consumed;
        }

        /**
         * 重置状态
         */
        public void reset() {
            // Restores a new slot's values, so hasFrame is false until the next setFrame.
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
     * Stamps each frame with the transform current at submission, so setTransform or setRotation
     * takes effect from the next submitted frame. When state is not 2, for example before a
     * texture is available, the frame is dropped without waiting.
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
     * Applies one zoom to both axes, raising any value below 1 to 1: a scale of 0.5 stores 1.0,
     * while 2.0 stores 2.0. Rotation is cleared, so zoom and rotation are never combined.
     */
    public void setTransform(int offsetX, int offsetY, float scale){
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        if (scale < 1.0f) {
            scaleY = 1.0f;
            scaleX = 1.0f;
        } else {
            scaleY = scale;
            scaleX = scale;
        }
        rotation = 0;
    }

    /**
     * The zoom is reset on both axes. Offsets are cleared.
     */
    public void setRotation(int degree){
        rotation = degree;
        scaleX = 1.0f;
        scaleY = 1.0f;
        offsetX = 0;
        offsetY = 0;
    }


    /**
     * Same sequence as GLRenderMgr.initGL, except the window surface is made from the
     * SurfaceTexture field directly, with no fallback. It must run on the render thread, where it
     * leaves the context current.
     */
    private void initGL() throws Exception {

        egl = (EGL10) EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new Exception("eglGetdisplay failed : " + GLUtils.getEGLErrorString(egl.eglGetError()));
        }
        int[] version = new int[2];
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
        EGLConfig[] config = new EGLConfig[1];
        // Fallback order: FASTEST, then BEST, then the fixed RGB 5-6-5, no-alpha, ES 2,
        // window-surface list above.
        EglConfigChooser configChooser = new EglConfigChooser(new ConfigPreference("FASTEST"));
        if (!configChooser.chooseConfig(egl, eglDisplay)) {
            MediaLog.print("QQLiveGLTextureView.java",0,10,"MediaPlayerMgr","setEGLConfigChooser, unable to find fastest EGL config, need not set chooser");
            configChooser = new EglConfigChooser(new ConfigPreference("BEST"));
            if (!configChooser.chooseConfig(egl, eglDisplay)) {
                MediaLog.print("QQLiveGLTextureView.java",0,10,"MediaPlayerMgr","setEGLConfigChooser, unable to find best EGL config, need not set chooser");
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


        int[] attrib_list =
                {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION,
                        2,
                        EGL10.EGL_NONE
                };




        // Requests an ES 2 context to match the ES2 bit asked of the config.
        eglContext = egl.eglCreateContext(eglDisplay, config[0], EGL10.EGL_NO_CONTEXT,attrib_list);


        // The EGL surface comes from the SurfaceTexture field; the Surface the loop built serves
        // only for its validity check.
        eglSurface = egl.eglCreateWindowSurface(eglDisplay, config[0], surfaceTexture, null);
        if (eglSurface == EGL10.EGL_NO_SURFACE || eglContext == EGL10.EGL_NO_CONTEXT) {
            int error = egl.eglGetError();
            if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
                throw new Exception("eglCreateWindowSurface returned  EGL_BAD_NATIVE_WINDOW. ");
            }
            throw new Exception("eglCreateWindowSurface failed : " + GLUtils.getEGLErrorString(error));
        }
        if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new Exception("eglMakeCurrent failed : " + GLUtils.getEGLErrorString(egl.eglGetError()));
        }
        if (!eglContext.equals(egl.eglGetCurrentContext())) {
            throw new Exception("mEglContext not equal currentcontext : " + GLUtils.getEGLErrorString(egl.eglGetError()));
        }
        gl = eglContext.getGL();

        renderer.onSurfaceCreated((GL10)gl, config[0]);
        renderer.onSurfaceChanged((GL10)gl, surfaceWidth, surfaceHeight);
        renderer.setFrameGate(dataGate);
        // Set only after every step above succeeds, so a throw leaves it false and the loop
        // retries.
        glReady = true;
        MediaLog.print("QQLiveGLTextureView.java",0,40,"MediaPlayerMgr", "--------initGL-------");
    }


    /**
     * The gates start at 1 and 0 as in GLRenderMgr and state is 1, so submitFrame drops frames
     * until onTextureAvailable starts a thread.
     */
    public GLTextureView(Context context) {
        super(context);
        dataGate = new FrameGate(1);
        renderGate = new FrameGate(0);
        state = 1;
        offsetX = 0;
        offsetY = 0;
        scaleX = 1.0f;
        scaleY = 1.0f;
        rotation = 0;
        // The view is made non-opaque and fully transparent.
        setOpaque(false);
        setAlpha(0);
    }

    /**
     * Owns all GL work for one available texture; a new one is started for each onTextureAvailable
     * call.
     */
    private class TextureRenderThread extends Thread{
        public TextureRenderThread(String threadName){
            super(threadName);
        }

        /**
         * As in GLRenderMgr, every skip path signals dataGate, so a producer waiting there is
         * released.
         */
        public void run(){
            renderer = new GLRenderer(true);
            renderer.setFrameGate(dataGate);
            // The Surface this thread built last; it is released when replaced and at exit.
            Surface built = null;
            MediaLog.print("QQLiveGLTextureView.java",0,40,"MediaPlayerMgr", "--------RenderThread start-------");
            // Runs until onTextureDestroyed sets state 3 and wakes renderGate.
            while (state == 2) {
                renderGate.await();
                if (frameData == null ||(!frameData.hasFrame())){
                    dataGate.signal();
                    continue;
                }
                // surface is set to null by the size, available and destroyed callbacks on the UI
                // thread, and is rebuilt here from the current SurfaceTexture. Each field is read
                // once, so a callback in between cannot leave a null in use.
                Surface current = surface;
                if (current == null) {
                    SurfaceTexture texture = surfaceTexture;
                    if (texture != null) {
                        if (built != null)
                            built.release();
                        current = built = new Surface(texture);
                        // Writing it back lets later passes reuse this Surface until a callback
                        // clears the field again.
                        surface = current;
                    }
                }
                if (current == null  || (!current.isValid()) ){
                    MediaLog.print("QQLiveGLTextureView.java",0,20,"MediaPlayerMgr", "--------surface is invalid-------");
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

                renderer.updateFrame(frameData.yPlane, frameData.uPlane, frameData.vPlane, frameData.width, frameData.height,frameData.strideY ,frameData.strideU, frameData.aspectRatio, frameData.mirrored,
                        frameData.offsetX, frameData.offsetY, frameData.scaleX, frameData.scaleY,frameData.rotation);
                // gl is fetched again because a failed pass may have destroyed and rebuilt the
                // context.
                gl = eglContext.getGL();
                renderer.onDrawFrame((GL10)gl);
                egl.eglSwapBuffers(eglDisplay, eglSurface);
            }
            // Renderer teardown runs before destroyGL, while its context is still current.
            if (renderer != null)
            {
                renderer.release();
                renderer.destroy();
            }
            destroyGL();
            // Only the Surface this thread built is released; the SurfaceTexture itself is left
            // alone.
            if (built != null)
                built.release();
            // Releases a producer still blocked in submitFrame after the loop ended.
            dataGate.signal();
        }
    }

    /**
     * Sets state 3 before signalling, so the render loop and any waiting producer wake and see it;
     * the thread then cleans up on its own. Returns true in every case.
     */
    public boolean onTextureDestroyed(SurfaceTexture texture){
        state = 3;
        surfaceTexture = null;
        surface = null;
        dataGate.signal();
        renderGate.signal();

        MediaLog.print("QQLiveGLTextureView.java",0,40,"MediaPlayerMgr", "--------onSurfaceTextureDestroyed-------");
        return true;

    }

    /**
     * Clearing surface makes the render thread build a new Surface from this texture on its next
     * pass; the renderer is told of the size at once, on the caller's thread, with the current gl
     * field.
     */
    public void onTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        MediaLog.print("QQLiveGLTextureView.java",0,40,"MediaPlayerMgr", "--------onSurfaceTextureSizeChanged-------" + width +" " + height);
        surfaceWidth = width;
        surfaceHeight = height;
        this.surfaceTexture = surfaceTexture;
        surface = null;
        if (renderer != null)
            renderer.onSurfaceChanged((GL10)gl, width, height);
    }

    /**
     * Each call starts a new thread, after the previous one (told to exit by onTextureDestroyed)
     * has left its loop and torn down, so two threads never share these fields.
     */
    public void onTextureAvailable(SurfaceTexture texture, int width, int height){
        if (renderThread != null) {
            try {
                // Waits for the previous thread to finish its teardown; if interrupted, the flag
                // is restored and startup goes on anyway.
                renderThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        state = 2;
        surfaceWidth = width;
        surfaceHeight = height;
        MediaLog.print("QQLiveGLTextureView.java",0,40,"MediaPlayerMgr", "--------onSurfaceTextureAvailable-------" + width +" " + height);
        surfaceTexture = texture;
        // A null surface makes the new thread build its Surface from this texture on its first
        // drawable pass.
        surface = null;
        renderThread = new TextureRenderThread("TextureViewGLThread");
        renderThread.start();
    }

    /**
     * Has no effect; this view takes its size from onTextureAvailable and onTextureSizeChanged.
     */
    public void setSurfaceSize(int width, int height) {

    }

    public void wakeRender() {
        dataGate.signal();
        renderGate.signal();
    }

    /**
     * Same signals as wakeRender: one pass over the current slot, redrawing the stored frame if it
     * has not been reset.
     */
    public void requestRender() {
        dataGate.signal();
        renderGate.signal();
    }

    /**
     * As in GLRenderMgr, the context is unbound before it and the surface are destroyed.
     */
    public void destroyGL() {
        // Cleared first, so whatever follows, the next drawable frame runs initGL again.
        glReady = false;
        if (egl != null) {
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroyContext(eglDisplay, eglContext);
            egl.eglDestroySurface(eglDisplay, eglSurface);
            eglContext = EGL10.EGL_NO_CONTEXT;
            eglSurface = EGL10.EGL_NO_SURFACE;
            egl = null;
        }
        // Empties this view's slot, so hasFrame is false until the next submitFrame.
        frameData.reset();
        MediaLog.print("QQLiveGLTextureView.java",0,40,"MediaPlayerMgr", "--------destoryGL-------");
    }


}
