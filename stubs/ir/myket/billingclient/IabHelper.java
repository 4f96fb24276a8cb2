// Stand-in for the Myket in-app billing client's IabHelper: a store kept in this process. It answers unpaid
// (a purchase is cancelled, nothing is owned) unless a test's own call sets it paid, adds owned purchases or SKU
// details. Every answer is posted to the main looper, as the real client does; each call is logged (tag MyketBilling).
package ir.myket.billingclient;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ir.myket.billingclient.util.IabResult;
import ir.myket.billingclient.util.Inventory;
import ir.myket.billingclient.util.Purchase;
import ir.myket.billingclient.util.SkuDetails;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Answers come from the static store in this process, and no Myket app or billing service is
 * contacted, unlike the real helper, which binds to the store's service.
 */
public class IabHelper {
    private static final String TAG = "MyketBilling";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    // The store: owned (paid, not consumed) purchases and SKU details by sku, shared by every helper.
    private static boolean paid;
    private static int orders;
    private static KeyPair storeKey;
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final Map<String, SkuDetails> skuDetails = new LinkedHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The public key is ignored, so purchases are never checked against it; the real helper
     * verifies each purchase's signature with this key.
     */
    public IabHelper(Context context, String base64PublicKey) {
        Log.i(TAG, "IabHelper " + context.getPackageName());
    }

    public void enableDebugLogging(boolean enable) {
        Log.i(TAG, "enableDebugLogging " + enable);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        Log.i(TAG, "startSetup");
        handler.post(() -> listener.onIabSetupFinished(new IabResult(0, "Setup successful.")));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        Map<String, SkuDetails> details = new LinkedHashMap<>();
        if (querySkuDetails) {
            List<String> skus = new ArrayList<>(owned.keySet());
            if (moreSkus != null) {
                skus.addAll(moreSkus);
            }
            for (String sku : skus) {
                if (skuDetails.containsKey(sku)) {
                    details.put(sku, skuDetails.get(sku));
                }
            }
        }
        final Inventory inv = new Inventory(owned, details);
        Log.i(TAG, "queryInventoryAsync " + querySkuDetails + " " + moreSkus + " -> owned " + owned.keySet()
                + ", details " + details.keySet());
        handler.post(() -> listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv));
    }

    /**
     * No purchase screen is started and the activity is unused; the real flow opens Myket's
     * purchase activity and reports its result after that activity returns.
     */
    public void launchPurchaseFlow(Activity act, String sku, final OnIabPurchaseFinishedListener listener,
            String developerPayload) {
        final IabResult result;
        Purchase purchase = null;
        if (owned.containsKey(sku)) {
            result = new IabResult(7, "Item already owned.");
        } else if (!paid) {
            result = new IabResult(1, "User canceled.");
        } else {
            purchase = newPurchase(sku, developerPayload);
            owned.put(sku, purchase);
            result = new IabResult(0, "Success");
        }
        Log.i(TAG, "launchPurchaseFlow " + sku + " " + developerPayload + " -> " + result.getMessage()
                + (purchase != null ? " " + purchase.getOriginalJson() : ""));
        final Purchase answer = purchase;
        handler.post(() -> listener.onIabPurchaseFinished(result, answer));
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        Purchase mine = owned.get(purchase.getSku());
        final IabResult result;
        if (mine != null && mine.getOriginalJson().equals(purchase.getOriginalJson())) {
            owned.remove(purchase.getSku());
            result = new IabResult(0, "Successful consume of sku " + purchase.getSku());
        } else {
            result = new IabResult(8, "Item not owned: " + purchase.getSku());
        }
        Log.i(TAG, "consumeAsync " + purchase.getSku() + " -> " + result.getMessage());
        handler.post(() -> listener.onConsumeFinished(purchase, result));
    }

    // A new order, signed with the store's own key.
    private static Purchase newPurchase(String sku, String developerPayload) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "MYKET." + (++orders));
            json.put("productId", sku);
            json.put("developerPayload", developerPayload);
            json.put("purchaseTime", System.currentTimeMillis());
            String text = json.toString();
            if (storeKey == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                storeKey = generator.generateKeyPair();
            }
            // Signed with a key made in this process, so the signature will not verify under the
            // app's own public key.
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(storeKey.getPrivate());
            signer.update(text.getBytes(StandardCharsets.UTF_8));
            return new Purchase(text, Base64.getEncoder().encodeToString(signer.sign()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Test-side calls: the buyer's part.
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static Purchase addOwnedPurchase(String sku, String developerPayload) {
        Purchase purchase = newPurchase(sku, developerPayload);
        owned.put(sku, purchase);
        return purchase;
    }

    public static void setSkuDetails(String sku, String price) {
        skuDetails.put(sku, new SkuDetails(sku, price));
    }

    public static void resetStore() {
        paid = false;
        owned.clear();
        skuDetails.clear();
    }
}
