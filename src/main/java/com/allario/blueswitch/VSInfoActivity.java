/*
 * Shows an info screen with the app name and version, credits and a banner ad area, and hides the
 * ads once BlueSwitchHelper.removeAdsPurchased is set. onCreate fills the texts, looks up the ad
 * views, registers a local broadcast receiver and starts billing last. Billing setup and purchase
 * updates both pass through handlePurchaseUpdate, which updates the shared flag through
 * BlueSwitchHelper and then calls refreshAdVisibility. When ads are not removed,
 * refreshAdVisibility calls loadAd, which rebuilds the AdView at an adaptive width. A layout
 * listener repeats this on size changes, and onDestroy unregisters the receiver, ends billing and
 * destroys the ad.
 */
package com.allario.blueswitch;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VSInfoActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    RelativeLayout relativeLayoutTop;
    AdView adView;
    RelativeLayout adViewContainer;
    RelativeLayout privateBanner;
    ImageView privateBannerImage;

    /**
     * Reacts to local broadcasts on the UI thread according to their "message" extra. The GDPR and
     * IAP-state messages refresh the ads, and the buy message opens the purchase dialog. If the
     * extra is missing, message is null and equals throws, which the empty catch absorbs.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        String message = intent.getStringExtra("message");
                        Log.d("receiver", "Got message: " + message);

                        if (message.equals("VSGdprIntAdsNotification")) {
                            VSInfoActivity.this.refreshAdVisibility();
                        }

                        if (message.equals("VSBuyRemoveAdsNotification")) {
                            VSInfoActivity.this.showRemoveAdsDialog();
                        }

                        if (message.equals("VSCheckIapStateNotification")) {
                            VSInfoActivity.this.refreshAdVisibility();
                        }

                    } catch (Exception e) {
                    }
                }
            });
        }
    };


    /**
     * Reads the static purchase flag each time it runs. If ads are removed, it hides the
     * container, the ad and the consent layout. Otherwise it shows them, shows the consent layout
     * only when ConsentInformation reports an EEA or unknown location, and then requests a fresh
     * ad through loadAd, so every call that runs while ads are shown triggers a new ad request.
     */
    private void refreshAdVisibility() {
        VSInfoActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (BlueSwitchHelper.removeAdsPurchased) {
                    if (adViewContainer != null)
                        adViewContainer.setVisibility(View.GONE);
                    if (adView != null) adView.setVisibility(View.GONE);
                    if (changeOrRevokeConsentLayout != null) {
                        changeOrRevokeConsentLayout.setVisibility(View.GONE);
                    }
                } else {
                    if (adViewContainer != null) adViewContainer.setVisibility(View.VISIBLE);
                    if (adView != null) adView.setVisibility(View.VISIBLE);

                    ConsentInformation consentInformation = ConsentInformation.getInstance(VSInfoActivity.this);

                    if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                        if (changeOrRevokeConsentLayout != null) {
                            changeOrRevokeConsentLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (changeOrRevokeConsentLayout != null) {
                            changeOrRevokeConsentLayout.setVisibility(View.GONE);
                        }
                    }
                    loadAd();
                }
            }
        });
    }

    /**
     * Returns an anchored adaptive banner size for the usable width in dp. On API 30 and above,
     * system bar insets are subtracted from the window width; older versions use the full display
     * width. For example, 1080 px with no insets at density 2.75 gives 392.7, which the int cast
     * truncates to 392 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        DisplayMetrics outMetrics = this.getResources().getDisplayMetrics();
        float density = outMetrics.density;

        float adWidthPixels;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            adWidthPixels = windowMetrics.getBounds().width() - insets.left - insets.right;
        } else {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);

        // Get Adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Replaces the current AdView with a new one sized for the current width, using the old view's
     * layout params and parent, and loads it. Runs only while ads are not removed, and any
     * exception, such as a parent that is not a RelativeLayout, is absorbed by the empty catch.
     */
    private void loadAd() {
        VSInfoActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adView != null) {
                        if (!BlueSwitchHelper.removeAdsPurchased) {

                            // The container height is set before the new view is added, so the
                            // space matches the new ad height.
                            resizeAdContainer();

                            AdSize adSize = getAdSize();

                                //Retrieve the layout parameters you had set in the xml file for your banner
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adView.getLayoutParams();

                                //Get the parent view that contains your banner
                                RelativeLayout adLayout = (RelativeLayout) adView.getParent();

                                //Remove the ad AdView from this layout
                                adLayout.removeView(adView);

                                // The old view is detached and destroyed before the field is
                                // reassigned, so no earlier AdView stays attached.
                                adView.destroy();
                                adView = null;

                                //Re-instantiate your banner attaching it to the activity
                                adView =  new AdView(VSInfoActivity.this);

                                adView.setAdSize(adSize);

                                adView.setAdUnitId(getString(R.string.admob_banner_ad_unit_id));

                                // The replacement keeps the same id as the view from the layout,
                                // so lookups by that id still find the ad.
                                adView.setId(R.id.adViewAboutActivity);
                                //Restore the parameters to your ad
                                adView.setLayoutParams(layoutParams);

                                //Add your newly born ad to the parent
                                adLayout.addView(adView);


                                adView.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdClicked() {
                                    }

                                    @Override
                                    public void onAdClosed() {
                                    }

                                    // privateBanner works as a fallback: it is shown when loading
                                    // fails and hidden once an ad loads.
                                    @Override
                                    public void onAdFailedToLoad(LoadAdError adError) {
                                        privateBanner.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAdLoaded() {
                                        // Code to be executed when an ad finishes loading.
                                        privateBanner.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAdOpened() {
                                        // Code to be executed when an ad opens an overlay that
                                        // covers the screen.
                                    }
                                });

                                AdRequest adRequest;

                                ConsentInformation consentInformation = ConsentInformation.getInstance(VSInfoActivity.this);
                                // Any consent status other than NON_PERSONALIZED, including
                                // unknown, gets a plain request; only NON_PERSONALIZED adds the
                                // "npa" extra, marking the request as non-personalized.
                                if (consentInformation.getConsentStatus() != ConsentStatus.NON_PERSONALIZED) {
                                    adRequest = new AdRequest.Builder().build();
                                } else {
                                    Bundle extras = new Bundle();
                                    extras.putString("npa", "1");
                                    adRequest = new AdRequest.Builder()
                                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                            .build();
                                }

                                adView.loadAd(adRequest);
                        }

                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Set in startBillingConnection at the end of onCreate and null before that; purchaseRemoveAds
     * relies on its catch to handle that case.
     */
    private BillingClient billingClient;


    /**
     * Queries details for the single remove-ads in-app SKU. With response code 0 (OK) and at least
     * one result, it launches the billing flow with the first entry, and the outcome arrives later
     * in onPurchasesUpdated. An error code or an empty result is only logged.
     */
    private void launchPurchaseFlow() {
        List<String> skuList = new ArrayList<>();
        skuList.add("com.allario.blueswitch.removeads");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType("inapp");
        billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
            String error = "";
            if (billingResult.getResponseCode() != 0) {
                error = " Error " + billingResult.getDebugMessage();
            } else {
                if (skuDetailsList != null && skuDetailsList.size() > 0) {

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetailsList.get(0))
                            .build();

                    billingClient.launchBillingFlow(VSInfoActivity.this, billingFlowParams);
                    return;
                } else {
                    error = "Purchase Item not Found";
                }

            }
            Log.d("Iap", error);
        });
    }

    /**
     * Looked up near the end of onCreate; refreshAdVisibility null-checks it because it can run
     * before the lookup is done.
     */
    private LinearLayout changeOrRevokeConsentLayout;

    /**
     * The initialization result is ignored, so ad loading never waits for it.
     */
    private static void onAdsInitialized(InitializationStatus status) {

    }


    /**
     * Converts the ad height from dp to pixels with rounding to the nearest pixel. For example, 62
     * dp at density 2.75 gives 170.5, plus 0.5 is 171.0, which becomes 171 px. The container's
     * parent must give it LinearLayout params, or the cast throws.
     */
    private void resizeAdContainer() {
        AdSize adSize = getAdSize();

        float density = this.getResources().getDisplayMetrics().density;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) adViewContainer.getLayoutParams();
        float height = adSize.getHeight() * density;
        params.height = (int) (height + 0.5f);
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;

        adViewContainer.setLayoutParams(params);
    }



    /**
     * Forwards to the superclass and logs any exception instead of letting it end the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Hands the consent check to BlueSwitchHelper with the flag set to true; ad visibility updates
     * later when a "VSGdprIntAdsNotification" broadcast arrives.
     */
    public void buttonChangeOrRevokeConsentClicked(View view) {
        BlueSwitchHelper.checkGdprConsent(this, true);
    }

    /**
     * Billing listener registered in startBillingConnection; it moves the update to the UI thread
     * and delegates to handlePurchaseUpdate.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("Iab", "onPurchasesUpdated");
                handlePurchaseUpdate(billingResult, purchases);
            }
        });
    }

    /**
     * Turns a billing result into the shared purchase flag and then refreshes the ads. If code 0
     * comes with no purchase list, it queries the owned in-app purchases. If code 0 comes with
     * purchases, BlueSwitchHelper.handlePurchases processes them. Any other code clears the flag.
     * Nothing happens while billingClient is null, and runOnUiThread runs at once when the caller
     * is already on the UI thread.
     */
    private void handlePurchaseUpdate(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        VSInfoActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (billingClient != null) {
                        if (billingResult.getResponseCode() == 0) {
                            // A null list is what the setup callback passes, so after connecting,
                            // ownership is always checked against the store.
                            if (purchases == null || purchases.size() <= 0) {


                                billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                                        VSInfoActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Any non-empty list goes to BlueSwitchHelper; the
                                                // flag is not set here directly.
                                                if (list.size() > 0) {
                                                    BlueSwitchHelper.handlePurchases(list, billingClient);
                                                } else {
                                                    Log.d("updateIap", "Purchase list is empty (4)");
                                                    // With no owned in-app purchases, the flag is
                                                    // cleared so the ads come back.
                                                    BlueSwitchHelper.removeAdsPurchased = false;
                                                }
                                                refreshAdVisibility();
                                            }
                                        });

                                    }
                                });

                            } else {
                                BlueSwitchHelper.handlePurchases(purchases, billingClient);
                                refreshAdVisibility();
                            }
                        } else {
                            Log.d("updateIap", "billingClient == null (4)");
                            // Any response code other than 0 clears the flag and shows the ads
                            // again.
                            BlueSwitchHelper.removeAdsPurchased = false;
                            refreshAdVisibility();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts the purchase only while the billing client reports ready; otherwise it shows the
     * no-connection alert. An exception, for example when billingClient is still null, shows the
     * same alert.
     */
    void purchaseRemoveAds() {
        try {
            if (billingClient.isReady()) {
                launchPurchaseFlow();
            } else {
                BlueSwitchHelper.showAlert(this, BlueSwitchHelper.getResourceString(R.string.Error), BlueSwitchHelper.getResourceString(R.string.There_is_no_internet_connection_or_there_is_another_reason_why_the_purchase_is_not_possible));
            }
        } catch (Exception e) {
            BlueSwitchHelper.showAlert(this, BlueSwitchHelper.getResourceString(R.string.Error), BlueSwitchHelper.getResourceString(R.string.There_is_no_internet_connection_or_there_is_another_reason_why_the_purchase_is_not_possible));
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation first; only the positive button goes on to purchaseRemoveAds, and the
     * negative button just closes the dialog.
     */
    void showRemoveAdsDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    purchaseRemoveAds();
                }
            }
        };

        new AlertDialog.Builder(this).setMessage(BlueSwitchHelper.getResourceString(R.string.Do_you_want_to_remove_the_ads))
                .setPositiveButton(BlueSwitchHelper.getResourceString(R.string.Yes), dialogClickListener)
                .setNegativeButton(BlueSwitchHelper.getResourceString(R.string.No), dialogClickListener).show();
    }

    public void buttonIapRemoveAdsClicked(View view) {
        purchaseRemoveAds();
    }

    /**
     * Builds a new client each call, with this activity as the purchase listener and pending
     * purchases enabled. When setup finishes, the result goes to handlePurchaseUpdate with a null
     * list, so a successful connection triggers a purchase query and a failed one clears the flag.
     * A disconnect is only logged, and no reconnect is attempted.
     */
    public void startBillingConnection() {
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                VSInfoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Iab", "onBillingSetupFinished");
                        handlePurchaseUpdate(billingResult, null);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("Iab", "onBillingServiceDisconnected");
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vsinfo);

        // The helper gets the application context before any of the helper calls below.
        BlueSwitchHelper.setContext(getApplicationContext());
        // Registered here and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("VSNotificationCenter"));

        // If the lookup fails, versionName stays empty and the label ends in " v".
        String versionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView textViewInformation = findViewById(R.id.textViewInformation);
        if (textViewInformation != null) {
            textViewInformation.setSingleLine(false);
            textViewInformation.setText(BlueSwitchHelper.getAppName() + " v" + versionName);
        }

        TextView textViewMoreInfo = findViewById(R.id.textViewMoreInfo);
        if (textViewMoreInfo != null) {
            textViewMoreInfo.setSingleLine(false);
            textViewMoreInfo.setText(BlueSwitchHelper.getResourceString(R.string.More_information));
        }

        TextView textViewMoreInfoWebsite = findViewById(R.id.textViewMoreInfoWebsite);
        if (textViewMoreInfoWebsite != null) {
            textViewMoreInfoWebsite.setSingleLine(false);
            textViewMoreInfoWebsite.setText(BlueSwitchHelper.getResourceString(R.string.garage_door_app_domain));
        }

        TextView textViewCopyright = findViewById(R.id.textViewCopyright);
        if (textViewCopyright != null) {
            textViewCopyright.setSingleLine(false);
            int nowYear = Calendar.getInstance().get(Calendar.YEAR);
            // The displayed end year is raised to a fixed floor when the device clock reports an
            // earlier year.
            if (nowYear < 2022) nowYear = 2022;

            textViewCopyright.setText(" © 2017 - " + String.valueOf(nowYear) + " www.appmaker.example");
        }

        TextView textViewAppRater = findViewById(R.id.textViewAppRater);
        if (textViewAppRater != null) {
            textViewAppRater.setSingleLine(false);
            textViewAppRater.setText(BlueSwitchHelper.getResourceString(R.string.InfoNotice2) + "\n" + "https://github.com/delight-im/AppRater");
        }

        TextView textViewAppRaterLicense = findViewById(R.id.textViewAppRaterLicense);
        if (textViewAppRaterLicense != null) {
            textViewAppRaterLicense.setSingleLine(false);
            textViewAppRaterLicense.setText(BlueSwitchHelper.getResourceString(R.string.InfoNotice1) + "\n" + "https://www.apache.org/licenses/LICENSE-2.0");
        }

        // Mobile Ads initialization starts here; its callback does nothing.
        MobileAds.initialize(this, status -> onAdsInitialized(status));


            adViewContainer = findViewById(R.id.adViewContainer);
            adView = findViewById(R.id.adViewAboutActivity);

            privateBanner = findViewById(R.id.privateBannerAboutActivity);
            privateBannerImage = findViewById(R.id.privateBannerImageViewBadgeAboutActivity);

            // Initial visibility comes from the current flag, before billing has answered.
            if (BlueSwitchHelper.removeAdsPurchased) {
                adViewContainer.setVisibility(View.GONE);
            } else {
                adViewContainer.setVisibility(View.VISIBLE);
            }

            // The badge drawable is looked up by a name held in a string resource, not by a fixed
            // resource id.
            String imageName = BlueSwitchHelper.getResourceString(R.string.private_ad_store_image);
            int imgId = getResources().getIdentifier(imageName, "drawable", getPackageName());

            Drawable imgDrawable = getResources().getDrawable(imgId);
            if (imgDrawable != null) {
                privateBannerImage.setImageDrawable(imgDrawable);
            }

            relativeLayoutTop = findViewById(R.id.relativeLayoutTop);

            // Refreshes the ads only when the size really changes and both the old and new sizes
            // are usable. For example, the first layout from 0x0 returns early because the old
            // width is 0. A rotation from 1080x1920 to 1920x1080 passes, and a new ad is loaded
            // for the new width. Sizes of 20 px or less in either dimension are ignored.
            relativeLayoutTop.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                    // Size before this layout pass
                    int width = oldRight - oldLeft;
                    int height = oldBottom - oldTop;

                    if (v.getWidth() == width && v.getHeight() == height
                            || (v.getWidth() <= 20 || v.getHeight() <= 20 || width <= 0 || height <= 0)) {
                        return;
                    }

                    refreshAdVisibility();

                }
            });

            changeOrRevokeConsentLayout = findViewById(R.id.linearLayoutChangeOrRevokeConsent);

        // When ads are already removed, this hides everything at once, including the consent
        // layout; otherwise visibility waits for the billing result or a layout change.
        if (BlueSwitchHelper.removeAdsPurchased) {
            refreshAdVisibility();
        }

        // Billing starts last so its callbacks find every view field already assigned.
        startBillingConnection();
    }

    /**
     * Opens the URL from a string resource in an external viewer; if no activity can handle it,
     * the exception is ignored.
     */
    public void onClickPrivateBanner(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(BlueSwitchHelper.getResourceString(R.string.bannerurl)));
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Releases everything taken in onCreate: the broadcast receiver, the billing connection and
     * the current AdView.
     */
    @Override
    public void onDestroy() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (billingClient != null) billingClient.endConnection();
        if (adView != null) adView.destroy();

        super.onStop();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Closes this screen and returns to the previous one.
     */
    public void onClickGoBack(View view) {

        finish();
    }
}
