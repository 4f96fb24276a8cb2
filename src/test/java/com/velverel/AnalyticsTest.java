/*
 * Drives the analytics plugins the way the game does, through PluginUtils.loadPlugin and
 * sendCommand. It checks the calls each plugin makes, read back from Game.log under names such as
 * FirebaseAnalytics, and the answers read back from Game.received. Each test starts from a newly
 * set-up SANActivity, and setMainActivity drops the plugins held for any earlier activity.
 */
package com.velverel;

import static org.junit.Assert.assertEquals;

import com.velverel.irzclash.SANActivity;
import com.velverel.plugin.PluginUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Firebase, AppsFlyer, TalkingData and Facebook's app events: the game's commands to the analytics plugins, as the services receive them. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * This is an unclosed JSON fragment. Each use closes params and the command with }}, and may
     * add fields such as success before that.
     */
    private static final String BUY = "'params':{'itemId':'gem','currency':'USD','price':0.99";

    @Before
    public void launch() {
        Robolectric.buildActivity(SANActivity.class).setup();
    }

    private static void send(String plugin, String... commands) {
        for (int i = 0; i < commands.length; i++) {
            // Requests get codes 0, 1, 2 and so on, in order, all with command 3. Because
            // sendCommand loads the plugin first, the first command also hands the plugin Create.
            PluginUtils.sendCommand(plugin, i, 3, commands[i]);
        }
    }

    @Test
    public void firebaseLogsTheEventAndAnswersThePendingRequest() {
        PluginUtils.loadPlugin("PluginFirebase");
        assertEquals("[setAutoInitEnabled true]", Game.log("FirebaseMessaging").toString());
        // Command 5 leaves request 40 waiting. It is answered only when request 41's baseachieved
        // event is logged, and 41 itself gets no answer.
        PluginUtils.sendCommand("PluginFirebase", 40, 5, null);
        PluginUtils.sendCommand("PluginFirebase", 41, 3, "{'ctype':'baseachieved','params':{'level':3}}");
        assertEquals("[logEvent level_up {level=3}]", Game.log("FirebaseAnalytics").toString());
        assertEquals("[result 40 0 null]", Game.received().toString());
    }

    @Test
    public void firebaseMapsEachCtypeAndAnswersOnePendingRequest() {
        // While 40 waits, the second command 5 (41) is answered 2 at once, so it is the first
        // answer received.
        PluginUtils.sendCommand("PluginFirebase", 40, 5, null);
        PluginUtils.sendCommand("PluginFirebase", 41, 5, null);
        // Of these eleven events, the overbuy with success 0 logs nothing, and register and login
        // give a single loginloading event between them. Userinfo logs a user property and an
        // event, and shop is logged under its own name.
        send("PluginFirebase", "{'ctype':'ggregistration','params':{'pf':'gp'}}",
                "{'ctype':'tutorial','params':{'gid':'t1'}}",
                "{'ctype':'prebuy'," + BUY + "}}",
                "{'ctype':'overbuy'," + BUY + ",'success':0}}",
                "{'ctype':'overbuy'," + BUY + ",'success':1}}",
                "{'ctype':'userinfo','params':{'uid':'u1'}}",
                "{'ctype':'dayretention','params':{'day':3}}",
                "{'ctype':'goldnums','params':{'gold':5}}",
                "{'ctype':'register','params':{'a':1}}",
                "{'ctype':'login','params':{'a':1}}",
                "{'ctype':'shop','params':{'a':1}}");
        assertEquals("[logEvent GP_ggregistration {ggregistration=gp}, logEvent tutorial_complete {content=t1}, "
                + "logEvent begin_checkout {currency=USD, item_id=gem, price=0.99}, "
                + "logEvent purchase {currency=USD, item_id=gem, price=0.99}, setUserProperty uid=u1, "
                + "logEvent GP_custom_active {uid=u1}, logEvent GP_custom_3dayretention {day=3}, "
                + "logEvent GP_custom_5Kgoldnumber {gold=5}, logEvent GP_custom_loginloading {a=1}, logEvent shop {a=1}]",
                Game.log("FirebaseAnalytics").toString());
        // Only the first three answers are checked: 41's answer 2, then 40's answer from the first
        // event, then an event answered under -1.
        assertEquals("[result 41 2 null, result 40 0 null, result -1 0 null]", Game.received().subList(0, 3).toString());
    }

    @Test
    public void appsflyerStartsTrackingAndReportsUserAndPurchase() {
        // Tracking starts on Create with the package name as the app id, since no appId is
        // configured. callKey 0 then sets the customer id, and PrePurchase becomes af_purchase
        // with the price as its revenue.
        send("PluginAppsflyer", "{'callKey':0,'uid':'u1'}", "{'event':'PrePurchase'," + BUY + "}}");
        assertEquals("[enableUninstallTracking 000000000000, init com.velverel.irzclash, "
                + "startTracking com.velverel.irzclash, setCustomerUserId u1, "
                + "trackEvent af_purchase {af_content_id=gem, af_currency=USD, af_revenue=0.99}]",
                Game.log("AppsFlyer").toString());
    }

    @Test
    public void appsflyerSendsGameAndCustomEventsButNotOtherPresets() {
        // callKey 5 is sent under its eventId, and without an eventId it sends nothing. The preset
        // PreUserLevel is not sent, while the plain event battle is.
        send("PluginAppsflyer", "{'callKey':5,'eventId':'e1','event':'PrePurchase','params':{'a':1}}",
                "{'callKey':5,'params':{'a':1}}",
                "{'event':'PreUserLevel','params':{'a':1}}",
                "{'event':'battle','params':{'a':1}}");
        // A plugin that the game configures before loading it inits with its appId.
        Robolectric.buildActivity(SANActivity.class).setup();
        // changeConfigs makes the plugin without loading it, so the appId is already set when
        // loadPlugin hands it Create.
        PluginUtils.changeConfigs("PluginAppsflyer", "{'appId':'A1'}");
        PluginUtils.loadPlugin("PluginAppsflyer");
        List<String> log = Game.log("AppsFlyer");
        // The sublist skips the three start entries from the first plugin's Create, the same three
        // the test above shows.
        assertEquals("[trackEvent e1 {a=1}, trackEvent battle {a=1}, enableUninstallTracking 000000000000, init A1, "
                + "startTracking com.velverel.irzclash]", log.subList(3, log.size()).toString());
    }

    @Test
    public void talkingDataReportsAccountRewardItemsMissionsAndEvents() {
        // The second callKey 0, for u2, only shows up as setLevel u1 6 on the account already set.
        // The reward number is logged as a float.
        send("PluginTalkingData", "{'callKey':0,'uid':'u1','sid':'s1','aType':'Anonymous','level':5}",
                "{'callKey':0,'uid':'u2','sid':'s2','aType':'facebook','level':6}",
                "{'callKey':1,'number':10,'reason':'quest'}",
                "{'callKey':2,'item':'sword','itemNumber':2,'itemPrice':9.5}",
                "{'callKey':3,'item':'sword','itemNumber':1}",
                "{'callKey':4,'taskType':'Begin','missionId':'m1'}",
                "{'callKey':4,'taskType':'Completed','missionId':'m1'}",
                "{'callKey':4,'taskType':'Failed','missionId':'m2','cause':'timeout'}",
                "{'callKey':5,'eventId':'e1','params':{'a':1}}");
        assertEquals("[init TALKING_DATA_APP_ID GooglePlay, setAccount u1, setGameServer u1 s1, setAccountType u1 TYPE3, "
                + "setLevel u1 5, setLevel u1 6, onReward 10.0 quest, onPurchase sword 2 9.5, onUse sword 1, onBegin m1, "
                + "onCompleted m1, onFailed m2 timeout, onEvent e1 {a=1}]", Game.log("TalkingData").toString());
    }

    @Test
    public void facebookAppEventsGoToTheirSdkEventsAndAlwaysAnswerZero() {
        // PrePaymentInfo with params 1 logs fb_success=1, while the last event, with 'x', logs
        // nothing.
        String[] events = {"{'event':'PreUserLevel','params':'5'}", "{'event':'PrePaymentInfo','params':1}",
                "{'event':'PreRegister','params':'google'}", "{'event':'PreTutorial','params':'intro'}",
                "{'event':'PrePurchase'," + BUY + "}}", "{'event':'PreAchievement','params':'boss'}",
                "{'event':'battle','params':{'won':'yes'}}", "{'event':'PrePaymentInfo','params':'x'}"};
        send("PluginFacebook", events);
        assertEquals("[logEvent fb_mobile_level_achieved {fb_level=5}, logEvent fb_mobile_add_payment_info {fb_success=1}, "
                + "logEvent fb_mobile_complete_registration {fb_registration_method=google}, "
                + "logEvent fb_mobile_tutorial_completion {fb_content_id=intro, fb_success=1}, "
                + "logPurchase 0.99 USD {fb_content_id=gem}, logEvent fb_mobile_achievement_unlocked {fb_description=boss}, "
                + "logEvent battle {won=yes}]", Game.log("AppEventsLogger").toString());
        List<String> answers = new ArrayList<>();
        // Every event is answered 0 under its own request code, including the one that logs
        // nothing.
        for (int i = 0; i < events.length; i++) {
            answers.add("result " + i + " 0 null");
        }
        assertEquals(answers, Game.received());
    }
}
