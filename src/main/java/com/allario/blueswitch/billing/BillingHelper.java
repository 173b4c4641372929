/*
 * Adapts Play's BillingClient to callbacks with its own BillingResult, Inventory and Purchase
 * types. startSetup must finish before any query or launch, since they use the client it creates.
 * A purchase flow stores its listener and SKU, asks for the product details and opens the billing
 * screen. The answer returns through onPurchasesUpdated, which keeps only purchases whose signed
 * JSON verifies with the public key. finish then hands the result to the stored listener on the
 * main looper. Only one flow can be pending, because a new launch replaces the stored listener and
 * SKU.
 */
package com.allario.blueswitch.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.List;

/**
 * The old screens' billing calls over Play's BillingClient. A purchase counts only when its
 * signature verifies against the public key given; results arrive on the main thread.
 */
public class BillingHelper implements PurchasesUpdatedListener {

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    private final Context context;
    private final String publicKey;
    /**
     * Every listener call is posted through this main-looper handler, so listeners may touch
     * views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BillingClient client;
    /**
     * Holds either listener type; finish dispatches on its runtime type.
     */
    private Object pendingListener;
    private String pendingSku;

    public BillingHelper(Context context, String base64PublicKey) {
        // Keeps the application context, so the helper holds no activity.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    /** Connects to Play; a client that is already connected is kept and reported set up. */
    public void startSetup(final SetupFinishedListener listener) {
        if (client != null && client.isReady()) {
            // Code 0 is the success code that BillingResult.isSuccess checks for.
            handler.post(() -> listener.onSetupFinished(new BillingResult(0, "Setup successful.")));
            return;
        }
        if (client != null) {
            // An unready client is ended before a fresh one replaces it.
            client.endConnection();
        }
        // This helper is registered as the purchases listener, so flow outcomes arrive in
        // onPurchasesUpdated.
        client = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult r) {
                handler.post(() -> listener.onSetupFinished(map(r)));
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public void queryInventoryAsync(final List<String> skus, final QueryInventoryListener listener) {
        // Needs the client created by startSetup; before that, client is null.
        client.queryPurchasesAsync(BillingClient.SkuType.INAPP, (r, list) -> {
            // Filtering runs on the billing callback thread; only the listener call moves to the
            // main thread.
            final Inventory inventory = verified(list, skus);
            handler.post(() -> listener.onQueryInventoryFinished(map(r), inventory));
        });
    }

    /** Answers with the first requested SKU owned, or null when none is. */
    public void queryPurchases(final List<String> skus, final PurchaseFinishedListener listener) {
        queryInventoryAsync(skus, (result, inventory) -> {
            Purchase owned = null;
            // Walks the requested SKUs in order and keeps the first one owned: for ["a", "b"] with
            // only "b" owned, "a" gives null and "b" is kept.
            for (String sku : skus) {
                if (owned == null) owned = inventory.getPurchase(sku);
            }
            // Already on the main thread, since the inner listener was posted there.
            listener.onPurchaseFinished(result, owned);
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String payload) {
        launch(activity, sku, listener);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   QueryInventoryListener listener, String payload) {
        launch(activity, sku, listener);
    }

    /** BillingClient needs no activity results. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void launch(final Activity activity, String sku, Object listener) {
        if (client == null || !client.isReady()) {
            // Thrown to the caller at once, not passed to the listener.
            throw new IllegalStateException("Billing is not ready.");
        }
        pendingListener = listener;
        pendingSku = sku;
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(sku)).setType(BillingClient.SkuType.INAPP).build();
        client.querySkuDetailsAsync(params, (r, details) -> {
            if (r.getResponseCode() != 0 || details == null || details.isEmpty()) {
                // A failed query passes on its own code; an empty answer becomes code 4 with "Item
                // unavailable.".
                finish(r.getResponseCode() != 0 ? map(r) : new BillingResult(4, "Item unavailable."), new Inventory());
                return;
            }
            com.android.billingclient.api.BillingResult launched = client.launchBillingFlow(activity,
                    BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build());
            // Success here only means the billing screen opened; the outcome arrives later in
            // onPurchasesUpdated.
            if (launched.getResponseCode() != 0) {
                finish(map(launched), new Inventory());
            }
        });
    }

    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult r,
                                   List<com.android.billingclient.api.Purchase> list) {
        // Checked only against the pending SKU, so other products in the update are ignored.
        Inventory inventory = verified(list, Collections.singletonList(pendingSku));
        BillingResult result = map(r);
        // A success code without a verified purchase of the pending SKU reaches the listener as
        // -1003.
        if (result.isSuccess() && !inventory.hasPurchase(pendingSku)) {
            result = new BillingResult(-1003, "Purchase not completed or signature not verified.");
        }
        finish(result, inventory);
    }

    private void finish(final BillingResult result, final Inventory inventory) {
        // Copied before clearing so the posted call still reaches this flow's listener, while a
        // later update finds no listener.
        final Object listener = pendingListener;
        final String sku = pendingSku;
        pendingListener = null;
        handler.post(() -> {
            // With no pending listener neither branch matches and the result is dropped.
            if (listener instanceof PurchaseFinishedListener) {
                ((PurchaseFinishedListener) listener).onPurchaseFinished(result, inventory.getPurchase(sku));
            } else if (listener instanceof QueryInventoryListener) {
                ((QueryInventoryListener) listener).onQueryInventoryFinished(result, inventory);
            }
        });
    }

    /** Completed purchases of the given SKUs whose signature verifies. */
    private Inventory verified(List<com.android.billingclient.api.Purchase> list, List<String> skus) {
        Inventory inventory = new Inventory();
        if (list == null) return inventory;
        for (com.android.billingclient.api.Purchase p : list) {
            // Purchases not yet completed, and those whose signature does not verify, are skipped.
            if (p.getPurchaseState() != com.android.billingclient.api.Purchase.PurchaseState.PURCHASED
                    || !verify(p.getOriginalJson(), p.getSignature())) continue;
            for (String sku : p.getSkus()) {
                // A purchase holding several SKUs adds an entry for each requested one.
                if (skus.contains(sku)) inventory.purchases.put(sku, new Purchase(sku));
            }
        }
        return inventory;
    }

    private boolean verify(String json, String signature) {
        // Any failure, such as a malformed key or signature, counts as not verified.
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            // The signature covers the UTF-8 bytes of the purchase JSON exactly as Play returned
            // it.
            s.update(json.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    private static BillingResult map(com.android.billingclient.api.BillingResult r) {
        return new BillingResult(r.getResponseCode(), r.getDebugMessage());
    }
}
