package com.alvilin.mediacenter.player;

/**
 * Stand-in for the host app's player base class (com.alvilin.mediacenter.player.AbsMediaPlayer): the
 * host plays a URL through a subclass and marks the player it currently plays through.
 */
public abstract class AbsMediaPlayer {
    private static AbsMediaPlayer sCurrMediaPlayer;

    /** The player the host currently plays through, or null. */
    public static AbsMediaPlayer getCurrMediaPlayer() {
        return sCurrMediaPlayer;
    }

    public static void setCurrMediaPlayer(AbsMediaPlayer player) {
        sCurrMediaPlayer = player;
    }

    public abstract void setDataSource(String url);

    public abstract long getDuration();

    public abstract void seekTo(int msec);

    public abstract float getFrameRate();
}
