/*
 * Runs the main screen for switching up to eight relays on a saved Bluetooth LE device, along with
 * the banner, interstitial, review and remove-ads purchase flows around it. A relay button click
 * locks every control, records one pending relay and state, starts an error timeout and binds
 * VSService. The service's broadcasts reach gattReceiver; when services are discovered,
 * onDeviceConnected writes the command packet, and 200 ms later disconnectDevice unbinds,
 * re-enables the controls and runs the ad or review step. The selected device, its relay names and
 * the device list come from BlueSwitchHelper, which also holds the shared removeAdsPurchased flag
 * that the ad methods read. Billing starts at the end of onCreate, and its setup result runs
 * processPurchases, which registers the local message receiver and refreshes ad visibility.
 */
package com.allario.blueswitch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import model.RelayDevice;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public class VSStartActivity extends ListActivity implements PurchasesUpdatedListener {

    private String logTag = "VSStartActivity";

    /**
     * Stays null when the system has no Bluetooth service or adapter. onCreate then returns early,
     * and onResume skips all Bluetooth work, the device refresh and the row layout.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Set in onServiceConnected and cleared in disconnectDevice, so it is non-null only while a
     * bind made by bindAndConnect has delivered its service and no session end has run since.
     * writeRelayPacket skips the write when it is null.
     */
    private VSService bleService;

    /**
     * Holds the saved devices shown in the list. refreshDeviceView clears and refills it, and
     * onListItemClick maps a clicked position back to a device through it.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private DeviceAdapter deviceAdapter;

    /**
     * Reloaded from BlueSwitchHelper on every refreshDeviceView. Null means no device is saved or
     * selected: the relay rows are hidden, and a relay press reports No_device after 1.5 s instead
     * of connecting.
     */
    RelayDevice selectedDevice;

    /**
     * Lets showDeviceScanOrNone open the settings scan only once per activity instance. Later
     * refreshes with no device only show the No_device text.
     */
    @SuppressWarnings("FieldCanBeLocal")
    boolean firstLaunch = true;

    /**
     * True only after a services-discovered broadcast and false again after a disconnect
     * broadcast. sendRelayCommand refuses to write and shows the not-available error while it is
     * false.
     */
    private boolean gattConnected = false;

    /**
     * Sized by resizeAdContainer to the adaptive banner height; its layout params are cast to
     * LinearLayout params there, so the layout must keep it inside a LinearLayout.
     */
    RelativeLayout adContainer;
    /**
     * Its layout-change listener, set in onCreate, lays out the relay rows on every pass and
     * reloads the ads on real size changes.
     */
    RelativeLayout bottomLayout;
    Boolean receiverRegistered = false; // set once the message receiver has been registered

    /**
     * These three fields form the single pending command. requestRelayChange sets them,
     * onDeviceConnected reads them to send the command, and disconnectDevice clears relayPending
     * when the session ends.
     */
    boolean pendingRelayOn;
    int pendingRelayIndex;
    Boolean relayPending;
    /**
     * Replaced by a new AdView on each loadBannerAd, so other code must read this field again
     * rather than keep an older reference.
     */
    AdView mainAdView;
    /**
     * Private fallback banner, shown when the AdMob banner fails to load and hidden again when one
     * loads.
     */
    RelativeLayout privateBannerLayout;
    ImageView privateBannerBadge;

    /**
     * Parent of the eight relay rows. Its measured width and height drive layoutRelayRows, and it
     * is hidden while the device list is open or when no device is selected.
     */
    LinearLayout relaySwitchContainer;

    /**
     * Takes focus whenever a relay name field is cleared, so the field loses focus and its save
     * listener fires.
     */
    @SuppressWarnings("FieldCanBeLocal")
    LinearLayout topLayout;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout workspaceFrame;

    @SuppressWarnings("FieldCanBeLocal")
    ImageButton settingsButton;

    @SuppressWarnings("FieldCanBeLocal")
    TextView deviceNameText;

    /**
     * Single message line used by showError; a relay press hides it and a timer hides it 2800 ms
     * after an error.
     */
    @SuppressWarnings("FieldCanBeLocal")
    TextView errorText;

    @SuppressWarnings("FieldCanBeLocal")
    LinearLayout deviceListLayout;

    /**
     * Each relay N below has the same set of views: a row layout, an on button and an off button,
     * an editable name, an off image, an on frame, and on and off wait frames with progress bars.
     * requestRelayChange shows the wait views for the pressed side, and resetRelayControls hides
     * all of them again.
     */
    @SuppressWarnings("FieldCanBeLocal")
    LinearLayout relay1Layout;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout relay1OffWaitFrame;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout relay1OnFrame;

    @SuppressWarnings("FieldCanBeLocal")
    Button relay1OnButton;

    @SuppressWarnings("FieldCanBeLocal")
    ImageView relay1OffImage;

    @SuppressWarnings("FieldCanBeLocal")
    Button relay1OffButton;

    @SuppressWarnings("FieldCanBeLocal")
    VSEditText relay1EditText;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout relay1OnWaitFrame;

    @SuppressWarnings("FieldCanBeLocal")
    LinearLayout relay2Layout;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout relay2OffWaitFrame;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout relay2OnFrame;

    @SuppressWarnings("FieldCanBeLocal")
    Button relay2OnButton;

    @SuppressWarnings("FieldCanBeLocal")
    ImageView relay2OffImage;

    @SuppressWarnings("FieldCanBeLocal")
    Button relay2OffButton;

    @SuppressWarnings("FieldCanBeLocal")
    VSEditText relay2EditText;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout relay2OnWaitFrame;

    @SuppressWarnings("FieldCanBeLocal")
    LinearLayout relay3Layout;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout relay3OffWaitFrame;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout relay3OnFrame;

    @SuppressWarnings("FieldCanBeLocal")
    Button relay3OnButton;

    @SuppressWarnings("FieldCanBeLocal")
    ImageView relay3OffImage;

    @SuppressWarnings("FieldCanBeLocal")
    Button relay3OffButton;

    @SuppressWarnings("FieldCanBeLocal")
    VSEditText relay3EditText;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout relay3OnWaitFrame;

    @SuppressWarnings("FieldCanBeLocal")
    LinearLayout relay4Layout;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout relay4OffWaitFrame;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout relay4OnFrame;

    @SuppressWarnings("FieldCanBeLocal")
    Button relay4OnButton;

    @SuppressWarnings("FieldCanBeLocal")
    ImageView relay4OffImage;

    @SuppressWarnings("FieldCanBeLocal")
    Button relay4OffButton;

    @SuppressWarnings("FieldCanBeLocal")
    VSEditText relay4EditText;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout relay4OnWaitFrame;

    @SuppressWarnings("FieldCanBeLocal")
    LinearLayout relay5Layout;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout relay5OffWaitFrame;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout relay5OnFrame;

    @SuppressWarnings("FieldCanBeLocal")
    Button relay5OnButton;

    @SuppressWarnings("FieldCanBeLocal")
    ImageView relay5OffImage;

    @SuppressWarnings("FieldCanBeLocal")
    Button relay5OffButton;

    @SuppressWarnings("FieldCanBeLocal")
    VSEditText relay5EditText;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout relay5OnWaitFrame;

    @SuppressWarnings("FieldCanBeLocal")
    LinearLayout relay6Layout;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout relay6OffWaitFrame;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout relay6OnFrame;

    @SuppressWarnings("FieldCanBeLocal")
    Button relay6OnButton;

    @SuppressWarnings("FieldCanBeLocal")
    ImageView relay6OffImage;

    @SuppressWarnings("FieldCanBeLocal")
    Button relay6OffButton;

    @SuppressWarnings("FieldCanBeLocal")
    VSEditText relay6EditText;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout relay6OnWaitFrame;

    @SuppressWarnings("FieldCanBeLocal")
    LinearLayout relay7Layout;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout relay7OffWaitFrame;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout relay7OnFrame;

    @SuppressWarnings("FieldCanBeLocal")
    Button relay7OnButton;

    @SuppressWarnings("FieldCanBeLocal")
    ImageView relay7OffImage;

    @SuppressWarnings("FieldCanBeLocal")
    Button relay7OffButton;

    @SuppressWarnings("FieldCanBeLocal")
    VSEditText relay7EditText;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout relay7OnWaitFrame;

    @SuppressWarnings("FieldCanBeLocal")
    LinearLayout relay8Layout;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout relay8OffWaitFrame;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout relay8OnFrame;

    @SuppressWarnings("FieldCanBeLocal")
    Button relay8OnButton;

    @SuppressWarnings("FieldCanBeLocal")
    ImageView relay8OffImage;

    @SuppressWarnings("FieldCanBeLocal")
    Button relay8OffButton;

    /**
     * Shown and hidden together with the ads, and also hidden while an error message is visible;
     * onCreate and updateAdVisibility check it for null before use.
     */
    @SuppressWarnings("FieldCanBeLocal")
    Button iapRemoveAdsButton;

    @SuppressWarnings("FieldCanBeLocal")
    VSEditText relay8EditText;

    @SuppressWarnings("FieldCanBeLocal")
    FrameLayout relay8OnWaitFrame;

    @SuppressWarnings("FieldCanBeLocal")
    ProgressBar relay1OnProgress;

    @SuppressWarnings("FieldCanBeLocal")
    ProgressBar relay1OffProgress;

    /**
     * Visible only when refreshDeviceView finds two or more saved devices; every refresh hides it
     * first and then decides again.
     */
    @SuppressWarnings("FieldCanBeLocal")
    ImageButton selectDeviceButton;

    @SuppressWarnings("FieldCanBeLocal")
    ProgressBar relay2OnProgress;

    @SuppressWarnings("FieldCanBeLocal")
    ProgressBar relay2OffProgress;

    @SuppressWarnings("FieldCanBeLocal")
    ProgressBar relay3OnProgress;

    @SuppressWarnings("FieldCanBeLocal")
    ProgressBar relay3OffProgress;

    @SuppressWarnings("FieldCanBeLocal")
    ProgressBar relay4OnProgress;

    @SuppressWarnings("FieldCanBeLocal")
    ProgressBar relay4OffProgress;

    @SuppressWarnings("FieldCanBeLocal")
    ProgressBar relay5OnProgress;

    @SuppressWarnings("FieldCanBeLocal")
    ProgressBar relay5OffProgress;

    @SuppressWarnings("FieldCanBeLocal")
    ProgressBar relay6OnProgress;

    @SuppressWarnings("FieldCanBeLocal")
    ProgressBar relay6OffProgress;

    @SuppressWarnings("FieldCanBeLocal")
    ProgressBar relay7OnProgress;

    @SuppressWarnings("FieldCanBeLocal")
    ProgressBar relay7OffProgress;

    @SuppressWarnings("FieldCanBeLocal")
    ProgressBar relay8OnProgress;

    @SuppressWarnings("FieldCanBeLocal")
    ProgressBar relay8OffProgress;

    /**
     * Holds the pending error timer from requestRelayChange, 8000 ms with a device or 1500 ms
     * without one. onDeviceConnected cancels it so a successful connection shows no timeout error.
     */
    Timer timeoutTimer;

    /**
     * Returns getCurrentOrientationAnchoredAdaptiveBannerAdSize's result for the usable window
     * width in dp. For example, 1080 px at density 2.625 gives 411 dp.
     */
    @SuppressWarnings("deprecation")
    private AdSize getScreenAdSize() {
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();
        float widthPixels = outMetrics.widthPixels;
        // On API 30 and above the window bounds minus the left and right system bar insets replace
        // the display width. For example, a 2340 px wide landscape window with a 126 px navigation
        // bar on one side gives 2214 px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            widthPixels = windowMetrics.getBounds().width() - (insets.left + insets.right);
        }

        // Dividing by density converts pixels to dp and the int cast truncates, so 1080 / 2.625 =
        // 411.43 becomes 411.
        int adWidth = (int) (widthPixels / outMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    // Gives the ad container the height of the adaptive banner
    private void resizeAdContainer() {
        AdSize adSize = getScreenAdSize();
        float density = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) adContainer.getLayoutParams();
        // The banner height is in dp; multiplying by density and adding 0.5 before the cast rounds
        // to the nearest pixel. For example, 50 dp at density 2.625 is 131.25, plus 0.5 is 131.75,
        // which becomes 131 px.
        layoutParams.height = (int) (adSize.getHeight() * density + 0.5f);
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        adContainer.setLayoutParams(layoutParams);
    }

    /**
     * Rebuilds the banner on the UI thread. The old AdView is removed from its parent and
     * destroyed, and a new one takes over its layout params and view id, so the surrounding layout
     * positions it exactly as before. Nothing happens when remove-ads is purchased or the view was
     * never found, and any exception is swallowed.
     */
    private void loadBannerAd() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mainAdView != null) {
                        if (!BlueSwitchHelper.removeAdsPurchased) {
                            resizeAdContainer();
                            // A new AdView is created because an AdView's size can be set only
                            // once, so a new width needs a new view.
                            AdSize adSize = getScreenAdSize();
                            RelativeLayout.LayoutParams mainLayoutParams = (RelativeLayout.LayoutParams) mainAdView.getLayoutParams();
                            RelativeLayout mainLayout = (RelativeLayout) mainAdView.getParent();
                            mainLayout.removeView(mainAdView);
                            mainAdView.destroy();
                            mainAdView = null;
                            mainAdView = new AdView(VSStartActivity.this);
                            mainAdView.setAdSize(adSize);
                            mainAdView.setAdUnitId(getString(R.string.admob_banner_ad_unit_id));
                            // Reusing the same id keeps layout rules and lookups that refer to
                            // adViewMainActivity pointing at the replacement view.
                            mainAdView.setId(R.id.adViewMainActivity);
                            mainAdView.setLayoutParams(mainLayoutParams);
                            mainLayout.addView(mainAdView);

                            // The listener switches between the real banner and the private
                            // fallback banner: a failed load shows the private banner, and a
                            // successful load hides it.
                            AdListener adListener = new AdListener() {
                                @Override
                                public void onAdClosed() {
                                }

                                @Override
                                public void onAdFailedToLoad(LoadAdError error) {
                                    privateBannerLayout.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAdOpened() {
                                }

                                @Override
                                public void onAdLoaded() {
                                    privateBannerLayout.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAdClicked() {
                                }
                            };
                            mainAdView.setAdListener(adListener);

                            AdRequest adRequest;
                            ConsentInformation consentInformation = ConsentInformation.getInstance(VSStartActivity.this);
                            ConsentStatus consentStatus = consentInformation.getConsentStatus();
                            // With non-personalized consent, the npa=1 extra on the AdMob adapter
                            // asks for non-personalized ads. Any other consent status, including
                            // unknown, sends a plain request.
                            if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                                Bundle extras = new Bundle();
                                extras.putString("npa", "1");
                                adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                            } else {
                                adRequest = new AdRequest.Builder().build();
                            }

                            mainAdView.loadAd(adRequest);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Applies removeAdsPurchased to the container, the banner and the remove-ads button on the UI
     * thread. While ads are enabled it also calls loadBannerAd, so each such call rebuilds the
     * banner and sends a new request.
     */
    private void updateAdVisibility() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (BlueSwitchHelper.removeAdsPurchased) {
                    if (adContainer != null)
                        adContainer.setVisibility(View.GONE);
                    if (mainAdView != null)
                        mainAdView.setVisibility(View.GONE);
                    if (iapRemoveAdsButton != null)
                        iapRemoveAdsButton.setVisibility(View.GONE);
                } else {
                    if (adContainer != null)
                        adContainer.setVisibility(View.VISIBLE);
                    if (mainAdView != null)
                        mainAdView.setVisibility(View.VISIBLE);
                    if (iapRemoveAdsButton != null)
                        iapRemoveAdsButton.setVisibility(View.VISIBLE);
                    loadBannerAd();
                }
            }
        });
    }

    /**
     * Gives each of the eight relay name fields the same pair of listeners. Both the Done key and
     * losing focus trim the text, store it as that relay's name on selectedDevice and save the
     * device through BlueSwitchHelper. The Done path also clears focus, moves it to the top layout
     * and hides the keyboard; its clearFocus fires the focus listener as well, which repeats the
     * trim and save with the same text.
     */
    private void setupEditTexts() {
        relay1EditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Returning true only for IME_ACTION_DONE marks that action as handled; any other
                // editor action goes on to the default handling.
                boolean pressed = false;
                if (i == EditorInfo.IME_ACTION_DONE) {
                    if (selectedDevice != null && relay1EditText.getText() != null) {
                        // Writing the trimmed text back keeps the field showing exactly what is
                        // stored, so "  Gate " is both shown and saved as "Gate".
                        relay1EditText.setText(relay1EditText.getText().toString().trim());
                        selectedDevice.setRelay1Name(relay1EditText.getText().toString());
                    }
                    relay1EditText.clearFocus();
                    topLayout.requestFocus();
                    InputMethodManager inMgr = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inMgr != null) {
                        inMgr.hideSoftInputFromWindow(relay1EditText.getWindowToken(), 0);
                    }
                    // Persisting the device here lets refreshDeviceView, which reloads it from
                    // BlueSwitchHelper, show the edited name after a resume or device switch.
                    BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                    pressed = true;
                }
                return pressed;
            }
        });

        relay1EditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs whenever focus leaves the field by any route: tapping elsewhere, the back
                // key handling in onBackPressed, or the Done path's clearFocus.
                if (!hasFocus) {
                    if (selectedDevice != null && relay1EditText.getText() != null) {
                        relay1EditText.setText(relay1EditText.getText().toString().trim());
                        selectedDevice.setRelay1Name(relay1EditText.getText().toString());
                    }
                    BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                }
            }
        });

        // Relays 2 to 8 repeat the relay 1 pair of listeners, each bound to its own field and its
        // own name setter on RelayDevice.
        relay2EditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean pressed = false;
                if (i == EditorInfo.IME_ACTION_DONE) {
                    if (selectedDevice != null && relay2EditText.getText() != null) {
                        relay2EditText.setText(relay2EditText.getText().toString().trim());
                        selectedDevice.setRelay2Name(relay2EditText.getText().toString());
                    }
                    relay2EditText.clearFocus();
                    topLayout.requestFocus();
                    InputMethodManager inMgr = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inMgr != null) {
                        inMgr.hideSoftInputFromWindow(relay2EditText.getWindowToken(), 0);
                    }
                    BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                    pressed = true;
                }
                return pressed;
            }
        });

        relay2EditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (selectedDevice != null && relay2EditText.getText() != null) {
                        relay2EditText.setText(relay2EditText.getText().toString().trim());
                        selectedDevice.setRelay2Name(relay2EditText.getText().toString());
                    }
                    BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                }
            }
        });

        relay3EditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean pressed = false;
                if (i == EditorInfo.IME_ACTION_DONE) {
                    if (selectedDevice != null && relay3EditText.getText() != null) {
                        relay3EditText.setText(relay3EditText.getText().toString().trim());
                        selectedDevice.setRelay3Name(relay3EditText.getText().toString());
                    }
                    relay3EditText.clearFocus();
                    topLayout.requestFocus();
                    InputMethodManager inMgr = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inMgr != null) {
                        inMgr.hideSoftInputFromWindow(relay3EditText.getWindowToken(), 0);
                    }
                    BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                    pressed = true;
                }
                return pressed;
            }
        });

        relay3EditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (selectedDevice != null && relay3EditText.getText() != null) {
                        relay3EditText.setText(relay3EditText.getText().toString().trim());
                        selectedDevice.setRelay3Name(relay3EditText.getText().toString());
                    }
                    BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                }
            }
        });

        relay4EditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean pressed = false;
                if (i == EditorInfo.IME_ACTION_DONE) {
                    if (selectedDevice != null && relay4EditText.getText() != null) {
                        relay4EditText.setText(relay4EditText.getText().toString().trim());
                        selectedDevice.setRelay4Name(relay4EditText.getText().toString());
                    }
                    relay4EditText.clearFocus();
                    topLayout.requestFocus();
                    InputMethodManager inMgr = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inMgr != null) {
                        inMgr.hideSoftInputFromWindow(relay4EditText.getWindowToken(), 0);
                    }
                    BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                    pressed = true;
                }
                return pressed;
            }
        });

        relay4EditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (selectedDevice != null && relay4EditText.getText() != null) {
                        relay4EditText.setText(relay4EditText.getText().toString().trim());
                        selectedDevice.setRelay4Name(relay4EditText.getText().toString());
                    }
                    BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                }
            }
        });

        relay5EditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean pressed = false;
                if (i == EditorInfo.IME_ACTION_DONE) {
                    if (selectedDevice != null && relay5EditText.getText() != null) {
                        relay5EditText.setText(relay5EditText.getText().toString().trim());
                        selectedDevice.setRelay5Name(relay5EditText.getText().toString());
                    }
                    relay5EditText.clearFocus();
                    topLayout.requestFocus();
                    InputMethodManager inMgr = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inMgr != null) {
                        inMgr.hideSoftInputFromWindow(relay5EditText.getWindowToken(), 0);
                    }
                    BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                    pressed = true;
                }
                return pressed;
            }
        });

        relay5EditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (selectedDevice != null && relay5EditText.getText() != null) {
                        relay5EditText.setText(relay5EditText.getText().toString().trim());
                        selectedDevice.setRelay5Name(relay5EditText.getText().toString());
                    }
                    BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                }
            }
        });

        relay6EditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean pressed = false;
                if (i == EditorInfo.IME_ACTION_DONE) {
                    if (selectedDevice != null && relay6EditText.getText() != null) {
                        relay6EditText.setText(relay6EditText.getText().toString().trim());
                        selectedDevice.setRelay6Name(relay6EditText.getText().toString());
                    }
                    relay6EditText.clearFocus();
                    topLayout.requestFocus();
                    InputMethodManager inMgr = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inMgr != null) {
                        inMgr.hideSoftInputFromWindow(relay6EditText.getWindowToken(), 0);
                    }
                    BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                    pressed = true;
                }
                return pressed;
            }
        });

        relay6EditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (selectedDevice != null && relay6EditText.getText() != null) {
                        relay6EditText.setText(relay6EditText.getText().toString().trim());
                        selectedDevice.setRelay6Name(relay6EditText.getText().toString());
                    }
                    BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                }
            }
        });

        relay7EditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean pressed = false;
                if (i == EditorInfo.IME_ACTION_DONE) {
                    if (selectedDevice != null && relay7EditText.getText() != null) {
                        relay7EditText.setText(relay7EditText.getText().toString().trim());
                        selectedDevice.setRelay7Name(relay7EditText.getText().toString());
                    }
                    relay7EditText.clearFocus();
                    topLayout.requestFocus();
                    InputMethodManager inMgr = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inMgr != null) {
                        inMgr.hideSoftInputFromWindow(relay7EditText.getWindowToken(), 0);
                    }
                    BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                    pressed = true;
                }
                return pressed;
            }
        });

        relay7EditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (selectedDevice != null && relay7EditText.getText() != null) {
                        relay7EditText.setText(relay7EditText.getText().toString().trim());
                        selectedDevice.setRelay7Name(relay7EditText.getText().toString());
                    }
                    BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                }
            }
        });

        relay8EditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean pressed = false;
                if (i == EditorInfo.IME_ACTION_DONE) {
                    if (selectedDevice != null && relay8EditText.getText() != null) {
                        relay8EditText.setText(relay8EditText.getText().toString().trim());
                        selectedDevice.setRelay8Name(relay8EditText.getText().toString());
                    }
                    relay8EditText.clearFocus();
                    topLayout.requestFocus();
                    InputMethodManager inMgr = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inMgr != null) {
                        inMgr.hideSoftInputFromWindow(relay8EditText.getWindowToken(), 0);
                    }
                    BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                    pressed = true;
                }
                return pressed;
            }
        });

        relay8EditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (selectedDevice != null && relay8EditText.getText() != null) {
                        relay8EditText.setText(relay8EditText.getText().toString().trim());
                        selectedDevice.setRelay8Name(relay8EditText.getText().toString());
                    }
                    BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                }
            }
        });
    }

    /**
     * Layout click handler for the off side of a row; each of the eight passes its relay number
     * and false to requestRelayChange.
     */
    public void onClickCloseRelay1(View view) {
        requestRelayChange(1, false);
    }

    public void onClickCloseRelay2(View view) {
        requestRelayChange(2, false);
    }

    public void onClickCloseRelay3(View view) {
        requestRelayChange(3, false);
    }

    public void onClickCloseRelay4(View view) {
        requestRelayChange(4, false);
    }

    public void onClickCloseRelay5(View view) {
        requestRelayChange(5, false);
    }

    public void onClickCloseRelay6(View view) {
        requestRelayChange(6, false);
    }

    public void onClickCloseRelay7(View view) {
        requestRelayChange(7, false);
    }

    public void onClickCloseRelay8(View view) {
        requestRelayChange(8, false);
    }

    /**
     * Empty completion callback for MobileAds.initialize; the initialization status is not read
     * anywhere.
     */
    private static void onAdsInitialized(com.google.android.gms.ads.initialization.InitializationStatus status) {
    }

    /**
     * Toggles between the device list and the relay rows. The rows come back only when a device is
     * selected, so with none both areas stay hidden.
     */
    public void onClickDeviceList(View view) {
        if (deviceListLayout.getVisibility() == View.VISIBLE) {
            deviceListLayout.setVisibility(View.INVISIBLE);
            if (selectedDevice != null)
                relaySwitchContainer.setVisibility(View.VISIBLE);
        } else {
            deviceListLayout.setVisibility(View.VISIBLE);
            relaySwitchContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Layout click handler for the on side of a row; each of the eight passes its relay number and
     * true to requestRelayChange.
     */
    public void onClickOpenRelay1(View view) {
        requestRelayChange(1, true);
    }

    public void onClickOpenRelay2(View view) {
        requestRelayChange(2, true);
    }

    public void onClickOpenRelay3(View view) {
        requestRelayChange(3, true);
    }

    public void onClickOpenRelay4(View view) {
        requestRelayChange(4, true);
    }

    public void onClickOpenRelay5(View view) {
        requestRelayChange(5, true);
    }

    public void onClickOpenRelay6(View view) {
        requestRelayChange(6, true);
    }

    public void onClickOpenRelay7(View view) {
        requestRelayChange(7, true);
    }

    public void onClickOpenRelay8(View view) {
        requestRelayChange(8, true);
    }

    /**
     * Closes the device list and opens settings without the scan screen; the result comes back
     * with request code 1, which refreshes ad visibility in onActivityResult.
     */
    public void onClickSettings(View view) {
        deviceListLayout.setVisibility(View.INVISIBLE);
        openConfigActivity(false);
    }

    /**
     * Requests a new interstitial unless remove-ads is purchased, with the same consent rule as
     * the banner. A loaded ad is stored in interstitialAd. Both the dismissed and the
     * failed-to-show paths request the next ad at once and, when BlueSwitchHelper.shouldShowAd
     * agrees, post the remove-ads dialog 500 ms later through mainHandler.
     */
    private void loadInterstitialAd() {
        if (!BlueSwitchHelper.removeAdsPurchased) {
            AdRequest.Builder adRequestBuilder;
            ConsentInformation consentInformation = ConsentInformation.getInstance(this);
            ConsentStatus consentStatus = consentInformation.getConsentStatus();
            if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");

                adRequestBuilder = new AdRequest.Builder().addNetworkExtrasBundle(
                        AdMobAdapter.class, extras);

            } else {
                adRequestBuilder = new AdRequest.Builder();

            }

            AdRequest adRequest = adRequestBuilder.build();
            InterstitialAd.load(this, BlueSwitchHelper.getResourceString(R.string.admob_interstitial_ad_unit_id),
                    adRequest, new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            // Stored for showAdThenReview, which shows it only if this field is
                            // still non-null when a relay session ends.
                            VSStartActivity.this.interstitialAd = interstitialAd;
                            Log.i("", "onAdLoaded");
                            VSStartActivity.this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Called when fullscreen content is dismissed.
                                    Log.d("TAG", "The ad was dismissed.");
                                    // Loading again right after dismissal means the next session's
                                    // end usually finds an ad ready.
                                    loadInterstitialAd();
                                    if (BlueSwitchHelper.shouldShowAd()) {
                                        mainHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showRemoveAdsDialog();
                                            }
                                        }, 500);
                                    }

                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Called when fullscreen content is shown.
                                    // Make sure to set your reference to null so you don't
                                    // show it a second time.
                                    VSStartActivity.this.interstitialAd = null;
                                    Log.d("TAG", "The ad was shown.");
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(@NonNull com.google.android.gms.ads.AdError adError) {
                                    // Called when fullscreen content failed to show.
                                    Log.d("TAG", "The ad failed to show.");
                                    loadInterstitialAd();
                                    if (BlueSwitchHelper.shouldShowAd()) {
                                        mainHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showRemoveAdsDialog();
                                            }
                                        }, 500);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            Log.i("", loadAdError.getMessage());
                            // Clearing the reference sends showAdThenReview down its not-ready
                            // path, which starts another load and asks for a review instead.
                            interstitialAd = null;
                        }
                    });
        }
    }

    /**
     * Only forwards to the superclass; size changes are handled by the bottom layout's
     * layout-change listener set in onCreate.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Finds the views, wires the layout listener, builds the device adapter and the Bluetooth
     * adapter, and starts billing. With no Bluetooth adapter it shows a toast and returns before
     * the small-screen resizing, the name field listeners and billing setup, so none of those run
     * on such a device.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vsstart);

        // The helper keeps the application context, so its later resource string, preference and
        // device calls work from anywhere in the app.
        BlueSwitchHelper.setContext(getApplicationContext());
        MobileAds.initialize(this, VSStartActivity::onAdsInitialized);

        adContainer = findViewById(R.id.adViewContainer);
        mainAdView = findViewById(R.id.adViewMainActivity);
        privateBannerLayout = findViewById(R.id.privateBannerMainActivity);
        privateBannerBadge = findViewById(R.id.privateBannerImageViewBadgeMainActivity);
        // The badge drawable is looked up by a name taken from a string resource, so the image
        // used depends on that string's value.
        Drawable badgeDrawable = getResources().getDrawable(getResources().getIdentifier(BlueSwitchHelper.getResourceString(R.string.private_ad_store_image), "drawable", getPackageName()));
        if (badgeDrawable != null)
            privateBannerBadge.setImageDrawable(badgeDrawable);

        // Sets only the starting state; the billing result later calls updateAdVisibility once the
        // purchase flag has been checked.
        if (BlueSwitchHelper.removeAdsPurchased)
            adContainer.setVisibility(View.GONE);
        else adContainer.setVisibility(View.VISIBLE);

        bottomLayout = findViewById(R.id.relativeLayoutBottom);
        // Runs on every layout pass of the bottom layout. Ads are refreshed only on a real size
        // change where both sizes are known: 0x0 to 1080x150 on first layout is skipped because
        // the old size is zero, while a rotation from 1080x150 to 2214x120 reloads the banner. The
        // relay rows are laid out again on every pass.
        bottomLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int oldWidth = oldRight - oldLeft;
                int oldHeight = oldBottom - oldTop;
                int newWidth = v.getWidth();
                int newHeight = v.getHeight();
                if (newWidth != oldWidth || newHeight != oldHeight) {
                    // Size changed.
                    if (newWidth > 20 && newHeight > 20 && oldWidth > 0 && oldHeight > 0) {
                        updateAdVisibility();
                    }
                }
                layoutRelayRows();
            }
        });

        // No command is pending until a relay button is pressed.
        relayPending = false;
        pendingRelayIndex = 0;
        pendingRelayOn = false;

        topLayout = findViewById(R.id.linearLayoutTop);
        workspaceFrame = findViewById(R.id.frameLayoutWorkspace);
        settingsButton = findViewById(R.id.buttonSettings);
        deviceNameText = findViewById(R.id.textViewDeviceName);
        errorText = findViewById(R.id.textViewError);

        deviceListLayout = findViewById(R.id.linearLayoutList);
        // The list starts hidden; onClickDeviceList, onListItemClick and onBackPressed switch it
        // afterwards.
        deviceListLayout.setVisibility(View.INVISIBLE);

        relay1Layout = findViewById(R.id.linearLayoutRelay1);
        relay1OffWaitFrame = findViewById(R.id.pleaseWaitFrameLayoutRelay1_Off);
        relay1OffProgress = findViewById(R.id.pleaseWaitRelay1_Off);
        relay1OffButton = findViewById(R.id.buttonRelay1_Off);
        relay1EditText = findViewById(R.id.editTextRelay1);
        relay1OnWaitFrame = findViewById(R.id.pleaseWaitFrameLayoutRelay1_On);
        relay1OnProgress = findViewById(R.id.pleaseWaitRelay1_On);
        relay1OnButton = findViewById(R.id.buttonRelay1_On);
        relay1OffImage = findViewById(R.id.imageRelay1_Off);
        relay1OnFrame = findViewById(R.id.frameLayoutRelay1_On);

        relay2Layout = findViewById(R.id.linearLayoutRelay2);
        relay2OffWaitFrame = findViewById(R.id.pleaseWaitFrameLayoutRelay2_Off);
        relay2OffProgress = findViewById(R.id.pleaseWaitRelay2_Off);
        relay2OffButton = findViewById(R.id.buttonRelay2_Off);
        relay2EditText = findViewById(R.id.editTextRelay2);
        relay2OnWaitFrame = findViewById(R.id.pleaseWaitFrameLayoutRelay2_On);
        relay2OnProgress = findViewById(R.id.pleaseWaitRelay2_On);
        relay2OnButton = findViewById(R.id.buttonRelay2_On);
        relay2OffImage = findViewById(R.id.imageRelay2_Off);
        relay2OnFrame = findViewById(R.id.frameLayoutRelay2_On);


        relay3Layout = findViewById(R.id.linearLayoutRelay3);
        relay3OffWaitFrame = findViewById(R.id.pleaseWaitFrameLayoutRelay3_Off);
        relay3OffProgress = findViewById(R.id.pleaseWaitRelay3_Off);
        relay3OffButton = findViewById(R.id.buttonRelay3_Off);
        relay3EditText = findViewById(R.id.editTextRelay3);
        relay3OnWaitFrame = findViewById(R.id.pleaseWaitFrameLayoutRelay3_On);
        relay3OnProgress = findViewById(R.id.pleaseWaitRelay3_On);
        relay3OnButton = findViewById(R.id.buttonRelay3_On);
        relay3OffImage = findViewById(R.id.imageRelay3_Off);
        relay3OnFrame = findViewById(R.id.frameLayoutRelay3_On);

        relay4Layout = findViewById(R.id.linearLayoutRelay4);
        relay4OffWaitFrame = findViewById(R.id.pleaseWaitFrameLayoutRelay4_Off);
        relay4OffProgress = findViewById(R.id.pleaseWaitRelay4_Off);
        relay4OffButton = findViewById(R.id.buttonRelay4_Off);
        relay4EditText = findViewById(R.id.editTextRelay4);
        relay4OnWaitFrame = findViewById(R.id.pleaseWaitFrameLayoutRelay4_On);
        relay4OnProgress = findViewById(R.id.pleaseWaitRelay4_On);
        relay4OnButton = findViewById(R.id.buttonRelay4_On);
        relay4OffImage = findViewById(R.id.imageRelay4_Off);
        relay4OnFrame = findViewById(R.id.frameLayoutRelay4_On);

        relay5Layout = findViewById(R.id.linearLayoutRelay5);
        relay5OffWaitFrame = findViewById(R.id.pleaseWaitFrameLayoutRelay5_Off);
        relay5OffProgress = findViewById(R.id.pleaseWaitRelay5_Off);
        relay5OffButton = findViewById(R.id.buttonRelay5_Off);
        relay5EditText = findViewById(R.id.editTextRelay5);
        relay5OnWaitFrame = findViewById(R.id.pleaseWaitFrameLayoutRelay5_On);
        relay5OnProgress = findViewById(R.id.pleaseWaitRelay5_On);
        relay5OnButton = findViewById(R.id.buttonRelay5_On);
        relay5OffImage = findViewById(R.id.imageRelay5_Off);
        relay5OnFrame = findViewById(R.id.frameLayoutRelay5_On);

        relay6Layout = findViewById(R.id.linearLayoutRelay6);
        relay6OffWaitFrame = findViewById(R.id.pleaseWaitFrameLayoutRelay6_Off);
        relay6OffProgress = findViewById(R.id.pleaseWaitRelay6_Off);
        relay6OffButton = findViewById(R.id.buttonRelay6_Off);
        relay6EditText = findViewById(R.id.editTextRelay6);
        relay6OnWaitFrame = findViewById(R.id.pleaseWaitFrameLayoutRelay6_On);
        relay6OnProgress = findViewById(R.id.pleaseWaitRelay6_On);
        relay6OnButton = findViewById(R.id.buttonRelay6_On);
        relay6OffImage = findViewById(R.id.imageRelay6_Off);
        relay6OnFrame = findViewById(R.id.frameLayoutRelay6_On);

        relay7Layout = findViewById(R.id.linearLayoutRelay7);
        relay7OffWaitFrame = findViewById(R.id.pleaseWaitFrameLayoutRelay7_Off);
        relay7OffProgress = findViewById(R.id.pleaseWaitRelay7_Off);
        relay7OffButton = findViewById(R.id.buttonRelay7_Off);
        relay7EditText = findViewById(R.id.editTextRelay7);
        relay7OnWaitFrame = findViewById(R.id.pleaseWaitFrameLayoutRelay7_On);
        relay7OnProgress = findViewById(R.id.pleaseWaitRelay7_On);
        relay7OnButton = findViewById(R.id.buttonRelay7_On);
        relay7OffImage = findViewById(R.id.imageRelay7_Off);
        relay7OnFrame = findViewById(R.id.frameLayoutRelay7_On);

        relay8Layout = findViewById(R.id.linearLayoutRelay8);
        relay8OffWaitFrame = findViewById(R.id.pleaseWaitFrameLayoutRelay8_Off);
        relay8OffProgress = findViewById(R.id.pleaseWaitRelay8_Off);
        relay8OffButton = findViewById(R.id.buttonRelay8_Off);
        relay8EditText = findViewById(R.id.editTextRelay8);
        relay8OnWaitFrame = findViewById(R.id.pleaseWaitFrameLayoutRelay8_On);
        relay8OnProgress = findViewById(R.id.pleaseWaitRelay8_On);
        relay8OnButton = findViewById(R.id.buttonRelay8_On);
        relay8OffImage = findViewById(R.id.imageRelay8_Off);
        relay8OnFrame = findViewById(R.id.frameLayoutRelay8_On);

        relaySwitchContainer = findViewById(R.id.linearLayoutRelaySwitchContainer);

        selectDeviceButton = findViewById(R.id.buttonSelectDevice);
        // Hidden until refreshDeviceView finds two or more saved devices.
        selectDeviceButton.setVisibility(View.INVISIBLE);

        iapRemoveAdsButton = findViewById(R.id.buttonIapRemoveAds);
        if (iapRemoveAdsButton != null) {
            iapRemoveAdsButton.setVisibility(View.GONE);
        }

        deviceAdapter = new DeviceAdapter();
        setListAdapter(deviceAdapter);

        deviceAdapter = new DeviceAdapter();
        setListAdapter(deviceAdapter);


        // getSystemService may return null here, which leaves bluetoothAdapter null and ends
        // onCreate at the check below.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        hideError();


        // Display height in pixels from getSize; at 560 px or less the off images and the on
        // frames are shrunk to small fixed pixel sizes.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int deviceHeight = size.y;

        if (deviceHeight <= 560) {
            // One LayoutParams object is read from relay 1 and set on all eight off images, so
            // every off image gets the same 28 by 28 pixel size; the on frames below get 3 by 20
            // pixels the same way.
            FrameLayout.LayoutParams imp = (FrameLayout.LayoutParams) relay1OffImage.getLayoutParams();
            imp.height = 28;
            imp.width = 28;
            relay1OffImage.setLayoutParams(imp);
            relay2OffImage.setLayoutParams(imp);
            relay3OffImage.setLayoutParams(imp);
            relay4OffImage.setLayoutParams(imp);
            relay5OffImage.setLayoutParams(imp);
            relay6OffImage.setLayoutParams(imp);
            relay7OffImage.setLayoutParams(imp);
            relay8OffImage.setLayoutParams(imp);
            imp = (FrameLayout.LayoutParams) relay1OnFrame.getLayoutParams();
            imp.height = 20;
            imp.width = 3;
            relay1OnFrame.setLayoutParams(imp);
            relay2OnFrame.setLayoutParams(imp);
            relay3OnFrame.setLayoutParams(imp);
            relay4OnFrame.setLayoutParams(imp);
            relay5OnFrame.setLayoutParams(imp);
            relay6OnFrame.setLayoutParams(imp);
            relay7OnFrame.setLayoutParams(imp);
            relay8OnFrame.setLayoutParams(imp);
        }
        // Keeps the keyboard closed when the screen opens, even though the relay name fields can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setupEditTexts();

        // When the purchase flag is already set, the ads are hidden now instead of waiting for the
        // billing answer.
        if (BlueSwitchHelper.removeAdsPurchased)
            updateAdVisibility();

        // Billing starts last; its setup callback goes on to processPurchases, which registers the
        // message receiver.
        initBilling();
    }

    /**
     * Registers messageReceiver with the local broadcast manager for the VSNotificationCenter
     * action at most once, on the UI thread, then starts the GDPR consent check. Registering first
     * means any notification that check posts through the local broadcast manager can be received
     * here.
     */
    void registerMessageReceiver() {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag makes repeated billing callbacks register only once; nothing shown
                // resets it.
                if (!receiverRegistered) {
                    receiverRegistered = true;
                    // Register to receive messages.
                    LocalBroadcastManager.getInstance(VSStartActivity.this).registerReceiver(
                            messageReceiver, new IntentFilter("VSNotificationCenter"));

                    BlueSwitchHelper.checkGdprConsent(VSStartActivity.this, Boolean.FALSE);
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    /**
     * Stores the clicked position as the selected device index and reloads the screen.
     * refreshDeviceView reads the selection back through BlueSwitchHelper, so the position has to
     * line up with the order loadDevices returns, which is the order the adapter was filled in.
     */
    @Override
    protected void onListItemClick(@NonNull ListView l, View v, int position, long id) {
        RelayDevice device = deviceAdapter.getDevice(position);
        // getDevice reads the list directly, so device is null only if a null entry was added; a
        // position outside the list throws instead.
        if (device == null)
            return;
        BlueSwitchHelper.savePreferenceInt("SelectedBleDeviceIndex", position);

        deviceListLayout.setVisibility(View.INVISIBLE);
        refreshDeviceView();
    }

    /**
     * Back first closes the device list; next, while the keyboard is taking text, it drops focus
     * from the relay name fields; only otherwise does it leave the activity. If the input method
     * manager is unavailable, back does nothing.
     */
    @Override
    public void onBackPressed() {
        if (deviceListLayout.getVisibility() == View.VISIBLE) {
            deviceListLayout.setVisibility(View.INVISIBLE);
            if (selectedDevice != null)
                relaySwitchContainer.setVisibility(View.VISIBLE);
        } else {
            InputMethodManager inMgr = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inMgr != null) {
                if (inMgr.isAcceptingText()) {
                    // Clearing focus fires the focused field's focus listener, so an unsaved name
                    // edit is trimmed and saved before focus moves to the top layout.
                    relay1EditText.clearFocus();
                    relay2EditText.clearFocus();
                    relay3EditText.clearFocus();
                    relay4EditText.clearFocus();
                    relay5EditText.clearFocus();
                    relay6EditText.clearFocus();
                    relay7EditText.clearFocus();
                    relay8EditText.clearFocus();
                    topLayout.requestFocus();
                } else super.onBackPressed();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 111 is the one requestBluetoothPermission uses; the loop stops at the first
        // denied result. No relay command is retried after a grant, so the next relay press runs
        // the permission check again.
        if (requestCode == 111 && grantResults.length > 0) {
            for (int item : grantResults) {
                if (item != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // Request code 1 is used for both the Bluetooth enable request and the settings
            // screen, and either result refreshes ad visibility. Any exception in this handler is
            // swallowed.
            if (requestCode == 1) {
                updateAdVisibility();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Each resume asks to enable Bluetooth if it is off, then reloads the selected device and lays
     * out the rows. On API 31 and above without BLUETOOTH_CONNECT it shows a toast, requests the
     * permission and returns before the refresh, so the screen keeps its previous device until a
     * later resume.
     */
    @Override
    public void onResume() {
        super.onResume(); // Always call the superclass method first

        if (bluetoothAdapter != null) {
            // Ensures Bluetooth is enabled on the device. If Bluetooth is not currently enabled,
            // fire an intent to display a dialog asking the user to grant permission to enable it.
            if (!bluetoothAdapter.isEnabled()) {
                try {
                    // bluetoothAdapter has not enabled , we request to start bluetooth activity
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The enable dialog is started before the permission check, so on API 31 and
                    // above the system dialog and the permission request can both appear.
                    startActivityForResult(enableBtIntent, 1);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, BlueSwitchHelper.getResourceString(R.string.no_bluetooth_permission), Toast.LENGTH_SHORT).show();
                        //Permission is not granted...

                        requestBluetoothPermission();
                        return;
                    }
                    // A direct enable is also tried; any exception from it or from starting the
                    // dialog is caught and printed.
                    bluetoothAdapter.enable();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            refreshDeviceView();
            layoutRelayRows();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so a pause without a stop keeps one registration.
        registerReceiver(gattReceiver, createGattFilter());
    }

    @Override
    protected void onStop() {
        try {
            // Unregistering a receiver that is not registered throws; the catch logs it and lets
            // onStop continue to the superclass.
            unregisterReceiver(gattReceiver);
        } catch (Exception e) {
            Log.d("e", "e:" + e);
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // Called once the bind started by bindAndConnect connects. A failed initialize shows an
        // error, which also runs disconnectDevice and unbinds; otherwise the saved device's
        // address goes to connect, and the GATT broadcasts that follow arrive at gattReceiver.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bleService = ((VSService.LocalBinder) service).getService();
            if (bleService != null) {
                if (!bleService.initialize()) {
                    Log.e(logTag, "Unable to initialize Bluetooth");
                    showError(BlueSwitchHelper.getResourceString(R.string.Device_is_not_available));
                } else {
                    if (selectedDevice != null) {
                        bleService.connect(selectedDevice.getAddress());
                        Log.d(logTag, "mBluetoothLeService is okay");
                    }
                }
            }
        }

        // Left empty; bleService is cleared in disconnectDevice instead.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * The GATT action strings must match those VSService broadcasts and those gattReceiver
     * compares, or the receiver never reacts to them.
     */
    private static IntentFilter createGattFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction(BluetoothDevice.ACTION_UUID);
        return intentFilter;
    }

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.  This can be a result of read
    //                        or notification operations.
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        // Receives the service's broadcasts while the activity is between onStart and onStop.
        // Every exception is swallowed, so a malformed intent is silently dropped.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String action = intent.getAction();
                // A plain connection only logs; gattConnected and the command both wait for the
                // services-discovered action.
                if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                    Log.d(logTag, "Only gatt, just wait");
                } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    gattConnected = false;
                    Log.d(logTag, "Disconnected from the device");
                } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

                    gattConnected = true;
                    Log.d(logTag, "Connected to the device");
                    // onDeviceConnected cancels the timeout, sends the pending command and
                    // schedules the disconnect.
                    onDeviceConnected();
                } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                    Log.d(logTag, "Receive data");
                    final String extraData = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                    String decoded = "";
                    try {
                        // The extra's chars are turned back into bytes with ISO-8859-1, one byte
                        // per char, and then read as UTF-16LE, so every two received bytes form
                        // one decoded char; four bytes give two chars. A null extra throws here,
                        // is logged, and leaves decoded empty.
                        decoded = new String(extraData.getBytes("ISO8859_1"), "UTF-16LE");
                    } catch (Exception e) {
                        Log.d("e", "e:" + e);
                    }

                    if (extraData != null)
                        Log.d(logTag, "Receive data: " + decoded);

                    // The decoded reply is compared with a fixed list of values; a match shows the
                    // incorrect password error, and showError also ends the session.
                    if (Arrays.asList("\u3f3f\u3f0e,\u013f\ufffd".split(",")).contains(decoded)) {
                        showError(BlueSwitchHelper.getResourceString(R.string.Incorrect_password));
                    }
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Requests BLUETOOTH_CONNECT with request code 111 only when it is not yet granted; if the
     * list stays empty nothing is requested.
     */
    private void requestBluetoothPermission() {
        int permissionBluetoothConnect = checkSelfPermission("android.permission.BLUETOOTH_CONNECT");
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (permissionBluetoothConnect != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add("android.permission.BLUETOOTH_CONNECT");

        }
        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 111);
        }
    }

    /**
     * Binds VSService with BIND_AUTO_CREATE; the connect normally happens in onServiceConnected
     * once the service arrives. The direct connect below runs only when a service reference from
     * an earlier bind is still held, that is, when no disconnectDevice has run since it was
     * delivered.
     */
    private void bindAndConnect() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, BlueSwitchHelper.getResourceString(R.string.no_bluetooth_permission), Toast.LENGTH_SHORT).show();
            //Permission is not granted...

            requestBluetoothPermission();
            return;
        }

        Intent gattServiceIntent = new Intent(this, VSService.class);
        boolean success = bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        Log.d(logTag, "Try to bindService=" + success);

        if (bleService != null && selectedDevice != null) {
            final boolean result = bleService.connect(selectedDevice.getAddress());
            Log.d(logTag, "Connect request result=" + result);
        }
    }

    /**
     * Used by the relay timeouts: No_device when nothing is selected, otherwise
     * Device_is_not_available. It runs on a Timer thread, and showError moves the view work onto
     * the UI thread.
     */
    private void showDeviceStatusError() {
        showError(BlueSwitchHelper.getResourceString(selectedDevice == null
                ? R.string.No_device : R.string.Device_is_not_available));
    }

    /**
     * Sizes and spaces the visible relay rows to fill relaySwitchContainer, showing 2, 4 or 8 rows
     * from the selected device's relay count; any count other than 2 or 4 shows all eight. It does
     * nothing while the device list is open, and it reads the container's current size, so the
     * result is only meaningful after a layout pass.
     */
    private void layoutRelayRows() {
        if (deviceListLayout.getVisibility() == View.VISIBLE)
            return;

        // Rows are at most 58 dp tall and, through the side margins, at most 414 dp wide.
        float yMax = BlueSwitchHelper.dpToPx(58);
        float width = relaySwitchContainer.getWidth();
        float height = relaySwitchContainer.getHeight();
        float maxRowWidth = BlueSwitchHelper.dpToPx(414);
        // Row height for eight rows with nine 6px gaps, capped at yMax
        float unit = (height - 54.0f) / 8.0f;
        if (unit > yMax) unit = yMax;
        // Worked example with yMax at 152 px: a 1300 px container gives unit (1300 - 54) / 8 =
        // 155.75, capped to 152, and margin (1300 - 8 * 152) / 9 = 84 / 9 = 9.33 px.
        float margin = (height - 8.0f * unit) / 9.0f;
        float gap;
        // A container wider than the cap centres the rows by splitting the spare width into equal
        // side margins, so a 2214 px width with a 1087 px cap gives 563.5 px on each side; a
        // narrower container uses the vertical margin as its side margin.
        if (width > maxRowWidth) {
            gap = (relaySwitchContainer.getWidth() - maxRowWidth) / 2.0f;
        } else {
            gap = margin;
        }

        if (selectedDevice != null) {
            relaySwitchContainer.setVisibility(View.VISIBLE);
            // With two relays both rows keep the full yMax height and the spare height is split
            // into three equal gaps, two of them used as top margins: with height 1300 and yMax
            // 152 this is (1300 - 304) / 3 = 332 px above each row.
            if (selectedDevice.getRelayCount() == 2) {
                relay1Layout.setVisibility(View.VISIBLE);
                relay2Layout.setVisibility(View.VISIBLE);
                relay3Layout.setVisibility(View.INVISIBLE);
                relay4Layout.setVisibility(View.INVISIBLE);
                relay5Layout.setVisibility(View.INVISIBLE);
                relay6Layout.setVisibility(View.INVISIBLE);
                relay7Layout.setVisibility(View.INVISIBLE);
                relay8Layout.setVisibility(View.INVISIBLE);
                LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) relay1Layout.getLayoutParams();
                int topMargin = (int) ((height - 2.0f * yMax) / 3.0f);
                int sideMargin = (int) gap;
                int rowHeight = (int) yMax;
                linearLayoutParams.topMargin = topMargin;
                linearLayoutParams.leftMargin = sideMargin;
                linearLayoutParams.rightMargin = sideMargin;
                linearLayoutParams.height = rowHeight;
                relay1Layout.setLayoutParams(linearLayoutParams);
                linearLayoutParams = (LinearLayout.LayoutParams) relay2Layout.getLayoutParams();
                linearLayoutParams.topMargin = topMargin;
                linearLayoutParams.leftMargin = sideMargin;
                linearLayoutParams.rightMargin = sideMargin;
                linearLayoutParams.height = rowHeight;
                relay2Layout.setLayoutParams(linearLayoutParams);

            } else if (selectedDevice.getRelayCount() == 4) {
                relay1Layout.setVisibility(View.VISIBLE);
                relay2Layout.setVisibility(View.VISIBLE);
                relay3Layout.setVisibility(View.VISIBLE);
                relay4Layout.setVisibility(View.VISIBLE);
                relay5Layout.setVisibility(View.INVISIBLE);
                relay6Layout.setVisibility(View.INVISIBLE);
                relay7Layout.setVisibility(View.INVISIBLE);
                relay8Layout.setVisibility(View.INVISIBLE);
                LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) relay1Layout.getLayoutParams();
                int topMargin = (int) ((height - 4.0f * yMax) / 5.0f);
                int sideMargin = (int) gap;
                int rowHeight = (int) yMax;
                linearLayoutParams.topMargin = topMargin;
                linearLayoutParams.leftMargin = sideMargin;
                linearLayoutParams.rightMargin = sideMargin;
                linearLayoutParams.height = rowHeight;
                relay1Layout.setLayoutParams(linearLayoutParams);
                linearLayoutParams = (LinearLayout.LayoutParams) relay2Layout.getLayoutParams();
                linearLayoutParams.topMargin = topMargin;
                linearLayoutParams.leftMargin = sideMargin;
                linearLayoutParams.rightMargin = sideMargin;
                linearLayoutParams.height = rowHeight;
                relay2Layout.setLayoutParams(linearLayoutParams);
                linearLayoutParams = (LinearLayout.LayoutParams) relay3Layout.getLayoutParams();
                linearLayoutParams.topMargin = topMargin;
                linearLayoutParams.leftMargin = sideMargin;
                linearLayoutParams.rightMargin = sideMargin;
                linearLayoutParams.height = rowHeight;
                relay3Layout.setLayoutParams(linearLayoutParams);
                linearLayoutParams = (LinearLayout.LayoutParams) relay4Layout.getLayoutParams();
                linearLayoutParams.topMargin = topMargin;
                linearLayoutParams.leftMargin = sideMargin;
                linearLayoutParams.rightMargin = sideMargin;
                linearLayoutParams.height = rowHeight;
                relay4Layout.setLayoutParams(linearLayoutParams);
            } else {
                relay1Layout.setVisibility(View.VISIBLE);
                relay2Layout.setVisibility(View.VISIBLE);
                relay3Layout.setVisibility(View.VISIBLE);
                relay4Layout.setVisibility(View.VISIBLE);
                relay5Layout.setVisibility(View.VISIBLE);
                relay6Layout.setVisibility(View.VISIBLE);
                relay7Layout.setVisibility(View.VISIBLE);
                relay8Layout.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) relay1Layout.getLayoutParams();
                int topMargin = (int) margin;
                int sideMargin = (int) gap;
                int rowHeight = (int) unit;
                linearLayoutParams.topMargin = topMargin;
                linearLayoutParams.leftMargin = sideMargin;
                linearLayoutParams.rightMargin = sideMargin;
                linearLayoutParams.height = rowHeight;
                relay1Layout.setLayoutParams(linearLayoutParams);
                linearLayoutParams = (LinearLayout.LayoutParams) relay2Layout.getLayoutParams();
                linearLayoutParams.topMargin = topMargin;
                linearLayoutParams.leftMargin = sideMargin;
                linearLayoutParams.rightMargin = sideMargin;
                linearLayoutParams.height = rowHeight;
                relay2Layout.setLayoutParams(linearLayoutParams);
                linearLayoutParams = (LinearLayout.LayoutParams) relay3Layout.getLayoutParams();
                linearLayoutParams.topMargin = topMargin;
                linearLayoutParams.leftMargin = sideMargin;
                linearLayoutParams.rightMargin = sideMargin;
                linearLayoutParams.height = rowHeight;
                relay3Layout.setLayoutParams(linearLayoutParams);
                linearLayoutParams = (LinearLayout.LayoutParams) relay4Layout.getLayoutParams();
                linearLayoutParams.topMargin = topMargin;
                linearLayoutParams.leftMargin = sideMargin;
                linearLayoutParams.rightMargin = sideMargin;
                linearLayoutParams.height = rowHeight;
                relay4Layout.setLayoutParams(linearLayoutParams);
                linearLayoutParams = (LinearLayout.LayoutParams) relay5Layout.getLayoutParams();
                linearLayoutParams.topMargin = topMargin;
                linearLayoutParams.leftMargin = sideMargin;
                linearLayoutParams.rightMargin = sideMargin;
                linearLayoutParams.height = rowHeight;
                relay5Layout.setLayoutParams(linearLayoutParams);
                linearLayoutParams = (LinearLayout.LayoutParams) relay6Layout.getLayoutParams();
                linearLayoutParams.topMargin = topMargin;
                linearLayoutParams.leftMargin = sideMargin;
                linearLayoutParams.rightMargin = sideMargin;
                linearLayoutParams.height = rowHeight;
                relay6Layout.setLayoutParams(linearLayoutParams);
                linearLayoutParams = (LinearLayout.LayoutParams) relay7Layout.getLayoutParams();
                linearLayoutParams.topMargin = topMargin;
                linearLayoutParams.leftMargin = sideMargin;
                linearLayoutParams.rightMargin = sideMargin;
                linearLayoutParams.height = rowHeight;
                relay7Layout.setLayoutParams(linearLayoutParams);
                linearLayoutParams = (LinearLayout.LayoutParams) relay8Layout.getLayoutParams();
                linearLayoutParams.topMargin = topMargin;
                linearLayoutParams.leftMargin = sideMargin;
                linearLayoutParams.rightMargin = sideMargin;
                linearLayoutParams.height = rowHeight;
                relay8Layout.setLayoutParams(linearLayoutParams);
            }
        } else relaySwitchContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Reloads selectedDevice and the saved device list from BlueSwitchHelper, refills the list
     * adapter, copies the eight relay names into their fields and lays out the rows again. With no
     * selected device the list stays empty and the first such call opens the settings scan.
     * Exceptions while filling are printed, and the layout still runs.
     */
    private void refreshDeviceView() {
        deviceAdapter.clearDevices();
        // Notifying right after the clear keeps the list from showing old rows if filling below
        // fails.
        deviceAdapter.notifyDataSetChanged();
        selectDeviceButton.setVisibility(View.INVISIBLE);
        selectedDevice = BlueSwitchHelper.getSelectedDevice();

        if (selectedDevice != null) {
            try {
                deviceNameText.setText(selectedDevice.getName());

                List<RelayDevice> devices = BlueSwitchHelper.loadDevices();
                if (devices != null) {
                    // Two or more saved devices make the device selector button visible.
                    if (devices.size() >= 2) {
                        selectDeviceButton.setVisibility(View.VISIBLE);
                    }
                }

                if (devices != null) {
                    for (RelayDevice device : devices) {
                        deviceAdapter.addDevice(device);
                    }
                }

                deviceAdapter.notifyDataSetChanged();
                // Setting text does not change focus, so the focus listeners do not fire and the
                // names are not saved back here.
                relay1EditText.setText(selectedDevice.getRelay1Name());
                relay2EditText.setText(selectedDevice.getRelay2Name());
                relay3EditText.setText(selectedDevice.getRelay3Name());
                relay4EditText.setText(selectedDevice.getRelay4Name());
                relay5EditText.setText(selectedDevice.getRelay5Name());
                relay6EditText.setText(selectedDevice.getRelay6Name());
                relay7EditText.setText(selectedDevice.getRelay7Name());
                relay8EditText.setText(selectedDevice.getRelay8Name());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            deviceNameText.setText(R.string.No_device);
            showDeviceScanOrNone();
        }
        layoutRelayRows();
    }

    /**
     * The first call with no device opens settings with SHOW_DEVICE_SCAN true. onResume calls
     * refreshDeviceView on every resume, so without the flag each return from settings would open
     * it again.
     */
    private void showDeviceScanOrNone() {
        if (firstLaunch) {
            firstLaunch = false;
            openConfigActivity(true);
        } else {
            deviceNameText.setText(R.string.No_device);
        }
    }

    /**
     * Runs on the services-discovered broadcast. Cancelling the timeout first keeps the 8 s error
     * timer from firing after a successful connection. With no selected device nothing is sent and
     * no disconnect is scheduled here.
     */
    private void onDeviceConnected() {
        Log.d(logTag, "Successfully connected to the device");
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }

        if (selectedDevice != null) {
            // A click only stores the relay and state. The command is sent here, once the service
            // reports discovered services. relayPending is cleared when the session ends in
            // disconnectDevice, so a late connection after an error switches nothing.
            if (relayPending) {
                sendRelayCommand(pendingRelayIndex, pendingRelayOn, selectedDevice.getPassword());
            }

            // The session ends 200 ms after the write. The disconnect is posted to the UI thread
            // because TimerTask runs on the timer's own thread and disconnectDevice changes views.
            Timer cbTimer = new Timer();
            TimerTask cbTimerTask = new TimerTask() {
                @Override
                public void run() {
                    VSStartActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disconnectDevice();
                        }
                    });
                }
            };
            cbTimer.schedule(cbTimerTask, 200);
        }
    }

    /**
     * Ends a relay session. It unbinds even when onServiceConnected has not yet delivered the
     * service, then re-enables the controls and moves on to the ad or review flow.
     */
    private void disconnectDevice() {
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
            Log.d("e", "e:" + e);
        }
        // Dropping the reference makes writeRelayPacket skip writes until the next bind delivers a
        // new service.
        bleService = null;
        relayPending = false;

        Log.d(logTag, "We are in disconnectFromDevice");
        resetRelayControls();
        showAdThenReview();
    }

    /**
     * Undoes what requestRelayChange set for a device: every button enabled, every row fully
     * opaque, all wait frames and progress bars hidden. With no device only the selector button is
     * hidden.
     */
    private void resetRelayControls() {
        if (selectedDevice != null) {
            relay1OnButton.setEnabled(true);
            relay1OffButton.setEnabled(true);
            relay1Layout.setAlpha(1.0f);
            relay2OnButton.setEnabled(true);
            relay2OffButton.setEnabled(true);
            relay2Layout.setAlpha(1.0f);
            relay3OnButton.setEnabled(true);
            relay3OffButton.setEnabled(true);
            relay3Layout.setAlpha(1.0f);
            relay4OnButton.setEnabled(true);
            relay4OffButton.setEnabled(true);
            relay4Layout.setAlpha(1.0f);
            relay5OnButton.setEnabled(true);
            relay5OffButton.setEnabled(true);
            relay5Layout.setAlpha(1.0f);
            relay6OnButton.setEnabled(true);
            relay6OffButton.setEnabled(true);
            relay6Layout.setAlpha(1.0f);
            relay7OnButton.setEnabled(true);
            relay7OffButton.setEnabled(true);
            relay7Layout.setAlpha(1.0f);
            relay8OnButton.setEnabled(true);
            relay8OffButton.setEnabled(true);
            relay8Layout.setAlpha(1.0f);

            relay1OnWaitFrame.setVisibility(View.INVISIBLE);
            relay1OffWaitFrame.setVisibility(View.INVISIBLE);
            relay1OnProgress.setVisibility(View.INVISIBLE);
            relay1OffProgress.setVisibility(View.INVISIBLE);
            relay2OnWaitFrame.setVisibility(View.INVISIBLE);
            relay2OffWaitFrame.setVisibility(View.INVISIBLE);
            relay2OnProgress.setVisibility(View.INVISIBLE);
            relay2OffProgress.setVisibility(View.INVISIBLE);
            relay3OnWaitFrame.setVisibility(View.INVISIBLE);
            relay3OffWaitFrame.setVisibility(View.INVISIBLE);
            relay3OnProgress.setVisibility(View.INVISIBLE);
            relay3OffProgress.setVisibility(View.INVISIBLE);
            relay4OnWaitFrame.setVisibility(View.INVISIBLE);
            relay4OffWaitFrame.setVisibility(View.INVISIBLE);
            relay4OnProgress.setVisibility(View.INVISIBLE);
            relay4OffProgress.setVisibility(View.INVISIBLE);
            relay5OnWaitFrame.setVisibility(View.INVISIBLE);
            relay5OffWaitFrame.setVisibility(View.INVISIBLE);
            relay5OnProgress.setVisibility(View.INVISIBLE);
            relay5OffProgress.setVisibility(View.INVISIBLE);
            relay6OnWaitFrame.setVisibility(View.INVISIBLE);
            relay6OffWaitFrame.setVisibility(View.INVISIBLE);
            relay6OnProgress.setVisibility(View.INVISIBLE);
            relay6OffProgress.setVisibility(View.INVISIBLE);

            relay7OnWaitFrame.setVisibility(View.INVISIBLE);
            relay7OffWaitFrame.setVisibility(View.INVISIBLE);
            relay7OnProgress.setVisibility(View.INVISIBLE);
            relay7OffProgress.setVisibility(View.INVISIBLE);
            relay8OnWaitFrame.setVisibility(View.INVISIBLE);
            relay8OffWaitFrame.setVisibility(View.INVISIBLE);
            relay8OnProgress.setVisibility(View.INVISIBLE);
            relay8OffProgress.setVisibility(View.INVISIBLE);
        } else {
            selectDeviceButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Maps the relay number and the on or off state to one command byte from the fixed table in
     * the switch and passes it, with the fixed header byte, to writeRelayPacket. Nothing is
     * written when GATT services are not discovered, which shows the not-available error and ends
     * the session, or when the relay number is outside 1 to 8.
     */
    private void sendRelayCommand(int relay, Boolean opened, String password) {

        // gattConnected is false before the first services-discovered broadcast and after any
        // disconnect broadcast.
        if (!gattConnected) {
            showError(BlueSwitchHelper.getResourceString(R.string.Device_is_not_available));
            return;
        }
        byte relayCommand = (byte) 0;
        switch (relay) {
            case 1:
                if (opened) {
                    relayCommand = (byte) 0x04;
                    Log.d(logTag, "Relay 1 on!");
                } else {
                    Log.d(logTag, "Relay 1 off!");
                    relayCommand = (byte) 0x06;
                }
                break;
            case 2:
                if (opened) {
                    Log.d(logTag, "Relay 2 on!");
                    relayCommand = (byte) 0x05;
                } else {
                    Log.d(logTag, "Relay 2 off!");
                    relayCommand = (byte) 0x07;
                }
                break;
            case 3:
                if (opened) {
                    Log.d(logTag, "Relay 3 on!");
                    relayCommand = (byte) 0x31;
                } else {
                    Log.d(logTag, "Relay 3 off!");
                    relayCommand = (byte) 0x32;
                }
                break;
            case 4:
                if (opened) {
                    Log.d(logTag, "Relay 4 on!");
                    relayCommand = (byte) 0x33;
                } else {
                    Log.d(logTag, "Relay 4 off!");
                    relayCommand = (byte) 0x34;
                }
                break;
            case 5:
                if (opened) {
                    Log.d(logTag, "Relay 5 on!");
                    relayCommand = (byte) 0x35;
                } else {
                    Log.d(logTag, "Relay 5 off!");
                    relayCommand = (byte) 0x36;
                }
                break;
            case 6:
                if (opened) {
                    Log.d(logTag, "Relay 6 on!");
                    relayCommand = (byte) 0x37;
                } else {
                    Log.d(logTag, "Relay 6 off!");
                    relayCommand = (byte) 0x38;
                }
                break;
            case 7:
                if (opened) {
                    Log.d(logTag, "Relay 7 on!");
                    relayCommand = (byte) 0x39;
                } else {
                    Log.d(logTag, "Relay 7 off!");
                    relayCommand = (byte) 0x3A;
                }
                break;
            case 8:
                if (opened) {
                    Log.d(logTag, "Relay 8 on!");
                    relayCommand = (byte) 0x3B;
                } else {
                    Log.d(logTag, "Relay 8 off!");
                    relayCommand = (byte) 0x3C;
                }
                break;
            // Reached only for a relay number outside 1 to 8; the layout click handlers pass only
            // 1 to 8.
            default:
                Log.d(logTag, "Integer out of range");
                return;
        }

        byte header = (byte) 0xC5;
        writeRelayPacket(password, header, relayCommand);
    }

    /**
     * Builds the 11-byte packet and writes it through bleService. The password needs at least 8
     * chars; only the first 8 are used, each cast to one byte, so chars above U+00FF keep only
     * their low byte, and "12345678" gives the bytes 0x31 to 0x38. A shorter password shows a
     * toast and writes nothing, and the session then ends through the 200 ms disconnect that
     * onDeviceConnected scheduled.
     */
    private void writeRelayPacket(String password, byte header, Byte relayCommand) {
        // Packet: header, command, 8 password bytes, terminator
        byte[] command = new byte[]{header, relayCommand, (byte) 0x99, (byte) 0x99, (byte) 0x99, (byte) 0x99, (byte) 0x99, (byte) 0x99, (byte) 0x99, (byte) 0x99, (byte) 0xAA};

        if (password.length() < 8) {
            Toast.makeText(this, BlueSwitchHelper.getResourceString(R.string.The_password_must_be_8_digits_long), Toast.LENGTH_SHORT).show();
        } else {
            command[2] = (byte) password.charAt(0);
            command[3] = (byte) password.charAt(1);
            command[4] = (byte) password.charAt(2);
            command[5] = (byte) password.charAt(3);
            command[6] = (byte) password.charAt(4);
            command[7] = (byte) password.charAt(5);
            command[8] = (byte) password.charAt(6);
            command[9] = (byte) password.charAt(7);
            try {
                if (bleService != null) {
                    // Null once the bind has ended; the write is then skipped without any message.
                    bleService.writeCharacteristic(command);
                }
            } catch (Exception e) {
                Log.d("e", "e:" + e);
            }
        }
    }

    /**
     * Entry point for every relay button. It checks the connect permission, disables all sixteen
     * buttons, dims every row except the pressed one, records the pending command and starts the
     * connection, with an 8 s timeout that reports an error. The command itself is sent only
     * later, from onDeviceConnected. With no selected device it clears the pending command and
     * reports No_device after 1.5 s.
     */
    public void requestRelayChange(int relay, boolean opened) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, BlueSwitchHelper.getResourceString(R.string.no_bluetooth_permission), Toast.LENGTH_SHORT).show();
            //Permission is not granted...

            requestBluetoothPermission();
            return;
        }

        errorText.setVisibility(View.INVISIBLE);
        relay1OnButton.setEnabled(false);
        relay1OffButton.setEnabled(false);
        relay2OnButton.setEnabled(false);
        relay2OffButton.setEnabled(false);
        relay3OnButton.setEnabled(false);
        relay3OffButton.setEnabled(false);
        relay4OnButton.setEnabled(false);
        relay4OffButton.setEnabled(false);
        relay5OffButton.setEnabled(false);
        relay5OnButton.setEnabled(false);
        relay6OnButton.setEnabled(false);
        relay6OffButton.setEnabled(false);
        relay7OnButton.setEnabled(false);
        relay7OffButton.setEnabled(false);
        relay8OnButton.setEnabled(false);
        relay8OffButton.setEnabled(false);

        // Dimming changes only alpha; resetRelayControls restores 1.0 on all eight rows.
        if (relay != 1) relay1Layout.setAlpha(0.5f);
        if (relay != 2) relay2Layout.setAlpha(0.5f);
        if (relay != 3) relay3Layout.setAlpha(0.5f);
        if (relay != 4) relay4Layout.setAlpha(0.5f);
        if (relay != 5) relay5Layout.setAlpha(0.5f);
        if (relay != 6) relay6Layout.setAlpha(0.5f);
        if (relay != 7) relay7Layout.setAlpha(0.5f);
        if (relay != 8) relay8Layout.setAlpha(0.5f);

        if (selectedDevice != null) {
            relayPending = true;
            pendingRelayIndex = relay;
            pendingRelayOn = opened;

            switch (relay) {
                case 1: {
                    if (opened) {
                        relay1OnWaitFrame.setVisibility(View.VISIBLE);
                        relay1OnProgress.setVisibility(View.VISIBLE);
                    } else {
                        relay1OffWaitFrame.setVisibility(View.VISIBLE);
                        relay1OffProgress.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case 2: {
                    if (opened) {
                        relay2OnWaitFrame.setVisibility(View.VISIBLE);
                        relay2OnProgress.setVisibility(View.VISIBLE);
                    } else {
                        relay2OffWaitFrame.setVisibility(View.VISIBLE);
                        relay2OffProgress.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case 3: {
                    if (opened) {
                        relay3OnWaitFrame.setVisibility(View.VISIBLE);
                        relay3OnProgress.setVisibility(View.VISIBLE);
                    } else {
                        relay3OffWaitFrame.setVisibility(View.VISIBLE);
                        relay3OffProgress.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case 4: {
                    if (opened) {
                        relay4OnWaitFrame.setVisibility(View.VISIBLE);
                        relay4OnProgress.setVisibility(View.VISIBLE);
                    } else {
                        relay4OffWaitFrame.setVisibility(View.VISIBLE);
                        relay4OffProgress.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case 5: {
                    if (opened) {
                        relay5OnWaitFrame.setVisibility(View.VISIBLE);
                        relay5OnProgress.setVisibility(View.VISIBLE);
                    } else {
                        relay5OffWaitFrame.setVisibility(View.VISIBLE);
                        relay5OffProgress.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case 6: {
                    if (opened) {
                        relay6OnWaitFrame.setVisibility(View.VISIBLE);
                        relay6OnProgress.setVisibility(View.VISIBLE);
                    } else {
                        relay6OffWaitFrame.setVisibility(View.VISIBLE);
                        relay6OffProgress.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case 7: {
                    if (opened) {
                        relay7OnWaitFrame.setVisibility(View.VISIBLE);
                        relay7OnProgress.setVisibility(View.VISIBLE);
                    } else {
                        relay7OffWaitFrame.setVisibility(View.VISIBLE);
                        relay7OffProgress.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case 8: {
                    if (opened) {
                        relay8OnWaitFrame.setVisibility(View.VISIBLE);
                        relay8OnProgress.setVisibility(View.VISIBLE);
                    } else {
                        relay8OffWaitFrame.setVisibility(View.VISIBLE);
                        relay8OffProgress.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }
            // Any earlier timeout is cancelled first, so rapid presses leave only one pending
            // error timer.
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer.purge();
            }
            timeoutTimer = new Timer();
            TimerTask cbTimerTask = new TimerTask() {
                @Override
                public void run() {
                    showDeviceStatusError();
                }
            };
            // If services are not discovered within 8000 ms, showDeviceStatusError shows the
            // error, and its showError ends the session and re-enables the buttons.
            timeoutTimer.schedule(cbTimerTask, 8000);
            bindAndConnect();
        } else {
            relayPending = false;
            pendingRelayIndex = 0;
            pendingRelayOn = false;
            selectDeviceButton.setVisibility(View.INVISIBLE);
            timeoutTimer = new Timer();
            TimerTask cbTimerTask = new TimerTask() {
                @Override
                public void run() {
                    showDeviceStatusError();
                }
            };
            timeoutTimer.schedule(cbTimerTask, 1500);
        }
    }

    /**
     * Shows the message on the UI thread, hides the remove-ads button and ends the session through
     * disconnectDevice, so every error also unbinds, clears the pending command and runs the ad or
     * review step. A separate timer hides the message after 2800 ms.
     */
    private void showError(String message) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorText.setText(message);
                errorText.setVisibility(View.VISIBLE);
                iapRemoveAdsButton.setVisibility(View.INVISIBLE);

                disconnectDevice();
            }
        });

        final Timer cbTimer = new Timer();
        TimerTask cbTimerTask = new TimerTask() {
            @Override
            public void run() {
                hideError();
            }
        };
        cbTimer.schedule(cbTimerTask, 2800);
    }

    /**
     * Restores the remove-ads button only when ads are not purchased; it is called from onCreate
     * to clear the starting state and from showError's timer.
     */
    private void hideError() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorText.setVisibility(View.INVISIBLE);
                if (!BlueSwitchHelper.removeAdsPurchased)
                    iapRemoveAdsButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Opens SettingsActivity with request code 1, so its result refreshes ad visibility in
     * onActivityResult; the extra tells it whether to start on the device scan.
     */
    private void openConfigActivity(boolean showDeviceScanResult) {
        try {
            Intent intent = new Intent(VSStartActivity.this, SettingsActivity.class);
            intent.putExtra("SHOW_DEVICE_SCAN", showDeviceScanResult);
            startActivityForResult(intent, 1);
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks whether to remove the ads: Yes starts the purchase, No only closes the dialog. It is
     * built on the UI thread because it is reached from ad callbacks and the local message
     * receiver, and any exception while building it is swallowed.
     */
    void showRemoveAdsDialog() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    startRemoveAdsPurchase();
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(VSStartActivity.this);
                    builder.setMessage(BlueSwitchHelper.getResourceString(R.string.Do_you_want_to_remove_the_ads)).setPositiveButton(BlueSwitchHelper.getResourceString(R.string.Yes), dialogClickListener).setNegativeButton(BlueSwitchHelper.getResourceString(R.string.No), dialogClickListener).show();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Launches the purchase only when the billing client is connected; otherwise, or on any
     * exception, an error alert is shown.
     */
    void startRemoveAdsPurchase() {
        try {
            if (billingClient.isReady())
                launchPurchaseFlow();
            else
                BlueSwitchHelper.showAlert(VSStartActivity.this, BlueSwitchHelper.getResourceString(R.string.Error), BlueSwitchHelper.getResourceString(R.string.There_is_no_internet_connection_or_there_is_another_reason_why_the_purchase_is_not_possible));
        } catch (Exception e) {
            BlueSwitchHelper.showAlert(VSStartActivity.this, BlueSwitchHelper.getResourceString(R.string.Error), BlueSwitchHelper.getResourceString(R.string.There_is_no_internet_connection_or_there_is_another_reason_why_the_purchase_is_not_possible));
            e.printStackTrace();
        }
    }

    /**
     * Layout click handler for the remove-ads button.
     */
    public void buttonIapRemoveAdsClicked(View target) {
        startRemoveAdsPurchase();
    }

    /**
     * Called at the end of every relay session. On API 26 exactly it goes straight to the review
     * request. Otherwise, with ads enabled and an interstitial loaded, it shows the ad when
     * shouldShowAd agrees and asks for a review when not; with no ad loaded yet it starts a load
     * and asks for a review now, and any exception also falls back to the review.
     */
    private void showAdThenReview() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                    requestInAppReview();
                } else {
                    try {
                        if (!BlueSwitchHelper.removeAdsPurchased) {
                            if (interstitialAd != null) {
                                if (BlueSwitchHelper.shouldShowAd()) {
                                    interstitialAd.show(VSStartActivity.this);
                                } else requestInAppReview();
                            } else {
                                Log.d("TAG", "The interstitial ad wasn't ready yet.");
                                loadInterstitialAd();
                                requestInAppReview();
                            }
                        } else requestInAppReview();
                    } catch (Exception e) {
                        Log.d("e", "e:" + e);
                        requestInAppReview();
                    }
                }
            }
        });
    }

    /**
     * Shared handler for the billing setup result, which passes a null list, and for purchase
     * updates. On an OK code with no purchases given it queries owned in-app purchases; any
     * non-empty list goes to BlueSwitchHelper.handlePurchases, and an empty list or a non-OK code
     * resets removeAdsPurchased. Each of these three outcomes then registers the message receiver
     * and refreshes ad visibility, so the GDPR check starts only after billing has answered.
     */
    private void processPurchases(BillingResult billingResult, List<Purchase> purchases) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (billingClient != null) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (purchases == null || purchases.size() <= 0) {
                                // The query result is posted to the UI thread before it is
                                // handled.
                                billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
                                        VSStartActivity.this.runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (list.size() > 0) {
                                                    BlueSwitchHelper.handlePurchases(list, billingClient);
                                                } else {
                                                    Log.d("updateIap", "Purchase list is empty (1)");
                                                    BlueSwitchHelper.removeAdsPurchased = false;
                                                }

                                                registerMessageReceiver();
                                                updateAdVisibility();
                                            }
                                        });
                                    }
                                });
                            } else {
                                BlueSwitchHelper.handlePurchases(purchases, billingClient);
                                registerMessageReceiver();
                                updateAdVisibility();
                            }
                        } else {
                            Log.d("updateIap", "billingClient == null (1)");
                            BlueSwitchHelper.removeAdsPurchased = false;
                            registerMessageReceiver();
                            updateAdVisibility();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the bannerurl string in whatever app handles ACTION_VIEW; an exception, such as no app
     * being available, is ignored.
     */
    public void onClickPrivateBanner(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(BlueSwitchHelper.getResourceString(R.string.bannerurl)));
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Requests a review flow from the Play review API and launches it when the request succeeds;
     * the system decides whether a prompt actually appears. When the request fails, an i4.a_2
     * object is created and its l method is called, with any exception ignored.
     */
    private void requestInAppReview() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ReviewManager manager = ReviewManagerFactory.create(VSStartActivity.this);
                    Task<ReviewInfo> request = manager.requestReviewFlow();
                    request.addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            // We can get the ReviewInfo object
                            ReviewInfo reviewInfo = task.getResult();
                            Task<Void> flow = manager.launchReviewFlow(VSStartActivity.this, reviewInfo);
                            flow.addOnCompleteListener(launchTask -> {
                            });
                        } else {
                            i4.a_2 ratePrompt = new i4.a_2(VSStartActivity.this);
                            try {
                                ratePrompt.l();
                            } catch (Exception ignored) {
                            }
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Created by initBilling during onCreate and used by the purchase launch and the
     * owned-purchases query; this activity is its purchase listener.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private BillingClient billingClient;

    /**
     * Builds the client with this activity as PurchasesUpdatedListener and connects. Setup
     * finishing, whatever its result code, goes to processPurchases with a null list, which
     * triggers the owned-purchases query on OK. A disconnect is only logged.
     */
    public void initBilling() {
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.d("Iab", "onBillingServiceDisconnected");
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.d("Iab", "onBillingSetupFinished");
                processPurchases(billingResult, null);
            }
        });
    }

    /**
     * Looks up the single in-app product by its id and starts the billing flow with the first
     * details returned; the outcome arrives in onPurchasesUpdated. A missing product or a failed
     * lookup is only logged.
     */
    private void launchPurchaseFlow() {
        List<String> skuList = new ArrayList<>();
        skuList.add("com.allario.blueswitch.removeads");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType("inapp");

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                // Process the result.
                String debugMessage = "";
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (skuDetailsList == null || !(skuDetailsList.size() > 0)) {
                        debugMessage = "Purchase Item not Found";
                    } else {
                        // getting purchase details
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetailsList.get(0))
                                .build();
                        billingClient.launchBillingFlow(VSStartActivity.this, flowParams);
                        return;
                    }
                } else {
                    debugMessage = " Error " + (""+billingResult.getDebugMessage());
                }
                Log.d("Iap",debugMessage);
            }
        });
    }

    /**
     * Every purchase result, including cancellations and errors, goes through processPurchases,
     * where a non-OK code resets removeAdsPurchased.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.d("Iab", "onPurchasesUpdated");
        processPurchases(billingResult, purchases);
    }

    /**
     * Handles local VSNotificationCenter broadcasts by their message extra: the GDPR ads message
     * loads an interstitial, the buy message shows the remove-ads dialog only while the window's
     * root view is shown, and the IAP state message refreshes ad visibility. A missing message
     * makes equals throw, and the catch drops that broadcast.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            VSStartActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String message = intent.getStringExtra("message");
                        Log.d("receiver", "Got message: " + message);
                        if (message.equals("VSGdprIntAdsNotification"))
                            loadInterstitialAd();
                        if (message.equals("VSBuyRemoveAdsNotification")) {
                            View rootView = VSStartActivity.this.getWindow().getDecorView().getRootView();
                            if (rootView.isShown())
                                showRemoveAdsDialog();
                        }
                        if (message.equals("VSCheckIapStateNotification")) {
                            updateAdVisibility();
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    };

    /**
     * The one loaded interstitial; null while none is ready and after it has been shown, because
     * onAdShowedFullScreenContent clears it.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private InterstitialAd interstitialAd;

    /**
     * Main-looper handler used to post the remove-ads dialog 500 ms after an interstitial closes
     * or fails to show.
     */
    private final Handler mainHandler = new
            Handler(Looper.getMainLooper());

    /**
     * List adapter over the saved devices, filled by refreshDeviceView. Item ids equal list
     * positions, and rows reuse VSScannerActivity's view holder with the listitem_device layout,
     * showing the name, or the default name when the name is null or empty, together with the
     * address.
     */
    private class DeviceAdapter extends BaseAdapter {
        private ArrayList<RelayDevice> devices;
        private LayoutInflater inflater;

        DeviceAdapter() {
            super();
            devices = new ArrayList<RelayDevice>();
            inflater = VSStartActivity.this.getLayoutInflater();
        }

        private void addDevice(RelayDevice device) {
            // contains compares with RelayDevice.equals, so a device equal to one already in the
            // list is not added again.
            if (!devices.contains(device)) {
                devices.add(device);
            }
        }

        private RelayDevice getDevice(int position) {
            return devices.get(position);
        }

        public void clearDevices() {
            devices.clear();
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
            return i;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            VSScannerActivity.ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                // A null parent is passed to inflate, which the InflateParams suppression on this
                // method allows.
                view = inflater.inflate(R.layout.listitem_device, null);
                viewHolder = new VSScannerActivity.ViewHolder();
                viewHolder.addressView = view.findViewById(R.id.device_address);
                viewHolder.nameView = view.findViewById(R.id.device_name);
                view.setTag(viewHolder);
            } else {
                viewHolder = (VSScannerActivity.ViewHolder) view.getTag();
            }

            RelayDevice device = devices.get(i);
            final String deviceName = device.getName();
            if (deviceName != null && deviceName.length() > 0)
                viewHolder.nameView.setText(deviceName);
            else
                viewHolder.nameView.setText(device.getDefaultName());
            viewHolder.addressView.setText(device.getAddress());

            return view;
        }
    }
}
