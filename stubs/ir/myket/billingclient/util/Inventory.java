// Stand-in for the Myket billing client's Inventory: a copy of the store's owned purchases and SKU details.
package ir.myket.billingclient.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases;
    private final Map<String, SkuDetails> skuDetails;

    public Inventory(Map<String, Purchase> purchases, Map<String, SkuDetails> skuDetails) {
        this.purchases = new HashMap<>(purchases);
        this.skuDetails = new HashMap<>(skuDetails);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    // Only this copy forgets it; the store still owns it until it is consumed.
    public void erasePurchase(String sku) {
        purchases.remove(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
