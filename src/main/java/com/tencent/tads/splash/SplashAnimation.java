/*
 * Keeps four animation resource ids in static fields that the host sets together through
 * setAnimIDs and the splash code reads back through the getters.
 */
package com.tencent.tads.splash;

/**
 * 开屏落地页进出场动画的资源id, 由宿主设置
 */
public class SplashAnimation {
    /**
     * Each stays 0, the int default, until setAnimIDs runs.
     */
    private static int splashLPEnterID;
    private static int welcomeActExitID;
    private static int homeActEnterID;
    private static int splashLPExitID;

    public static void setAnimIDs(int splashLPEnter, int welcomeActExit, int homeActEnter, int splashLPExit) {
        splashLPEnterID = splashLPEnter;
        welcomeActExitID = welcomeActExit;
        homeActEnterID = homeActEnter;
        splashLPExitID = splashLPExit;
    }

    public static int getSplashLPEnterID() {
        return splashLPEnterID;
    }

    public static int getWelcomeActExitID() {
        return welcomeActExitID;
    }

    public static int getHomeActEnterID() {
        return homeActEnterID;
    }

    public static int getSplashLPExitID() {
        return splashLPExitID;
    }
}
