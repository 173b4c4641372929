/*
 * Scans for Bluetooth LE devices, lists them, and saves the one the user taps as a new RelayDevice
 * before finishing. It also shows an adaptive AdMob banner, with a local fallback banner, unless
 * the remove-ads in-app purchase is owned. onCreate binds VSService, gets the Bluetooth adapter,
 * sets up the ad views, installs the list adapter in setupBluetooth and connects billing. onResume
 * and the scan button go through onClickScan, which checks and requests permissions; granted
 * requests (code 333) come back through onRequestPermissionsResult into startScan. startScan runs
 * a ten-second scan that feeds DeviceListAdapter through leScanCallback. The scanning flag, the
 * adapter and BlueSwitchHelper.removeAdsPurchased are shared between these paths, and the flag
 * decides whether updateAdVisibility hides the ad or rebuilds it.
 */
package com.allario.blueswitch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import com.google.android.gms.ads.initialization.InitializationStatus;

import model.RelayDevice;

public class VSScannerActivity extends ListActivity implements PurchasesUpdatedListener {

    /**
     * Holds the location-service dialog from startScan, so the next startScan can dismiss it
     * before building another one.
     */
    AlertDialog dialog;
    /**
     * Static, so it is set by whichever instance ran onCreate last, using the application
     * context's package name.
     */
    public static String appPackageName;
    LinearLayout topLayout;
    /**
     * privateBannerLayout is the fallback shown when an ad fails to load and hidden when one
     * loads; adContainer is sized to the ad height by resizeAdContainer.
     */
    RelativeLayout privateBannerLayout, adContainer;
    ImageView privateBannerImage;
    ProgressBar progressBar;
    /**
     * Starts as the view from the layout; reloadAdBanner replaces it with a newly built AdView
     * each time it runs.
     */
    AdView adView;
    /**
     * Created in setupBillingClient with this activity as its PurchasesUpdatedListener; it is null
     * until then.
     */
    private BillingClient billingClient;
    /**
     * Created in onCreate on the main thread, so the scan timeout posted by startScan also runs on
     * the main thread.
     */
    private Handler handler;
    private DeviceListAdapter adapter;
    /**
     * True from startLeScan until the timeout runnable or a list click stops the scan; the timeout
     * checks it, so a scan already stopped by a click is not stopped again.
     */
    private boolean scanning;
    /**
     * onCreate finishes the activity when this stays null, so the scan code later uses it without
     * a null check.
     */
    private BluetoothAdapter bluetoothAdapter;
    private VSService service;
    private Button scanButton;
    private String logTag = "VSScannerActivity";
    /**
     * Counts the automatic scans started from onResume; onResume stops starting them at five.
     */
    int resumeCount = 0;

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // The adapter backs the ListView, so rows are added and the list refreshed on the UI
            // thread; addDevice drops repeat reports of the same device, so only its first RSSI
            // and scan record are kept.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.addDevice(device, rssi, scanRecord);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    private void reloadAdBanner()
    {
        // The old AdView is removed and destroyed and a new one is built at the current adaptive
        // size, because an AdView takes its ad size only once. It reuses the old view's layout
        // params, id and parent, so the new view sits exactly where the old one was.
        VSScannerActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                // Any exception here is swallowed, so a failed rebuild leaves the banner area as
                // it was.
                try {
                    // Does nothing once remove-ads is owned, so updateAdVisibility can call this
                    // without checking the flag first.
                    if(adView != null && !BlueSwitchHelper.removeAdsPurchased)
                    {
                        // The container is resized before the view is swapped, so the new banner's
                        // height fits it.
                        resizeAdContainer();
                        AdSize adSize = getAdSize();
                        RelativeLayout.LayoutParams adLayoutParams = (RelativeLayout.LayoutParams) adView.getLayoutParams();
                        RelativeLayout parent = (RelativeLayout) adView.getParent();
                        // The parent and layout params are read before removal, because the old
                        // view no longer has a parent after removeView.
                        parent.removeView(adView);
                        adView.destroy();
                        adView = null;
                        adView = new AdView(VSScannerActivity.this);
                        adView.setAdSize(adSize);
                        adView.setAdUnitId(getString(R.string.admob_banner_ad_unit_id));
                        adView.setId(R.id.adViewAboutActivity);
                        adView.setLayoutParams(adLayoutParams);
                        parent.addView(adView);
                        // The listener switches between the real ad and the fallback: a failed
                        // load shows privateBannerLayout and a successful load hides it again.
                        adView.setAdListener(new AdListener(){

                            @Override
                            public void onAdClicked() {

                            }

                            @Override
                            public void onAdClosed() {

                            }
                            @Override
                            public void onAdFailedToLoad(LoadAdError adError) {
                                privateBannerLayout.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAdOpened() {

                            }

                            @Override
                            public void onAdLoaded() {
                                privateBannerLayout.setVisibility(View.GONE);
                            }

                        });
                        AdRequest adRequest;
                        // Only NON_PERSONALIZED consent adds the "npa"="1" network extra, which
                        // requests non-personalized ads; every other status, including unknown,
                        // builds a plain request.
                        if (ConsentInformation.getInstance(VSScannerActivity.this).getConsentStatus() != ConsentStatus.NON_PERSONALIZED) {
                            adRequest = new AdRequest.Builder().build();
                        } else {
                            Bundle extras = new Bundle();
                            extras.putString("npa", "1");
                            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                        }
                        adView.loadAd(adRequest);
                    }
                }
                catch (Exception ignored) {
                }
            }
        });
    }
    private void setupBluetooth() {
        // On API 31+ without BLUETOOTH_CONNECT, the permission is requested instead of the enable
        // dialog, because the enable request needs that permission; any failure here is ignored.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) { //  if the bluetooth adapter is disabled, ask the user to enable it
            try {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT)) {
                    requestBluetoothConnectPermission();
                } else {
                    // Request code 1 comes back through onActivityResult, which only passes it on
                    // to super.
                    startActivityForResult(enableBtIntent, 1);
                }
            } catch (Exception e) {
            }
        }
        // The list adapter is created even when Bluetooth is off or enabling it fails; startScan
        // and leScanCallback use it without a null check, so this must run before any scan.
        adapter = new VSScannerActivity.DeviceListAdapter();
        setListAdapter(adapter);
    }

    private void startPurchase()
    {
        // Asks for details of a single in-app product. A successful purchase is reported later
        // through onPurchasesUpdated, not here.
        List<String> skuList = new ArrayList<String>();
        skuList.add("com.allario.blueswitch.removeads");

        SkuDetailsParams.Builder skuDetails = SkuDetailsParams.newBuilder();
        skuDetails.setSkusList(skuList).setType("inapp");

        billingClient.querySkuDetailsAsync(skuDetails.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                              List<SkuDetails> skuDetailsList) {
                // Process the result.
                String errorDescription = "";
                // 0 is the billing library's OK response code; only then, with at least one detail
                // entry, is the purchase flow launched for the first entry.
                if(billingResult.getResponseCode() == 0)
                {
                    if(skuDetailsList != null && skuDetailsList.size() > 0) {

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetailsList.get(0))
                                .build();
                        billingClient.launchBillingFlow(VSScannerActivity.this, billingFlowParams);
                        return;
                    }
                    else
                    {
                        errorDescription = "Purchase Item not Found";
                    }
                }
                else
                {
                    errorDescription = " Error " + billingResult.getDebugMessage();
                }
                // Both failure cases are only logged; the user gets no message from this path.
                Log.d("Iap", errorDescription);
            }
        });
    }

    /**
     * Target of the MobileAds.initialize callback in onCreate; ads are loaded later regardless of
     * the initialization status.
     */
    private static void onAdsInitialized(InitializationStatus status) {
        // Do nothing.
    }
    /**
     * Converts the ad height from dp to pixels and rounds it. Example: a 50 dp banner at density
     * 2.75 gives 137.5 + 0.5 = 138 px. The cast to LinearLayout.LayoutParams needs adContainer to
     * sit inside a LinearLayout.
     */
    private void resizeAdContainer(){
        AdSize newAdSize = getAdSize();
        float scalingFactor = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams adLayoutParams = (LinearLayout.LayoutParams) adContainer.getLayoutParams();
        adLayoutParams.height =(int) (newAdSize.getHeight() * scalingFactor + 0.5f);
        adLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        adContainer.setLayoutParams(adLayoutParams);
    }
    private void startScan() {
        try {
            // Dismisses a location dialog left from an earlier call, so repeated scans never stack
            // dialogs.
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
        } catch (Exception e) {
        }
        // The list is emptied before any check, so stale results disappear even when no scan
        // starts.
        adapter.clear();
        adapter.notifyDataSetChanged();
        boolean needCheckLocationService = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        // On API 23+ a disabled location service shows a dialog offering the system location
        // settings and returns without scanning; the user has to start the scan again afterwards.
        if(!BlueSwitchHelper.isLocationEnabled(this) && needCheckLocationService)
        {
            DialogInterface.OnClickListener listenerOK = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            try {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            } catch (Exception e) {
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(BlueSwitchHelper.getResourceString(R.string.Please_enable_location_service)).setPositiveButton(BlueSwitchHelper.getResourceString(R.string.OK), listenerOK);
            dialog = builder.create();
            dialog.show();
        }
        else
        {
            // A missing permission only blocks the scan here; nothing is requested. Requests come
            // from onClickScan and setupBluetooth.
            boolean canStartScan = true;
            boolean needPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            if (needPermissions && !hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                canStartScan = false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasPermission(Manifest.permission.BLUETOOTH_SCAN)) {
                canStartScan = false;
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
                canStartScan = false;
            }
            if (canStartScan) {
                // Stop the scan after ten seconds.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (scanning) {
                            scanning = false;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            {
                                if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(VSScannerActivity.this, Manifest.permission.BLUETOOTH_SCAN)) {
                                    requestBluetoothScanPermission();
                                    return;
                                }
                            }
                            bluetoothAdapter.stopLeScan(leScanCallback);
                            scanButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                }, 10000);
                // The scan button is hidden and the spinner shown for as long as the scan runs;
                // the timeout runnable reverses this.
                scanButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                scanning = true;
                bluetoothAdapter.startLeScan(leScanCallback);
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("Iab", "onPurchasesUpdated");
                handlePurchases(billingResult, list);
            }
        });
    }

    private void handlePurchases(BillingResult billingResult, List<Purchase> list)
    {
        // With response OK and a non-empty list, the purchases go to BlueSwitchHelper. With OK and
        // a null or empty list, as sent by setupBillingClient, the owned in-app purchases are
        // queried instead. Any other code clears removeAdsPurchased. A null billingClient skips
        // everything.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (billingClient != null) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == 0) {
                            if (list != null && list.size() > 0)
                            {
                                BlueSwitchHelper.handlePurchases(list, billingClient);
                            }
                            else
                            {
                                // Runs asynchronously; an empty owned list clears
                                // removeAdsPurchased, and the ads are updated after either
                                // outcome.
                                billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener()
                                { @Override
                                public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list)
                                {
                                    VSScannerActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (list.size() > 0) {
                                                BlueSwitchHelper.handlePurchases(list, billingClient);
                                            } else {
                                                // set InAppPurchase false
                                                Log.d("updateIap", "Purchase list is empty (3)");
                                                BlueSwitchHelper.removeAdsPurchased = false;
                                            }
                                            updateAdVisibility();
                                        }
                                    });
                                }
                                });
                                // Returns here because the query callback calls updateAdVisibility
                                // itself once results arrive; falling through would update the ads
                                // before the purchase state is known.
                                return;
                            }
                        } else {
                            // Handle any other error codes.
                            // set InAppPurchase false
                            Log.d("updateIap", "billingClient == null (3)");
                            // Any error response is treated as not purchased, so the ad comes
                            // back.
                            BlueSwitchHelper.removeAdsPurchased = false;
                        }
                        updateAdVisibility();
                    }
                } catch (Exception xxx) {
                    xxx.printStackTrace();
                }
            }
        });
    }

    private void requestBluetoothConnectPermission()
    {
        // Asks for BLUETOOTH_CONNECT only when it is missing. Code 333 sends the answer to
        // onRequestPermissionsResult, which starts a scan if it is granted.
        int permission = this.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            this.requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 333);
        }
    }

    private void requestBluetoothScanPermission()
    {
        // Same pattern for BLUETOOTH_SCAN; it is called from onClickScan and from the scan
        // timeout.
        int permission = this.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_SCAN);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            this.requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 333);
        }
    }

    private void requestLocationPermission()
    {
        // Same pattern for fine location, used before API 31, where no Bluetooth runtime
        // permissions exist.
        int permission = this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            this.requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 333);
        }
    }

    private void updateAdVisibility()
    {
        // When ads are not removed, each call shows the views and also runs reloadAdBanner, so
        // every call on that path builds a new AdView and sends a new ad request.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(BlueSwitchHelper.removeAdsPurchased) {
                    if (adContainer != null)
                        adContainer.setVisibility(View.GONE);
                    if (adView != null)
                        adView.setVisibility(View.GONE);
                }
                else
                {
                    if (adContainer != null)
                        adContainer.setVisibility(View.VISIBLE);
                    if (adView != null)
                        adView.setVisibility(View.VISIBLE);
                    reloadAdBanner();
                }
            }
        });
    }

    /**
     * Returns the anchored adaptive banner size for the usable width in dp. Example on API 30+:
     * bounds 1080 px wide, no side insets, density 2.625 gives 1080 / 2.625 = 411.4, truncated to
     * 411 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();

        float density = outMetrics.density;

        float adWidthPixels;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();
            // Gets all excluding insets
            final WindowInsets windowInsets = metrics.getWindowInsets();
            Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

            // Left and right system-bar insets, such as a side navigation bar in landscape, are
            // subtracted so the ad fits between them.
            int insetsWidth = insets.right + insets.left;

            final Rect bounds = metrics.getBounds();
            adWidthPixels = bounds.width() - insetsWidth;
        } else {
            // Before API 30, the display metrics width is used as it is, without subtracting
            // insets.
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The enable-Bluetooth result (code 1) arrives here; nothing acts on it, and exceptions
        // from super are only printed.
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClickBack(View view) {
        finish();
    }

    public void onClickPrivateBanner(View view) {
        try {
            // Opens the URL from the bannerurl string resource in whatever app handles
            // ACTION_VIEW; failures, such as no app to handle it, are ignored.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(BlueSwitchHelper.getResourceString(R.string.bannerurl)));
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public void onClickScan(View view) {
        // view is null when onResume calls this, so the missing-permission toast appears only for
        // real taps.
        if (view != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT)) {
                    Toast.makeText(this, BlueSwitchHelper.getResourceString(R.string.no_bluetooth_permission), Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Below API 23 all three permission branches are skipped and the scan starts directly.
        boolean needCheckLocationService = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        // Checks run in a fixed order: fine location first, with an explaining dialog, then
        // BLUETOOTH_CONNECT, then BLUETOOTH_SCAN. Only one request is made per call, and a grant
        // comes back to startScan through onRequestPermissionsResult.
        if (needCheckLocationService && !hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                DialogInterface.OnClickListener listenerOK = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                // One request for all: a second one while the first is open
                                // would be refused at once.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 333);
                                } else {
                                    requestLocationPermission();
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // This dialog is not stored in the dialog field, so startScan does not dismiss it.
                builder.setMessage(BlueSwitchHelper.getResourceString(R.string.Please_give_the_app_permission_to_use_location_service)).setPositiveButton(BlueSwitchHelper.getResourceString(R.string.OK), listenerOK).show();
            }
        } else if (needCheckLocationService && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Scan is requested together with connect, so one dialog covers both on API 31+.
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 333);
            }
        } else if (needCheckLocationService && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasPermission(Manifest.permission.BLUETOOTH_SCAN)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                requestBluetoothScanPermission();
            }
        } else {
            startScan();
        }
    }

    private boolean hasPermission(String permissionType) {
        // Uses the API 23 Context.checkSelfPermission; every caller checks the API level first in
        // a short-circuit condition, so this runs only on 23+.
        return checkSelfPermission(permissionType) == PackageManager.PERMISSION_GRANTED;
    }

    public void setupBillingClient()
    {
        // Pending purchases are enabled and this activity receives purchase updates.
        billingClient= BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener()
        { @Override
        public void onBillingSetupFinished(BillingResult billingResult)
        { VSScannerActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                Log.d("Iab", "onBillingSetupFinished");
                // Once setup finishes, handlePurchases gets a null list, which makes it query the
                // owned purchases and restore the remove-ads state.
                handlePurchases(billingResult, null);
            }
        });
      }

        @Override
        public void onBillingServiceDisconnected() {
            // A disconnect is only logged; buttonIapRemoveAdsClicked then finds the client not
            // ready and shows the error alert.
            Log.d("Iab", "onBillingServiceDisconnected");
        }
        });
    }

    public void buttonIapRemoveAdsClicked(View view)
    {
        try {
            // A client that is not ready, or any exception including a null billingClient, shows
            // the same no-connection alert.
            if(billingClient.isReady())
            {
                startPurchase();
            }
            else
            {
                BlueSwitchHelper.showAlert(VSScannerActivity.this, BlueSwitchHelper.getResourceString(R.string.Error), BlueSwitchHelper.getResourceString(R.string.There_is_no_internet_connection_or_there_is_another_reason_why_the_purchase_is_not_possible));
            }
        }
        catch (Exception e)
        {
            BlueSwitchHelper.showAlert(VSScannerActivity.this, BlueSwitchHelper.getResourceString(R.string.Error), BlueSwitchHelper.getResourceString(R.string.There_is_no_internet_connection_or_there_is_another_reason_why_the_purchase_is_not_possible));
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else, together with the helper's context, because the later helper
        // calls read resource strings through it.
        appPackageName = getApplicationContext().getPackageName();
        BlueSwitchHelper.setContext(getApplicationContext());
        handler = new Handler();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_vsscanner);
        scanButton = findViewById(R.id.buttonScan);
        progressBar = findViewById(R.id.progressBarPleaseWait);
        progressBar.setVisibility(View.INVISIBLE);

        Intent gattServiceIntent = new Intent(this, VSService.class);
        // The service is bound before the BLE checks below, so it is bound even when onCreate
        // finishes early; onDestroy unbinds it inside a try.
        boolean success = bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        Log.d(logTag, "Try to bindService=" + success);
        // Use this check to determine whether BLE is supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // finish() does not end onCreate, so the return ends the setup here.
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // After finish() in onCreate the activity goes straight to onDestroy without onResume, so
        // the early returns never reach a scan with a null adapter.
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, initializationStatus -> onAdsInitialized(initializationStatus));
        adContainer = findViewById(R.id.adViewContainer);
        adView = findViewById(R.id.adViewDeviceScanActivity);
        privateBannerLayout = findViewById(R.id.privateBannerDeviceScanActivity);
        privateBannerImage = findViewById(R.id.privateBannerImageViewBadgeDeviceScanActivity);
        // The initial visibility comes from the purchase flag before billing has answered;
        // handlePurchases corrects it later.
        adContainer.setVisibility(BlueSwitchHelper.removeAdsPurchased ? View.GONE : View.VISIBLE);
        //Change ad banner
        Drawable privateBannerResource = getResources().getDrawable(getResources().getIdentifier(BlueSwitchHelper.getResourceString(R.string.private_ad_store_image), "drawable", getPackageName()));
        if(privateBannerResource != null)
            privateBannerImage.setImageDrawable(privateBannerResource);
        topLayout = findViewById(R.id.linearLayoutTop);
        // Refresh the ads when the layout size changes
        topLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The ad is refreshed only when the size really changed, the new size is over 20
                // px each way and the old size was non-zero. Example: rotating from 1080x1920 to
                // 1920x1080 reloads the ad, while the first layout from 0x0 does not.
                int OldWidth = oldRight - oldLeft;
                int oldHeight = oldBottom - oldTop;
                if(v.getWidth() != OldWidth || v.getHeight() != oldHeight)
                {
                    if(v.getWidth() > 20 && v.getHeight() > 20 && OldWidth > 0 && oldHeight > 0)
                    {
                        updateAdVisibility();
                    }
                }
            }
        });
        // Installs the list adapter before onResume can start a scan.
        setupBluetooth();
        // Only an already-owned purchase hides the ad now; otherwise the first ad loads after the
        // billing answer or a layout size change.
        if (BlueSwitchHelper.removeAdsPurchased) {
            updateAdVisibility();
        }
        setupBillingClient();
    }

    @Override
    public void onDestroy() {
        try {
            // Unbinding a connection that was never bound throws, so the exception is caught and
            // logged.
            unbindService(serviceConnection);
        } catch (Exception e) {
            Log.d("e", "e:" + e);
        }
        // The billing connection and the ad view are released before the activity is torn down.
        if (billingClient != null) billingClient.endConnection();
        if (adView != null) adView.destroy();
        super.onStop();
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Positions come from the list, so getDevice always gets an index inside the adapter's
        // lists.
        final BluetoothDevice device = adapter.getDevice(position);
        if (device == null) return;
        String macAddress = device.getAddress();
        System.out.println("我们自己的设备的地址"+macAddress);
        String name = BlueSwitchHelper.getResourceString(R.string.unknown_device);
        // On API 31+ the name is read only with BLUETOOTH_CONNECT; otherwise it stays the
        // unknown-device string.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        {
            name = device.getName();
        } else {
            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(VSScannerActivity.this, Manifest.permission.BLUETOOTH_CONNECT)) {
                name = device.getName();
            }
        }

        // The scan is stopped before saving; the pending timeout then finds scanning false and
        // does nothing.
        if (scanning) {
            bluetoothAdapter.stopLeScan(leScanCallback);
            scanning = false;
        }
        // An empty or null MAC saves nothing and keeps the activity open, although the scan has
        // already stopped.
        if (macAddress != null && !macAddress.equals("")) {
            List<RelayDevice> bleDevices = BlueSwitchHelper.loadDevices();
            if (bleDevices == null) {
                bleDevices = new ArrayList<RelayDevice>();
            }
            if (name == null) {
                name = "";
            }
            // The name is used for both name fields. Picking a device that is already saved adds
            // another entry, because nothing is checked for duplicates.
            RelayDevice item = new RelayDevice(name, name, macAddress);

            // The relay count comes from digits in the name, checked in order "2", then "4", with
            // 8 as the default. Examples: "Relay-4CH" gives 4, "Relay-24" gives 2 because "2" is
            // checked first, and an empty name gives 8.
            if (name.contains("2")) {
                item.setRelayCount(2);
            } else if (name.contains("4")) {
                item.setRelayCount(4);
            } else {
                item.setRelayCount(8);
            }

            bleDevices.add(item);
            BlueSwitchHelper.saveDevices(bleDevices);
            // The new device is selected as the last index of the saved list, for example 3 after
            // adding a fourth device.
            BlueSwitchHelper.savePreferenceInt("SelectedBleDeviceIndex", bleDevices.size() - 1);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Every request in this class uses code 333. startScan runs once when the first entry is
     * granted; it checks the other permissions itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result entry is checked; startScan checks the remaining permissions
        // itself.
        if (requestCode == 333 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScan();
        }
    }

    @Override
    protected void onResume() {
        // Permission dialogs and the location settings screen pause and resume this activity, so
        // their returns also count toward the five automatic scans; after that, scans start only
        // from the button or a permission grant.
        super.onResume();
        // Start scanning on resume, for the first five resumes only
        if (resumeCount < 5) {
            onClickScan(null);
            resumeCount++;
        }
    }

    // Adapter for holding devices found through scanning.
    private class DeviceListAdapter extends BaseAdapter {
        /**
         * devices, rssis and scanRecords are parallel lists that keep the same index for the same
         * device: addDevice appends to all three together and clear empties all three.
         */
        private ArrayList<BluetoothDevice> devices;
        private ArrayList<Integer> rssis;
        private ArrayList<byte[]> scanRecords;
        private LayoutInflater inflater;

        public DeviceListAdapter() {
            super();
            devices = new ArrayList<BluetoothDevice>();
            rssis = new ArrayList<Integer>();
            scanRecords = new ArrayList<byte[]>();
            inflater = VSScannerActivity.this.getLayoutInflater();
        }

        /**
         * It is private but reached from onListItemClick, because an inner class's private members
         * are visible to the outer class.
         */
        private BluetoothDevice getDevice(int position) {
            return devices.get(position);
        }

        public void addDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Duplicates are found with BluetoothDevice.equals, which compares addresses, so each
            // address gets only one row per scan.
            if (!devices.contains(device)) {
                devices.add(device);
                rssis.add(rssi);
                scanRecords.add(scanRecord);
            }
        }

        public void clear() {
            devices.clear();
            rssis.clear();
            scanRecords.clear();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position is used as the id, so ids change when the list is cleared.
            return i;
        }

        /**
         * Reuses the row and its ViewHolder when the ListView passes a recycled view, and inflates
         * and tags a new one otherwise. The name follows the same permission rule as
         * onListItemClick, and a null or empty name is shown as the unknown-device string.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = inflater.inflate(R.layout.listitem_device, null);
                viewHolder = new ViewHolder();
                viewHolder.addressView = view.findViewById(R.id.device_address);
                viewHolder.nameView = view.findViewById(R.id.device_name);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            BluetoothDevice device = devices.get(i);
            String deviceName = BlueSwitchHelper.getResourceString(R.string.unknown_device);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            {
                deviceName = device.getName();
            } else {
                if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(VSScannerActivity.this, Manifest.permission.BLUETOOTH_CONNECT)) {
                    deviceName = device.getName();
                }
            }

            if (deviceName != null && deviceName.length() > 0) {
                viewHolder.nameView.setText(deviceName);
            } else {
                viewHolder.nameView.setText(R.string.unknown_device);
            }

            viewHolder.addressView.setText(device.getAddress());
            return view;
        }
    }

    static class ViewHolder {
        /**
         * Caches the row's two TextViews so getView does not search the row's views again for
         * recycled rows.
         */
        TextView nameView;
        TextView addressView;
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is cast to VSService.LocalBinder to reach the service. If initialize()
            // fails, the activity is finished.
            service = ((VSService.LocalBinder) binder).getService();
            if (service != null) {
                if (!service.initialize()) {
                    Log.e(logTag, "Unable to initialize Bluetooth");
                    VSScannerActivity.this.finish();
                }
                Log.d(logTag, "mBluetoothLeService is okay");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the reference when the service connection is lost.
            service = null;
        }
    };
}
