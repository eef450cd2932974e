/*
 * Serializable per-channel counter for focus-image rotation. A channel not seen yet reads as 0,
 * and each addChannelFocusRound raises it by one, so two calls give 2.
 */
package com.tencent.tads.data;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 各频道焦点图的轮播序号
 */
public class TadPlayRound implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, Integer> focusRounds = new HashMap<String, Integer>();

    public synchronized void addChannelFocusRound(String channel) {
        // Synchronized with the getter, so the read and the put act as one step.
        focusRounds.put(channel, getChannelFocusRound(channel) + 1);
    }

    public synchronized int getChannelFocusRound(String channel) {
        Integer round = focusRounds.get(channel);
        return round == null ? 0 : round;
    }
}
