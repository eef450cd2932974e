/*
 * Drives PlayerVideoView through its SurfaceView lifecycle, its measuring per scale mode, its
 * choice of surface format, and its view swaps. The test calls the fake holder's callbacks itself.
 * A view callback records each surface event and whether it got a SurfaceHolder, and the last
 * assertion checks the full order. tearDown sets the player type and pixel format back to -1,
 * because TVK_PlayerConfig holds them statically.
 */
package com.tencent.qqlive.mediaplayer.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.qqlive.mediaplayer.api.TVK_PlayerConfig;
import com.tencent.qqlive.mediaplayer.view.IVideoViewBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class PlayerVideoViewTest {

    // Robolectric has no window compositor: the test plays its part and drives the holder's callbacks.
    private static ShadowSurfaceView.FakeSurfaceHolder holderOf(View v) {
        // The fake holder keeps the callbacks the view registered, so the test can call them as a
        // compositor would.
        return shadowOf((SurfaceView) v).getFakeSurfaceHolder();
    }

    @After
    public void tearDown() {
        TVK_PlayerConfig.setPlayerType(-1);
        TVK_PlayerConfig.setPixelFormatType(-1);
    }

    private static void measure(View view) {
        // Exactly 800×600, the same size as the layout params, so every scale mode below starts
        // from the same box.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
    }

    @Test
    public void reportsSurfaceLifecycleMeasuresByScaleModeAndResetsSurface() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        IVideoViewBase video = new PlayerVideoView(activity);
        final List<String> events = new ArrayList<String>();
        video.addViewCallBack(new IVideoViewBase.IVideoViewCallBack() {
            public void onSurfaceCreated(Object holder) { events.add("created " + (holder instanceof SurfaceHolder)); }
            public void onSurfaceChanged(Object holder) { events.add("changed " + (holder instanceof SurfaceHolder)); }
            public void onSurfaceDestory(Object holder) { events.add("destroyed " + (holder instanceof SurfaceHolder)); }
        });
        root.addView((View) video, new FrameLayout.LayoutParams(800, 600));
        // Idling runs the posted main-thread work, so the view is attached before its display view
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        View surface = video.getCurrentDisplayView();
        ShadowSurfaceView.FakeSurfaceHolder holder = holderOf(surface);
        // There is no render object until the surface is reported as created.
        assertNull(video.getRenderObject());
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        // emitSurfaceChanged calls surfaceChanged on the registered callbacks. After it the holder
        // is the render object and the view width is 800.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 600);
        assertSame(holder, video.getRenderObject());
        assertEquals(800, video.getViewWidth());

        // 16:9 video in 800x600: letterboxed, then filled and cropped, then fit-xy, then half scale
        video.setFixedSize(1920, 1080);
        video.setXYaxis(0);
        measure((View) video);
        // Mode 0 fits by width: 1080 × 800 / 1920 = 450, so the surface is 800×450.
        assertEquals(800, surface.getMeasuredWidth());
        assertEquals(450, surface.getMeasuredHeight());
        video.setXYaxis(2);
        measure((View) video);
        // Mode 2 fits by height: 1920 × 600 / 1080 = 1066.67, truncated to 1066, wider than the
        // box.
        assertEquals(1066, surface.getMeasuredWidth());
        assertEquals(600, surface.getMeasuredHeight());
        video.setXYaxis(1);
        video.setScaleParam(0, 0, 0.5f);
        measure((View) video);
        // 400×225 is half of the 800×450 letterbox size.
        assertEquals(400, surface.getMeasuredWidth());
        assertEquals(225, surface.getMeasuredHeight());

        // the surface format is set only for a player type other than 1 with a pixel format set
        TVK_PlayerConfig.setPlayerType(1);
        TVK_PlayerConfig.setPixelFormatType(4);
        video.setSurfaceHolderFormat(PixelFormat.RGBA_8888);
        assertEquals(PixelFormat.RGB_565, holder.getRequestedFormat());
        TVK_PlayerConfig.setPlayerType(4);
        video.setSurfaceHolderFormat(PixelFormat.RGBA_8888);
        assertEquals(PixelFormat.RGBA_8888, holder.getRequestedFormat());

        try {
            // Any Exception passes; only a return without a throw fails the test.
            video.chooseDisplayView(4);
            fail("view 4 does not exist");
        } catch (Exception expected) {
        }
        video.chooseDisplayView(1);
        // resetView swaps in a new surface view. After idling it is the only child, and the old
        // holder is no longer the render object.
        video.resetView();
        shadowOf(Looper.getMainLooper()).idle();
        View fresh = video.getCurrentDisplayView();
        assertNotSame(surface, fresh);
        assertEquals(1, ((FrameLayout) video).getChildCount());
        assertNull(video.getRenderObject());
        for (SurfaceHolder.Callback cb : holderOf(fresh).getCallbacks()) cb.surfaceCreated(holderOf(fresh));
        assertSame(holderOf(fresh), video.getRenderObject());
        // Destroying the fresh surface clears the render object again.
        for (SurfaceHolder.Callback cb : holderOf(fresh).getCallbacks()) cb.surfaceDestroyed(holderOf(fresh));
        assertNull(video.getRenderObject());

        // The fresh surface never got surfaceChanged, so only created and destroyed events follow
        // for it.
        assertEquals("[created true, changed true, created true, destroyed true]", events.toString());
    }

    @Test
    public void replacementSurfacesKeepTheConstructorOptions() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The constructor flags here must carry to each surface the view makes; the
        // isZOrderedOnTop checks look at one of them.
        PlayerVideoView video = new PlayerVideoView(activity, true, false);
        // never laid out: view 3 goes on with a fresh surface
        video.chooseDisplayView(3);
        SurfaceView chosen = (SurfaceView) video.getCurrentDisplayView();
        assertTrue(chosen.isZOrderedOnTop());
        // The surface is reported as created before resetView, so the reset replaces a live
        // surface and not one that was never created.
        for (SurfaceHolder.Callback cb : holderOf(chosen).getCallbacks()) cb.surfaceCreated(holderOf(chosen));
        video.resetView();
        assertNotSame(chosen, video.getCurrentDisplayView());
        assertTrue(((SurfaceView) video.getCurrentDisplayView()).isZOrderedOnTop());
    }
}
