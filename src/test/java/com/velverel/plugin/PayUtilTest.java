/*
 * Calls PayUtil.getDataFromServer against PayServer, a local HTTP server for tests: /generate
 * returns the invoice JSON, a path that answers with an error or does not exist gives the "Http
 * Request error" failure object, and an order without "lan" gives null.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velverel.servers.PayServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayUtilTest {
    @Test
    public void serversJsonOrFailOrNull() throws Exception {
        PayServer server = new PayServer();
        JSONObject order = new JSONObject("{\"product\":\"gem1\",\"uid\":\"u\",\"sid\":\"s\",\"plat\":\"a\",\"ext\":\"\",\"lan\":\"fa\"}");
        try {
            assertEquals("{\"invoice\":\"u.1\",\"product\":\"gem1\"}",
                    PayUtil.getDataFromServer(order, 0, server.url("/generate"), "7", "google").toString());
            String fail = "{\"isFail\":true,\"reason\":\"Http Request error\"}";
            assertEquals(fail, PayUtil.getDataFromServer(order, 0, server.url("/verify"), "7", "google").toString());
            assertEquals(fail, PayUtil.getDataFromServer(order, 0, server.url("/none"), "7", "google").toString());
            // With "lan" removed the same /generate request returns null.
            order.remove("lan");
            assertNull(PayUtil.getDataFromServer(order, 0, server.url("/generate"), "7", "google"));
        } finally {
            // Stopped in finally so the server ends even when an assertion fails.
            server.stop();
        }
    }
}
