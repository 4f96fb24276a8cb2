/*
 * Tests the Facebook plugin through PluginUtils commands. Each login and share screen the plugin
 * starts for result is answered with intent extras such as user_id, friends, error and post_id,
 * and the game's answer lines are checked through Game. While logged out, a login, friends or
 * share command first starts the login screen, and the share screen follows on the main looper.
 * AccessToken is static, so each test clears it afterwards, and Game.take clears the log so each
 * assertion sees only newer lines.
 */
package com.velverel;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.velverel.irzclash.SANActivity;
import com.velverel.lib.AlphaProgressDialog;
import com.velverel.plugin.PluginUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private ShadowActivity activity;

    @Before
    public void launch() {
        activity = shadowOf(Robolectric.buildActivity(SANActivity.class).setup().get());
    }

    @After
    public void loggedOut() {
        // The current token is static and would otherwise keep the next test logged in.
        AccessToken.setCurrentAccessToken(null);
    }

    /** Answers the login screen the plugin started. */
    private void login(int resultCode, Intent data) {
        // Fails unless the next screen started for result is the login screen.
        IntentForResult screen = activity.getNextStartedActivityForResult();
        assertEquals(LoginManager.LOGIN_REQUEST_CODE, screen.requestCode);
        activity.receiveResult(screen.intent, resultCode, data);
    }

    /** Answers the share screen the plugin started, after checking what it shows. */
    private void share(String shows, int resultCode, Intent data) {
        // Runs the main looper first, so a share the plugin posts there has been started.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult screen = activity.getNextStartedActivityForResult();
        assertEquals(3001, screen.requestCode);
        assertEquals(shows, screen.intent.getStringExtra("mode") + " " + screen.intent.getExtras().get("link")
                + " " + screen.intent.getExtras().get("photos"));
        activity.receiveResult(screen.intent, resultCode, data);
    }

    @Test
    public void loginCachedIdFriendsLogoutAndShareLink() {
        PluginUtils.sendCommand("PluginFacebook", 1, 4, null);
        login(RESULT_OK, new Intent().putExtra("user_id", "u1").putExtra("friends", "[{\"id\":\"f1\"}]"));
        Dialog spinner = ShadowDialog.getLatestDialog();
        // A progress dialog shows while the profile request runs and is gone once the answer has
        // been taken.
        assertTrue(spinner instanceof AlphaProgressDialog && spinner.isShowing());
        assertEquals("[result 1 0 {\"id\":\"u1\"}]", Game.take());
        assertFalse(spinner.isShowing());
        // The cached id answers at once; the me request that still runs answers -1 (as the code says).
        PluginUtils.sendCommand("PluginFacebook", 2, 4, null);
        assertEquals("[result 2 0 {\"id\":\"u1\"}, result -1 0 {\"id\":\"u1\"}]", Game.take());
        // The friends list comes from the friends extra given at login.
        PluginUtils.sendCommand("PluginFacebook", 3, 4, "{\"getFriends\":true}");
        assertEquals("[result 3 0 [{\"id\":\"f1\"}]]", Game.take());
        PluginUtils.sendCommand("PluginFacebook", 4, 4, "{\"logout\":true}");
        assertNull(AccessToken.getCurrentAccessToken());
        // While logged out, the share first starts the login screen and then the web share.
        PluginUtils.sendCommand("PluginFacebook", 5, 1, "{\"url\":\"https://irzclash.example/\"}");
        login(RESULT_OK, new Intent().putExtra("user_id", "u1"));
        share("WEB https://irzclash.example/ null", RESULT_OK, new Intent().putExtra("post_id", "p1"));
        // Across the whole test, only one "me" request reaches the Graph API.
        assertEquals("[me fields=id -> {\"id\":\"u1\"}]", Game.log("GraphRequest").toString());
        // PrePurchase becomes logPurchase with price and currency, with itemId sent as
        // fb_content_id; other events go to logEvent with their params.
        PluginUtils.sendCommand("PluginFacebook", 6, 3,
                "{\"event\":\"PrePurchase\",\"params\":{\"itemId\":\"gems\",\"price\":0.99,\"currency\":\"USD\"}}");
        PluginUtils.sendCommand("PluginFacebook", 7, 3, "{\"event\":\"Raid\",\"params\":{\"wave\":3}}");
        assertEquals("[logPurchase 0.99 USD {fb_content_id=gems}, logEvent Raid {wave=3}]",
                Game.log("AppEventsLogger").toString());
        // Only the answers since the last take appear; logout, share and both events are answered
        // 0 with null.
        assertEquals("[result 4 0 null, result 5 0 null, result 6 0 null, result 7 0 null]", Game.received().toString());
    }

    @Test
    public void loginCancelErrorBusyAndFriendsLoggingInFirst() {
        PluginUtils.sendCommand("PluginFacebook", 1, 4, null);
        // A second login while the first is waiting is answered 2 at once; the cancel then answers
        // the first login with 2.
        PluginUtils.sendCommand("PluginFacebook", 2, 4, null);
        login(RESULT_CANCELED, null);
        PluginUtils.sendCommand("PluginFacebook", 3, 4, null);
        // An error extra ends the login with 4 and the exception text.
        login(RESULT_OK, new Intent().putExtra("error", "denied"));
        // Friends asked for while logged out log in first, then answer with the friends list.
        PluginUtils.sendCommand("PluginFacebook", 4, 4, "{\"getFriends\":true}");
        login(RESULT_OK, new Intent().putExtra("user_id", "u1").putExtra("friends", "[{\"id\":\"f1\"}]"));
        assertEquals("[result 2 2 null, result 1 2 null, result 3 4 com.facebook.FacebookException: denied, "
                + "result 4 0 [{\"id\":\"f1\"}]]", Game.received().toString());
    }

    @Test
    public void profileAndFriendsFetchErrorsAnswer4AndAPurchaseWithoutCurrencyIsAnswered() {
        PluginUtils.sendCommand("PluginFacebook", 1, 4, null);
        login(RESULT_OK, new Intent().putExtra("user_id", "u1"));
        AccessToken token = AccessToken.getCurrentAccessToken();
        AccessToken.setCurrentAccessToken(null); // the token is gone before the Graph request is answered
        assertEquals("[result 1 4 no active access token for me]", Game.take());
        AccessToken.setCurrentAccessToken(token);
        PluginUtils.sendCommand("PluginFacebook", 2, 4, "{\"getFriends\":true}");
        // The same applies to the friends request when the token is gone.
        AccessToken.setCurrentAccessToken(null);
        assertEquals("[result 2 4 no active access token for me/friends]", Game.take());
        // A purchase without a currency is still answered 0, as is an event whose params are a
        // plain string.
        PluginUtils.sendCommand("PluginFacebook", 3, 3, "{\"event\":\"PrePurchase\",\"params\":{\"itemId\":\"gems\",\"price\":1}}");
        PluginUtils.sendCommand("PluginFacebook", 4, 3, "{\"event\":\"PreRegister\",\"params\":\"mail\"}");
        assertEquals("[result 3 0 null, result 4 0 null]", Game.take());
    }

    @Test
    public void sharePhotoModesBackUrlAndScreenAnswers() {
        // With a backUrl, the web share shows that link and no photo.
        String photo = "{\"image\":\"/sdcard/shot.png\",\"backUrl\":\"https://irzclash.example/back\"}";
        PluginUtils.sendCommand("PluginFacebook", 1, 1, photo);
        login(RESULT_OK, new Intent().putExtra("user_id", "u1"));
        // An error extra in the share result ends the share with 4.
        share("WEB https://irzclash.example/back null", RESULT_OK, new Intent().putExtra("error", "down"));
        assertEquals("[result 1 4 com.facebook.FacebookException: down]", Game.take());

        PackageInfo facebookApp = new PackageInfo();
        facebookApp.packageName = "com.facebook.katana";
        // With the Facebook app package installed and native set as the default mode, the photo
        // share opens a screen whose photos extra is 1.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebookApp);
        PluginUtils.changeConfigs("PluginFacebook", "{\"defaultMode\":\"native\"}");
        PluginUtils.sendCommand("PluginFacebook", 2, 1, photo);
        share("NATIVE null 1", RESULT_CANCELED, new Intent());
        // Feed mode shares the given url.
        PluginUtils.changeConfigs("PluginFacebook", "{\"defaultMode\":\"feed\"}");
        PluginUtils.sendCommand("PluginFacebook", 3, 1, "{\"url\":\"https://irzclash.example/\"}");
        share("FEED https://irzclash.example/ null", RESULT_CANCELED, null);
        // Cancelled shares are answered 2; the take after the first share leaves only these lines.
        assertEquals("[result 2 2 null, result 3 2 null]", Game.received().toString());
    }
}
