/*
 * Tests the Google Plus plugin's sign-in, revoke, signout and push token. Sign-in starts a screen
 * for result with request code 20, which signIn answers with id and idToken extras, and the
 * GoogleSignIn calls are logged and checked in order. GoogleApiAvailability holds its connection
 * result statically, so it is put back to SUCCESS after each test. Every test except the last sets
 * SenderId through launch(); the last leaves it unset.
 */
package com.velverel;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velverel.irzclash.SANActivity;
import com.velverel.plugin.PluginUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlusTest {
    @After
    public void servicesBack() {
        // The result is static, so a test that sets SERVICE_MISSING would otherwise leave it in
        // place for the next test.
        GoogleApiAvailability.setConnectionResult(ConnectionResult.SUCCESS);
    }

    private static ShadowActivity launch() {
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(SANActivity.class).setup().get());
        // Set after the activity is set up; without it, sign-in and token requests are answered 4.
        PluginUtils.changeConfigs("PluginGooglePlus", "{\"SenderId\":\"1234\"}");
        return activity;
    }

    /** Answers the sign-in screen (request code 20) the plugin started. */
    private static void signIn(ShadowActivity activity, int resultCode, Intent data) {
        IntentForResult screen = activity.getNextStartedActivityForResult();
        assertEquals(20, screen.requestCode);
        activity.receiveResult(screen.intent, resultCode, data);
    }

    @Test
    public void signInRevokeSignOutAndPushToken() {
        ShadowActivity activity = launch();
        PluginUtils.sendCommand("PluginGooglePlus", 1, 4, null);
        signIn(activity, RESULT_OK, new Intent().putExtra("id", "u1").putExtra("idToken", "t1"));
        // Logout revokes access and is answered 0 with null.
        PluginUtils.sendCommand("PluginGooglePlus", 2, 4, "{\"logout\":true}");
        assertEquals("[result 1 0 {\"id\":\"u1\"}, result 2 0 null]", Game.received().toString());
        // Signout calls signOut.
        PluginUtils.sendCommand("PluginGooglePlus", 3, 4, "{\"signout\":true}");
        PluginUtils.sendCommand("PluginGooglePlus", 4, 3, "{\"init\":true}");
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals("[result 1 0 {\"id\":\"u1\"}, result 2 0 null, result 3 0 null, result 4 0 "
                + token + "]", Game.received().toString());
        // The calls in order, with the first carrying the app's package name.
        assertEquals("[getSignInIntent for com.velverel.irzclash, getSignedInAccountFromIntent u1, revokeAccess, signOut]",
                Game.log("GoogleSignIn").toString());

        // Deleting the token answers the game; the next request gets a new token, not busy.
        Game.take();
        PluginUtils.sendCommand("PluginGooglePlus", 5, 3, "{\"delete\":true}");
        assertEquals("[result 5 0 null]", Game.take());
        PluginUtils.sendCommand("PluginGooglePlus", 6, 3, "{\"init\":true}");
        String renewed = FirebaseMessaging.getInstance().getToken().getResult();
        assertNotEquals(token, renewed);
        assertEquals("[result 6 0 " + renewed + "]", Game.take());
    }

    @Test
    public void cancelFailedAccountPlainTokenQueryAndServicesUnavailable() {
        ShadowActivity activity = launch();
        PluginUtils.sendCommand("PluginGooglePlus", 1, 4, null);
        // A cancel is answered 2; a result without an id is answered 4 with code 2.
        signIn(activity, RESULT_CANCELED, null);
        PluginUtils.sendCommand("PluginGooglePlus", 2, 4, null);
        signIn(activity, RESULT_OK, new Intent());
        // A token query without init is answered 1 with code 2.
        PluginUtils.sendCommand("PluginGooglePlus", 3, 3, null);
        assertEquals("[result 1 2 null, result 2 4 {\"code\":2}, result 3 1 {\"code\":2}]", Game.take());

        // With services missing, both sign-in and init are answered 4 with code 1.
        GoogleApiAvailability.setConnectionResult(ConnectionResult.SERVICE_MISSING);
        activity = launch();
        PluginUtils.sendCommand("PluginGooglePlus", 4, 4, null);
        PluginUtils.sendCommand("PluginGooglePlus", 5, 3, "{\"init\":true}");
        assertEquals("[result 4 4 {\"code\":1}, result 5 4 {\"code\":1}]", Game.take());

        // With click, the error dialog's button starts the fix screen; once fixed, the sign-in goes on.
        PluginUtils.sendCommand("PluginGooglePlus", 6, 4, "{\"click\":true}");
        // Clicking the dialog's positive button starts the fix screen; the take drops the answers
        // logged so far.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Game.take();
        IntentForResult fix = activity.getNextStartedActivityForResult();
        // The fix screen uses request code 10.
        assertEquals(10, fix.requestCode);
        // Services are back before the fix screen answers, so the sign-in screen follows.
        GoogleApiAvailability.setConnectionResult(ConnectionResult.SUCCESS);
        activity.receiveResult(fix.intent, RESULT_OK, null);
        signIn(activity, RESULT_OK, new Intent().putExtra("id", "u2"));
        assertEquals("[result 6 0 {\"id\":\"u2\"}]", Game.take());
    }

    @Test
    public void withoutASenderIdSignInAndTokenAnswer4() {
        // No SenderId is configured, so every request is answered 4.
        Robolectric.buildActivity(SANActivity.class).setup();
        PluginUtils.sendCommand("PluginGooglePlus", 1, 4, null);
        PluginUtils.sendCommand("PluginGooglePlus", 2, 4, "{\"signout\":true}");
        PluginUtils.sendCommand("PluginGooglePlus", 3, 3, "{\"init\":true}");
        PluginUtils.sendCommand("PluginGooglePlus", 4, 3, "{\"init\":true}");
        assertEquals("[result 1 4 null, result 2 4 null, result 3 4 null, result 4 4 null]", Game.take());
    }
}
