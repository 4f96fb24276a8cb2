/*
 * Starts the game as the launcher would and checks how plugins take part in the activity's life:
 * loading by name, lifecycle calls reaching a loaded plugin, activity results and new intents
 * reaching plugins, and commands answered back to the game. Game.log and Game.received gather, as
 * strings, what plugins did and which results the game got, in arrival order.
 */
package com.velverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.velverel.irzclash.SANActivity;
import com.velverel.plugin.PluginUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheGameWhosePluginsGetLifecycleAndAnswer() {
        // The launcher intent must resolve to SANActivity through the package's declared
        // activities.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.velverel.irzclash");
        ActivityController<SANActivity> controller = Robolectric.buildActivity(SANActivity.class, launch).setup();
        assertEquals(SANActivity.class.getName(),
                controller.get().getPackageManager().resolveActivity(launch, 0).activityInfo.name);

        assertTrue(PluginUtils.loadPlugin("PluginTalkingData"));
        // A plugin name with no implementation fails to load.
        assertFalse(PluginUtils.loadPlugin("PluginNone"));
        assertEquals(8, PluginUtils.getPluginFunc("PluginTalkingData"));
        // Each lifecycle step reaches the loaded plugin: the log shows init first, then pause and
        // resume in that order.
        controller.pause().resume();
        assertEquals("[init TALKING_DATA_APP_ID GooglePlay, onPause SANActivity, onResume SANActivity]",
                Game.log("TalkingData").toString());

        PluginUtils.sendCommand("PluginFacebook", 7, 3, "{\"event\":\"PreUserLevel\",\"params\":\"5\"}");
        // Results read as "result requestCode status payload"; here request 7 gets status 0 and no
        // payload.
        assertEquals("[result 7 0 null]", Game.received().toString());
    }

    @Test
    public void activityResultsAndNewIntentsReachLoadedPlugins() {
        ActivityController<SANActivity> controller = Robolectric.buildActivity(SANActivity.class).setup();
        PluginUtils.changeConfigs("PluginGooglePlus", "{\"SenderId\":\"1234\"}");
        PluginUtils.sendCommand("PluginGooglePlus", 5, 4, null);
        // A second sign-in while the first is still pending is answered with status 2 at once, so
        // it appears ahead of request 5.
        PluginUtils.sendCommand("PluginGooglePlus", 6, 4, null);
        ShadowActivity activity = shadowOf(controller.get());
        Intent signIn = activity.getNextStartedActivityForResult().intent;
        // An OK result with an "id" extra completes request 5 with that id as its JSON payload.
        activity.receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("id", "u1"));
        assertEquals("[result 6 2 null, result 5 0 {\"id\":\"u1\"}]", Game.received().toString());

        PluginUtils.loadPlugin("PluginGoogleAccount");
        // A deep link delivered as a new intent stores its code in the "GoogleCache" preferences;
        // its guid comes back as the id of request 8.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("irzclash://login?frombrowse=1&guid=g7&code=c7")));
        assertEquals("c7", controller.get().getSharedPreferences("GoogleCache", 0).getString("code", null));
        PluginUtils.sendCommand("PluginGoogleAccount", 8, 4, null);
        assertEquals("result 8 0 {\"id\":\"g7\"}", Game.await("result 8"));
    }
}
