package com.velverel.game;

import android.util.Log;

import com.velverel.plugin.PluginUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native library under Robolectric: the game's plugin-result entry, which logs what the game
 * receives under the tag "Game". Listed in robolectric.properties.
 */
@Implements(PluginUtils.class)
public class ShadowPluginUtils {
    @Implementation
    protected static void nativeOnPluginResult(int requestCode, int resultCode, String msg) {
        Log.i("Game", "result " + requestCode + " " + resultCode + " " + msg);
    }
}
