/*
 * Holds process-wide static state shared by the screens: the application context, the remove-ads
 * flag and an ad counter. setContext must run before any method that reads preferences or
 * resources or sends broadcasts, since they all go through appContext. Devices live as one JSON
 * string in private preferences, and the selected device is a stored index into that list, so each
 * device call reloads, edits and rewrites the whole list. The billing handlers set
 * removeAdsPurchased, which checkGdprConsent reads before it decides whether to prompt or to
 * broadcast.
 */
package com.allario.blueswitch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allario.blueswitch.billing.BillingResult;
import com.allario.blueswitch.billing.Inventory;
import com.allario.blueswitch.billing.Purchase;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.consent.form.ConsentFormDialog;
import model.RelayDevice;

/**
 * App-wide state and helpers: the stored devices and their selection, resource strings, the
 * remove-ads purchase flag and the consent prompt.
 */
public class BlueSwitchHelper {

    /**
     * The one in-app product; every billing handler tests purchases against this id.
     */
    static final String REMOVE_ADS_SKU = "com.allario.blueswitch.removeads";

    /**
     * Null until setContext runs, so preference, resource and broadcast calls cannot work before
     * it.
     */
    public static Context appContext;
    /**
     * handlePurchase and handleInventory write it only on a successful result, while
     * handlePurchases always overwrites it.
     */
    public static boolean removeAdsPurchased = false;
    /**
     * Counts calls to shouldShowAd for the life of the process and is never reset.
     */
    private static int adCounter = 0;

    public static void setContext(Context context) {
        appContext = context;
    }

    private static SharedPreferences preferences() {
        return appContext.getSharedPreferences("BlueSwitch", Context.MODE_PRIVATE);
    }

    public static String getResourceString(int id) {
        return appContext.getString(id);
    }

    public static String getAppName() {
        return getResourceString(R.string.app_name);
    }

    public static int dpToPx(int dp) {
        // Scales by display density and rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5, which rounds to 28.
        return Math.round(dp * appContext.getResources().getDisplayMetrics().density);
    }

