package com.tencent.qqlive.mediaplayer.opengl;

/**
 * A binary gate between the frame producer and the render thread: await() waits until the gate
 * is open and closes it again; signal() opens it and wakes a waiter. Signals do not pile up.
 */
public class FrameGate {
    private boolean open;

    /**
     * @param initial 1 (or more) starts open, 0 starts closed
     */
    public FrameGate(int initial) {
        open = initial > 0;
    }

    /**
     * An interrupt ends the wait early; the interrupt flag is kept for the caller.
     */
    public synchronized void await() {
        while (!open) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        open = false;
    }

    public synchronized void signal() {
        open = true;
        notifyAll();
    }
}
