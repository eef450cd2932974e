package com.tencent.qqlive.mediaplayer.util;

import android.os.SystemClock;

import java.util.concurrent.locks.ReentrantLock;

public class Stopwatch {
    /** The time at the last time markStart() was called. */
    private long startTime;
    ReentrantLock lock = new ReentrantLock();

    /**
     * Creates a new, zeroed, stopwatch.
     */
    public Stopwatch() {

    }

    /**
     * Marks the current time as "the time we started the experiment".
     */
    public void markStart() {     
            lock.lock();
            startTime = SystemClock.uptimeMillis();
            lock.unlock();
    }

    /**
     * Returns the number of milliseconds elapsed since the last time markStart
     * was called, or since boot if markStart wasn't called.
     */
    public long getElapsedMillis() {
        long elapsed=0;
        lock.lock();
        // The read takes the lock that markStart writes startTime under.
        elapsed = SystemClock.uptimeMillis() - startTime;
        lock.unlock();
        return elapsed; 

    }
}
