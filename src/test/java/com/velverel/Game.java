package com.velverel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/**
 * Reads what the game (the native stand-in) and the services' stand-ins received, from their logs.
 */
public final class Game {
    /** The messages logged under tag once the main looper (the stand-in GL thread) has run. */
    public static List<String> log(String tag) {
        // Messages posted to the main looper are only logged once it has run, so it is idled
        // first.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static List<String> received() {
        return log("Game");
    }

    /** What the game received since the last take. */
    public static String take() {
        String received = received().toString();
        // Clears the logs of every tag, not only "Game".
        ShadowLog.clear();
        return received;
    }

    /** Waits (background tasks, servers) for the first message of the game's that starts with prefix. */
    public static String await(String prefix) {
        // Gives up after 20 s, polling every 20 ms. An interrupt stops the wait and fails the
        // test.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (String message : received()) {
                if (message.startsWith(prefix)) {
                    return message;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("the game did not receive " + prefix + ": " + received());
        return null;
    }
}
