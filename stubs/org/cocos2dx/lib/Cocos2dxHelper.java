package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the cocos2d-x engine's helper: the stand-in engine's GL thread is the main looper.
 */
public class Cocos2dxHelper {
    private static final Handler glThread = new Handler(Looper.getMainLooper());

    public static void runOnGLThread(Runnable runnable) {
        glThread.post(runnable);
    }
}
