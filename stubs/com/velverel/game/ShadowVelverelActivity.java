package com.velverel.game;

import android.util.Log;

import com.velverel.lib.VelverelActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the game's native library under Robolectric: the game's event entry, which logs what the game receives
 * under the tag "Game". Listed in robolectric.properties.
 */
@Implements(VelverelActivity.class)
public class ShadowVelverelActivity extends ShadowActivity {
    @Implementation
    protected static void sendEvent(int type, int code, String msg) {
        Log.i("Game", "event " + type + " " + code + " " + msg);
    }
}
