/*
 * Checks the browser-based purchases of PluginMol and PluginPaypal. Before each test SANActivity
 * is started and both plugins get a purchaseUrl under PAGES. order() sends a purchase command and
 * takes the dialog it opened; the test then drives that dialog's WebViewClient by hand (page
 * starts, load and SSL errors) or clicks its buttons, and checks the results the game got through
 * Game.received.
 */
package com.velverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.velverel.irzclash.R;
import com.velverel.irzclash.SANActivity;
import com.velverel.lib.WebViewDialog;
import com.velverel.plugin.PluginUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Mol and Paypal pay in WebViewDialog; the test plays the browser engine's page loads through its WebViewClient. */
@RunWith(RobolectricTestRunner.class)
public class WebPaymentTest {
    private static final String PAGES = "https://pay.example/";

    @Before
    public void start() {
        Robolectric.buildActivity(SANActivity.class).setup();
        PluginUtils.changeConfigs("PluginMol", "{\"purchaseUrl\":\"" + PAGES + "mol\"}");
        PluginUtils.changeConfigs("PluginPaypal", "{\"purchaseUrl\":\"" + PAGES + "paypal\"}");
    }

    /** The game's order to plugin, and the dialog last opened. */
    private static Dialog order(String plugin, int requestCode) {
        // The order fields that both plugins copy into the purchase URL.
        PluginUtils.sendCommand(plugin, requestCode, 0, "{\"product\":\"p1\",\"uid\":\"u1\",\"sid\":\"s1\",\"plat\":\"a\"}");
        return ShadowDialog.getLatestDialog();
    }

    private static WebView web(Dialog dialog) {
        return dialog.findViewById(R.id.webview);
    }

    private static void pageStarted(Dialog dialog, String page) {
        shadowOf(web(dialog)).getWebViewClient().onPageStarted(web(dialog), PAGES + page, null);
    }

    @Test
    public void molAndPaypalPaymentsSucceed() {
        Dialog mol = order("PluginMol", 1);
        // Mol appends uid, product, plat, game=1, sid and func=mol to its purchaseUrl.
        assertEquals(PAGES + "mol?uid=u1&product=p1&plat=a&game=1&sid=s1&func=mol", shadowOf(web(mol)).getLastLoadedUrl());
        // A page named success.html closes the Mol dialog and answers status 0.
        pageStarted(mol, "success.html");
        Dialog paypal = order("PluginPaypal", 2);
        // Paypal names the platform "platform", sends game=0 and no func; its success page is
        // success.php.
        assertEquals(PAGES + "paypal?uid=u1&product=p1&platform=a&game=0&sid=s1", shadowOf(web(paypal)).getLastLoadedUrl());
        pageStarted(paypal, "success.php");
        assertFalse(mol.isShowing() || paypal.isShowing());
        assertEquals("[result 1 0 null, result 2 0 null]", Game.received().toString());
    }

    @Test
    public void busyOtherPageFailCancelCloseAndBack() {
        Dialog mol = order("PluginMol", 1);
        // A second Mol order while one is open is answered at once with status 2 ("result 2 2
        // null").
        order("PluginMol", 2);
        // Any other page leaves the dialog open.
        pageStarted(mol, "card.html");
        assertTrue(mol.isShowing());
        // fail.html closes it with status 4 and reason "request format error"; Paypal's
        // cancel.html below gives the same answer.
        pageStarted(mol, "fail.html");
        Dialog paypal = order("PluginPaypal", 3);
        pageStarted(paypal, "cancel.html");
        assertFalse(mol.isShowing() || paypal.isShowing());

        Button close = order("PluginPaypal", 4).findViewById(R.id.close);
        assertEquals("Close", close.getText().toString());
        // The close button answers status 2 with "usercancel".
        close.performClick();
        Dialog back = order("PluginMol", 5);
        shadowOf(web(back)).pushEntryToHistory(PAGES + "mol"); // the pages the engine has shown: one to step back to
        shadowOf(web(back)).pushEntryToHistory(PAGES + "card.html");
        // With a page to step back to, back stays in the dialog; with none, the second press
        // closes it with "usercancel".
        back.findViewById(R.id.back).performClick();
        assertTrue(back.isShowing());
        back.findViewById(R.id.back).performClick();
        assertFalse(back.isShowing());
        String failed = " 4 {\"reason\":\"request format error\"}, result ";
        assertEquals("[result 2 2 null, result 1" + failed + "3" + failed + "4 2 usercancel, result 5 2 usercancel]",
                Game.received().toString());
    }

    @Test
    public void loadAndCertificateErrorsCloseAndBadParamsAnswer4() {
        Dialog mol = order("PluginMol", 1);
        // A load error closes the dialog and answers 2 "usercancel"; an SSL error does the same
        // for Paypal.
        shadowOf(web(mol)).getWebViewClient().onReceivedError(web(mol), WebViewClient.ERROR_HOST_LOOKUP, "no host", PAGES);
        Dialog paypal = order("PluginPaypal", 2);
        shadowOf(web(paypal)).getWebViewClient().onReceivedSslError(web(paypal), new SslErrorHandler(), null);
        assertFalse(mol.isShowing() || paypal.isShowing());
        // A dialog with no delegate still closes on an SSL error, and a later load error on it
        // throws nothing and answers nothing.
        WebViewDialog alone = new WebViewDialog(mol.getContext(), PAGES, null, true); // no delegate to tell
        alone.show();
        WebViewClient client = shadowOf(web(alone)).getWebViewClient();
        client.onReceivedSslError(web(alone), new SslErrorHandler(), null);
        assertFalse(alone.isShowing());
        client.onReceivedError(web(alone), WebViewClient.ERROR_HOST_LOOKUP, "no host", PAGES);
        // An order without uid, sid and plat is answered status 4 with "JSON format error".
        PluginUtils.sendCommand("PluginMol", 3, 0, "{\"product\":\"p1\"}");
        // The errors above leave nothing blocking a new Mol order, which opens a dialog and has no
        // answer yet.
        assertTrue(order("PluginMol", 4).isShowing());
        assertEquals("[result 1 2 usercancel, result 2 2 usercancel, result 3 4 {\"reason\":\"JSON format error\"}]",
                Game.received().toString());
    }
}
