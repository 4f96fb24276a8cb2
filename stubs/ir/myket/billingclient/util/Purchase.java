// Stand-in for the Myket billing client's Purchase: the store's JSON for an order and its signature.
package ir.myket.billingclient.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only productId and developerPayload are read from the JSON; the real class also exposes the
 * order id, purchase time and token.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String developerPayload;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.sku = json.getString("productId");
        this.developerPayload = json.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    public String getSignature() {
        return signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
