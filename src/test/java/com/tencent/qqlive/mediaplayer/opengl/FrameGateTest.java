package com.tencent.qqlive.mediaplayer.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric has no EGL/GLES, so GLRenderMgr's render thread cannot run here. This follows its
 * hand-off: the producer (submitFrame) waits on dataGate, which starts open, and signals
 * renderGate; the render loop waits on renderGate and the renderer signals dataGate once the
 * frame is drawn (here without a context, so nothing is drawn).
 */
@RunWith(RobolectricTestRunner.class)
public class FrameGateTest {

    /**
     * Polls for up to 5 s. A thread that never reaches WAITING fails the final assert instead of
     * hanging the test.
     */
    private static void awaitBlocked(Thread t) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (t.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(Thread.State.WAITING, t.getState());
    }

    @Test
    public void rendererReleasesProducerAfterEachFrameAndSignalsDoNotPileUp() throws Exception {
        // The data gate starts open, so the first frame goes through before anything is drawn. The
        // render gate starts closed.
        final FrameGate dataGate = new FrameGate(1);
        final FrameGate renderGate = new FrameGate(0);
        GLRenderer renderer = new GLRenderer(true);
        renderer.setFrameGate(dataGate);
        renderer.onSurfaceChanged(null, 320, 180);
        final byte[] y = new byte[16 * 16], u = new byte[8 * 8], v = new byte[8 * 8];
        final AtomicInteger submitted = new AtomicInteger();
        Thread producer = new Thread() {
            public void run() {
                for (int i = 0; i < 2; i++) {
                    dataGate.await();
                    submitted.incrementAndGet();
                    renderGate.signal();
                }
            }
        };
        producer.start();
        // After the first submission the producer waits on dataGate for its second frame, so the
        // count must stay at 1.
        renderGate.await();
        awaitBlocked(producer);
        assertEquals(1, submitted.get());

        renderer.updateFrame(y, u, v, 16, 16, 16, 8, 1.0f, false, 0, 0, 1.0f, 1.0f, 0);
        // The renderer was given dataGate, so drawing a frame opens it and releases the producer
        // for frame 2.
        renderer.onDrawFrame(null);
        renderGate.await();
        producer.join(5000);
        assertEquals(2, submitted.get());

        // two wakes (wakeRender, stop) open the gate once: the second waiter blocks
        dataGate.signal();
        dataGate.signal();
        // This await takes the single opening left by the two signals. Signals do not add up, so
        // the next waiter has nothing left to take.
        dataGate.await();
        Thread waiter = new Thread() {
            public void run() {
                dataGate.await();
            }
        };
        waiter.start();
        awaitBlocked(waiter);
        renderer.release();
        renderer.destroy();
        // An explicit signal frees the waiter. The assert does not depend on release or destroy
        // opening the gate.
        dataGate.signal();
        waiter.join(5000);
        assertFalse(waiter.isAlive());
    }
}