    public static void savePreferenceInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    /**
     * Devices are kept as a JSON array; a missing or unreadable list gives an empty one.
     */
    public static List<RelayDevice> loadDevices() {
        List<RelayDevice> devices = new ArrayList<>();
        try {
            // An absent key reads as an empty JSON array, so a first run yields an empty list
            // rather than an exception.
            JSONArray array = new JSONArray(preferences().getString("BleDevices", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // optString gives an empty string for a missing key, so entries lacking a field
                // still load.
                RelayDevice d = new RelayDevice(o.optString("defaultName"), o.optString("name"), o.optString("address"));
                // Passing the constructor's default as the fallback keeps that password when the
                // stored entry has none; relayCount likewise falls back to 8.
                d.setPassword(o.optString("password", d.getPassword()));
                d.setRelayCount(o.optInt("relayCount", 8));
                d.setRelay1Name(o.optString("relay1Name"));
                d.setRelay2Name(o.optString("relay2Name"));
                d.setRelay3Name(o.optString("relay3Name"));
                d.setRelay4Name(o.optString("relay4Name"));
                d.setRelay5Name(o.optString("relay5Name"));
                d.setRelay6Name(o.optString("relay6Name"));
                d.setRelay7Name(o.optString("relay7Name"));
                d.setRelay8Name(o.optString("relay8Name"));
                devices.add(d);
            }
        } catch (Exception e) {
            // A malformed entry stops the loop here, so the devices read before it are returned
            // and the rest are dropped.
            e.printStackTrace();
        }
        return devices;
    }

    public static void saveDevices(List<RelayDevice> devices) {
        JSONArray array = new JSONArray();
        try {
            for (RelayDevice d : devices) {
                array.put(new JSONObject().put("defaultName", d.getDefaultName()).put("name", d.getName())
                        .put("address", d.getAddress()).put("password", d.getPassword())
                        .put("relayCount", d.getRelayCount())
                        .put("relay1Name", d.getRelay1Name()).put("relay2Name", d.getRelay2Name())
                        .put("relay3Name", d.getRelay3Name()).put("relay4Name", d.getRelay4Name())
                        .put("relay5Name", d.getRelay5Name()).put("relay6Name", d.getRelay6Name())
                        .put("relay7Name", d.getRelay7Name()).put("relay8Name", d.getRelay8Name()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even after an exception, so the entries built before the failure replace the whole
        // stored list.
        preferences().edit().putString("BleDevices", array.toString()).apply();
    }

    private static int selectedIndex() {
        // Defaults to 0, the first device, when nothing has been selected.
        return preferences().getInt("SelectedBleDeviceIndex", 0);
    }

    public static RelayDevice getSelectedDevice() {
        List<RelayDevice> devices = loadDevices();
        int index = selectedIndex();
        // An index outside the list, including any index when the list is empty, gives null
        // instead of throwing.
        return index >= 0 && index < devices.size() ? devices.get(index) : null;
    }

    public static void updateSelectedDevice(RelayDevice device) {
        List<RelayDevice> devices = loadDevices();
        int index = selectedIndex();
        // A null device or a stale index changes nothing.
        if (device != null && index >= 0 && index < devices.size()) {
            devices.set(index, device);
            saveDevices(devices);
        }
    }

    public static void deleteDevice() {
        List<RelayDevice> devices = loadDevices();
        int index = selectedIndex();
        if (index >= 0 && index < devices.size()) {
            devices.remove(index);
            saveDevices(devices);
        }
        // Reset to 0 whether or not a device was removed, so the first remaining device becomes
        // the selection.
        savePreferenceInt("SelectedBleDeviceIndex", 0);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A device without a location service counts as location off.
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }

    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(getResourceString(R.string.OK), null).show();
    }

    /**
     * True on every third call, so only every third chance shows an ad.
     */
    public static boolean shouldShowAd() {
        adCounter++;
        // Calls 1 and 2 return false, call 3 returns true, then calls 6, 9 and so on.
        return adCounter % 3 == 0;
    }

    public static List<String> getSkuList() {
        // Returns a fresh mutable list, so callers may add to it without touching the constant.
        return new ArrayList<>(Collections.singletonList(REMOVE_ADS_SKU));
    }

    public static void handlePurchase(BillingResult result, Purchase purchase) {
        // A failed result leaves the flag alone; a success with a null purchase or another SKU
        // clears it.
        if (result.isSuccess()) {
            removeAdsPurchased = purchase != null && REMOVE_ADS_SKU.equals(purchase.getSku());
        }
    }

    public static void handleInventory(BillingResult result, Inventory inventory) {
        if (result.isSuccess()) {
            // A successful query that lacks the SKU clears a flag set earlier.
            removeAdsPurchased = inventory != null && inventory.hasPurchase(REMOVE_ADS_SKU);
        }
    }

    /**
     * The flag follows whether a completed purchase holds the remove-ads product. A purchase not
     * yet acknowledged is acknowledged, and the screens are told to check the state again.
     */
    public static void handlePurchases(List<com.android.billingclient.api.Purchase> purchases, BillingClient billingClient) {
        // Starts false, so a list with no completed remove-ads purchase, including an empty list,
        // clears the flag.
        boolean purchased = false;
        for (com.android.billingclient.api.Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED
                    && purchase.getSkus().contains(REMOVE_ADS_SKU)) {
                purchased = true;
                // Already acknowledged purchases send no broadcast; otherwise the recheck
                // broadcast goes out from the acknowledgement callback whatever its result.
                if (!purchase.isAcknowledged()) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken()).build(),
                            billingResult -> sendNotification("VSCheckIapStateNotification"));
                }
            }
        }
        // Set once after the whole list is read, so one matching purchase anywhere in it is
        // enough.
        removeAdsPurchased = purchased;
    }

    /**
     * Asks for ad consent where it is still unknown in the EEA, or always when forced. Otherwise
     * the screens are told that ads may be requested.
     */
    public static void checkGdprConsent(Activity activity, Boolean force) {
        // Owners of the remove-ads product get neither the form nor the broadcast.
        if (removeAdsPurchased) return;
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        // force is unboxed here, so callers must pass a non-null value.
        if (force || (consentInformation.getConsentStatus() == ConsentStatus.UNKNOWN
                && consentInformation.isRequestLocationInEeaOrUnknown())) {
            new ConsentFormDialog(activity).show();
        } else {
            sendNotification("VSGdprIntAdsNotification");
        }
    }

    /**
     * Every app message uses the one action with its name in the "message" extra, and receivers
     * tell messages apart by that extra.
     */
    public static void sendNotification(String message) {
        LocalBroadcastManager.getInstance(appContext)
                .sendBroadcast(new Intent("VSNotificationCenter").putExtra("message", message));
    }
}
