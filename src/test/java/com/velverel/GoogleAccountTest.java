package com.velverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessaging;
import com.velverel.irzclash.SANActivity;
import com.velverel.plugin.PluginUtils;
import com.velverel.servers.WebLoginServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GoogleAccountTest {
    private WebLoginServer server;
    private ActivityController<SANActivity> controller;

    @Before
    public void start() throws IOException {
        // The server redirects to links under this base.
        server = new WebLoginServer("irzclash://login");
        launch(server.url());
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Builds a fresh activity each time and sets SenderId and loginUrl after it, so tests can
     * start a new session or point the login at a failing address.
     */
    private void launch(String loginUrl) {
        controller = Robolectric.buildActivity(SANActivity.class).setup();
        PluginUtils.changeConfigs("PluginGoogleAccount", "{\"SenderId\":\"1234\",\"loginUrl\":\"" + loginUrl + "\"}");
    }

    /** Plays the browser the plugin opened: fetches its page and hands the app link it answers back to the game. */
    private void browse() throws IOException {
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Paused while the browser is in front, and resumed after the link arrives as a new
        // intent.
        controller.pause();
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // Not following the redirect keeps its Location header, which is the app link, readable.
        page.setInstanceFollowRedirects(false);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
        controller.resume();
    }

    @Test
    public void webLoginByBrowserOrStoredCodeLogoutSignOutAndPushToken() throws IOException {
        PluginUtils.sendCommand("PluginGoogleAccount", 1, 4, null);
        browse();
        assertEquals("[result 1 0 {\"id\":\"g1\"}]", Game.take());

        // In a new session the stored code answers the login at once, without a browser.
        launch(server.url());
        PluginUtils.sendCommand("PluginGoogleAccount", 2, 4, null);
        PluginUtils.sendCommand("PluginGoogleAccount", 3, 4, "{\"logout\":true}");
        // Logout removes the stored code.
        assertNull(controller.get().getSharedPreferences("GoogleCache", 0).getString("code", null));
        // After signout, the login opens the browser again.
        PluginUtils.sendCommand("PluginGoogleAccount", 4, 4, "{\"signout\":true}");
        browse();
        PluginUtils.sendCommand("PluginGoogleAccount", 5, 3, "{\"init\":true}");
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals("[result 2 0 {\"id\":\"g1\"}, result 3 0 null, result 4 0 null, result 5 0 "
                + token + "]", Game.take());

        // Deleting the token is answered 0, and the next init gets a different token.
        PluginUtils.sendCommand("PluginGoogleAccount", 6, 3, "{\"delete\":true}");
        assertEquals("[result 6 0 null]", Game.take());
        PluginUtils.sendCommand("PluginGoogleAccount", 7, 3, "{\"init\":true}");
        String renewed = FirebaseMessaging.getInstance().getToken().getResult();
        assertNotEquals(token, renewed);
        assertEquals("[result 7 0 " + renewed + "]", Game.take());
    }

    @Test
    public void browserClosedBusyServerErrorAndPlainTokenQuery() throws IOException {
        PluginUtils.sendCommand("PluginGoogleAccount", 1, 4, null);
        // A second login while the browser is open is answered 2; coming back without a link
        // answers the first login with 2.
        PluginUtils.sendCommand("PluginGoogleAccount", 2, 4, null);
        controller.pause().resume();
        // A token query without init is answered 1 with code 2.
        PluginUtils.sendCommand("PluginGoogleAccount", 3, 3, null);
        // A login page at /none makes the login end with 4 and code 1.
        launch(server.url() + "/none");
        PluginUtils.sendCommand("PluginGoogleAccount", 4, 4, null);
        assertEquals("[result 2 2 null, result 1 2 null, result 3 1 {\"code\":2}, result 4 4 {\"code\":1}]", Game.take());

        controller = Robolectric.buildActivity(SANActivity.class).setup(); // no SenderId configured
        PluginUtils.sendCommand("PluginGoogleAccount", 5, 3, "{\"init\":true}");
        PluginUtils.sendCommand("PluginGoogleAccount", 6, 3, "{\"init\":true}");
        assertEquals("[result 5 4 null, result 6 4 null]", Game.take());
    }
}
