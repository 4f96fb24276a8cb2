package com.velverel;

import com.velverel.irzclash.SANActivity;
import com.velverel.plugin.PluginUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (README): Android launches SANActivity, and the game loads a plugin, configures it and sends it
 * a command; what the game receives is printed. Run with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        // The activity is set up before any plugin is loaded, as Android would launch it.
        Robolectric.buildActivity(SANActivity.class).setup();
        PluginUtils.loadPlugin("PluginFacebook");
        PluginUtils.changeConfigs("PluginFacebook", "{\"defaultMode\":\"web\"}");
        System.out.println("plugin: " + PluginUtils.getPluginInfo("PluginFacebook"));
        // 1 is the request code the game's answer echoes back.
        PluginUtils.sendCommand("PluginFacebook", 1, 3, "{\"event\":\"PreTutorial\",\"params\":\"intro\"}");
        System.out.println("Facebook app events: " + Game.log("AppEventsLogger"));
        System.out.println("the game received: " + Game.received());
    }
}
