/*
 * Runs PluginCafe's Myket billing against a local PayServer and the IabHelper store, whose state
 * is reset before each test. configure hands the plugin its keys, its products and the server's
 * generate and verify urls, then idles the main looper. A purchase is command 0 and the product
 * list is command 3, and Game.await waits until the given answer is received.
 */
package com.velverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velverel.irzclash.SANActivity;
import com.velverel.plugin.PluginUtils;
import com.velverel.servers.PayServer;

import ir.myket.billingclient.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Myket billing (PluginCafe) against the pay server stand-in; its invoices are "<uid>.<order number>". */
@RunWith(RobolectricTestRunner.class)
public class CafeTest {
    private static final String ORDER = "{\"product\":\"gem1\",\"uid\":\"u\",\"sid\":\"s\",\"plat\":\"android\"}";
    private PayServer server;

    @Before
    public void start() throws Exception {
        IabHelper.resetStore();
        server = new PayServer();
        Robolectric.buildActivity(SANActivity.class).setup();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void configure(String generatePath) {
        // There are two products but only one name: gem1 is listed under Gems, and gem2 under its
        // own id, as the product list answer shows.
        PluginUtils.changeConfigs("PluginCafe", "{\"secret\":\"k\",\"clientId\":7,\"products\":[\"gem1\",\"gem2\"],"
                + "\"productNames\":[\"Gems\"],\"generateUrl\":\"" + server.url(generatePath)
                + "\",\"verifyUrl\":\"" + server.url("/verify") + "\"}");
        shadowOf(Looper.getMainLooper()).idle(); // the store's setup and first inventory query end
    }

    @Test
    public void productListAndPaidPurchaseVerifiedAndConsumed() {
        IabHelper.setSkuDetails("gem1", "$1");
        IabHelper.setPaid(true);
        configure("/generate");
        PluginUtils.sendCommand("PluginCafe", 1, 3, null);
        // No price is set in the store for gem2, so its entry is empty.
        assertEquals("[result 1 0 {\"NEW_ENGINE_Gems\":\"$1\",\"gem2\":\"\"}]", Game.received().toString());

        PluginUtils.sendCommand("PluginCafe", 2, 0, ORDER);
        assertEquals("result 2 0 null", Game.await("result 2"));
        String billing = Game.log("MyketBilling").toString();
        assertTrue(billing, billing.contains("launchPurchaseFlow gem1 {\"invoice\":\"u.1\"} -> Success"));
        assertTrue(billing, billing.contains("consumeAsync gem1 -> Successful"));
        // The inventory is queried only once, at setup; the purchase does not query it again.
        assertEquals(billing.indexOf("queryInventoryAsync"), billing.lastIndexOf("queryInventoryAsync"));
    }

    @Test
    public void notConfiguredBusyServerErrorAndUnpaid() {
        // With only a verify url the plugin counts as not configured, so the product list answers
        // 1.
        PluginUtils.changeConfigs("PluginCafe", "{\"verifyUrl\":\"" + server.url("/verify") + "\"}");
        PluginUtils.sendCommand("PluginCafe", 1, 3, null);
        assertEquals("[result 1 1 null]", Game.received().toString());

        configure("/none");
        // The /none path gives the generate call an http error. Request 3, sent while 2 is still
        // running, is answered 2 at once, ahead of 2's answer 4 with its reason.
        PluginUtils.sendCommand("PluginCafe", 2, 0, ORDER);
        PluginUtils.sendCommand("PluginCafe", 3, 0, ORDER);
        assertEquals("result 3 2 null", Game.await("result 3"));
        assertEquals("result 2 4 {\"reason\":\"http error\"}", Game.await("result 2"));

        configure("/generate");
        // The store's paid flag is not set in this test, so the purchase ends with 4 and no
        // reason.
        PluginUtils.sendCommand("PluginCafe", 4, 0, ORDER);
        assertEquals("result 4 4 null", Game.await("result 4"));
    }

    @Test
    public void ownedPurchaseFoundAtSetupIsVerifiedAndConsumedAndPlainInvoice() {
        // An owned purchase with a forged invoice is found at setup and answered under -1 with 4.
        // It is still consumed, as the gem1 consume in the log checks.
        IabHelper.addOwnedPurchase("gem1", "{\"invoice\":\"forged\"}");
        IabHelper.setPaid(true);
        configure("/invoice");
        assertEquals("result -1 4 null", Game.await("result -1"));

        // Buying gem2 through the /invoice generate path still gets invoice u.1.
        PluginUtils.sendCommand("PluginCafe", 5, 0, ORDER.replace("gem1", "gem2"));
        assertEquals("result 5 0 null", Game.await("result 5"));
        String billing = Game.log("MyketBilling").toString();
        assertTrue(billing, billing.contains("launchPurchaseFlow gem2 {\"invoice\":\"u.1\"} -> Success"));
        assertTrue(billing, billing.contains("consumeAsync gem1 -> Successful"));
        assertTrue(billing, billing.contains("consumeAsync gem2 -> Successful"));
    }
}
