/*
 * Drives a screen that switches up to eight relays on a selected Bluetooth LE device, and around
 * that shows banner and interstitial ads and sells an ad-removal purchase. A relay tap runs
 * startRelayRequest, which records the pending switch, starts an 8 s timeout and binds VSService.
 * When gattReceiver sees the services-discovered broadcast, onDeviceConnected sends the command
 * through sendRelayCommand and sendPacket and schedules a disconnect 200 ms later. Every
 * disconnect, including the one inside showError, re-enables the controls and then shows an
 * interstitial or the consent form. The device list, the selected device and the relay names come
 * from BlueSwitchHelper, and updateDeviceUi rebuilds them on each resume and each list pick.
 * Billing setup decides BlueSwitchHelper.removeAdsPurchased and registers the local receiver that
 * loads ads, and updateRemoveAdsVisibility keeps the banner and remove-ads button in step with
 * that flag.
 */
package com.allario.blueswitch;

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
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import app.consent.form.ConsentFormDialog;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.allario.blueswitch.billing.BillingHelper;
import com.allario.blueswitch.billing.BillingResult;
import com.allario.blueswitch.billing.Inventory;
import com.allario.blueswitch.billing.Purchase;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.jirbo.adcolony.AdColonyAdapter;
import com.jirbo.adcolony.AdColonyBundleBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import model.RelayDevice;

/**
 * The methods below share their state through these fields rather than through parameters: views
 * found in onCreate, the bound service, the pending relay command, timers, and the ad and billing
 * objects.
 */
public class MainActivity extends ListActivity {
    /**
     * Lets promptDeviceScan open settings with the device scan only once per activity instance.
     * Later calls with no device only show the No device text, so a return from settings without a
     * device does not reopen it.
     */
    boolean firstLaunch = true;
    private String logTag = "MainActivity";
    /**
     * Changed only by gattReceiver: true on the services-discovered broadcast, false on the
     * disconnected broadcast. sendRelayCommand refuses to write while it is false, and
     * disconnectDevice leaves it untouched.
     */
    private boolean connected = false;
    /**
     * Boxed flag that registerMessageReceiver sets before registering, so whichever of the
     * billing-failure and inventory paths comes second skips the registration.
     */
    Boolean receiverRegistered = false;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper.
     * loadInterstitialAd uses it to delay the remove-ads dialog by 500 ms after an interstitial
     * closes.
     */
    Handler handler = new Handler();
    // Ui components
    RelativeLayout adContainer;
    /**
     * Starts as the view from the layout and is replaced by a fresh AdView on each loadBannerAd
     * call, so a reference kept from before a reload points at a destroyed view.
     */
    AdView bannerAd;
    RelativeLayout bottomLayout;
    /**
     * Made visible when a banner request fails and hidden when one loads, so it fills the ad slot
     * in place of the banner. Tapping it runs onClickPrivateBanner.
     */
    RelativeLayout privateBannerLayout;
    ImageView privateBannerBadge;
    /**
     * Takes focus whenever a relay name field gives it up, so no other name field gets focus and
     * reopens the keyboard.
     */
    LinearLayout topLayout;
    FrameLayout workspaceLayout;
    ImageButton settingsButton, selectDeviceButton;
    /**
     * One view serves every error. showError shows it and hides it again through hideError after
     * 2800 ms, and startRelayRequest hides it at once so an old error does not overlap a new tap.
     */
    TextView deviceNameView, errorView;
    /**
     * While VISIBLE, layoutRelays returns early and the relay container stays hidden.
     * onClickDeviceList and onBackPressed toggle it, and onListItemClick and onClickSettings hide
     * it.
     */
    LinearLayout deviceListLayout;
    /**
     * Each relay from 1 to 8 has the same group of ten views: row layout, off and on buttons, a
     * wait frame and progress bar for each side, a name field, the off image and the on frame. The
     * code repeats every step once per group, so a change to one relay's handling has to be made
     * for all eight.
     */
    LinearLayout relay1Layout;
    FrameLayout relay1OffWaitFrame;
    ProgressBar relay1OffProgress;
    Button relay1OffButton, relay1OnButton;
    VSEditText relay1EditText;
    FrameLayout relay1OnWaitFrame;
    ProgressBar relay1OnProgress;
    ImageView relay1OffImage;
    FrameLayout relay1OnFrame;
    LinearLayout relay2Layout;
    FrameLayout relay2OffWaitFrame;
    ProgressBar relay2OffProgress;
    Button relay2OffButton, relay2OnButton;
    VSEditText relay2EditText;
    FrameLayout relay2OnWaitFrame;
    ProgressBar relay2OnProgress;
    ImageView relay2OffImage;
    FrameLayout relay2OnFrame;
    LinearLayout relay3Layout;
    FrameLayout relay3OffWaitFrame;
    ProgressBar relay3OffProgress;
    Button relay3OffButton, relay3OnButton;
    VSEditText relay3EditText;
    FrameLayout relay3OnWaitFrame;
    ProgressBar relay3OnProgress;
    ImageView relay3OffImage;
    FrameLayout relay3OnFrame;
    LinearLayout relay4Layout;
    FrameLayout relay4OffWaitFrame;
    ProgressBar relay4OffProgress;
    Button relay4OffButton, relay4OnButton;
    VSEditText relay4EditText;
    FrameLayout relay4OnWaitFrame;
    ProgressBar relay4OnProgress;
    ImageView relay4OffImage;
    FrameLayout relay4OnFrame;
    LinearLayout relay5Layout;
    FrameLayout relay5OffWaitFrame;
    ProgressBar relay5OffProgress;
    Button relay5OffButton, relay5OnButton;
    VSEditText relay5EditText;
    FrameLayout relay5OnWaitFrame;
    ProgressBar relay5OnProgress;
    ImageView relay5OffImage;
    FrameLayout relay5OnFrame;
    LinearLayout relay6Layout;
    FrameLayout relay6OffWaitFrame;
    ProgressBar relay6OffProgress;
    Button relay6OffButton, relay6OnButton;
    VSEditText relay6EditText;
    FrameLayout relay6OnWaitFrame;
    ProgressBar relay6OnProgress;
    ImageView relay6OffImage;
    FrameLayout relay6OnFrame;
    LinearLayout relay7Layout;
    FrameLayout relay7OffWaitFrame;
    ProgressBar relay7OffProgress;
    Button relay7OffButton, relay7OnButton;
    VSEditText relay7EditText;
    FrameLayout relay7OnWaitFrame;
    ProgressBar relay7OnProgress;
    ImageView relay7OffImage;
    FrameLayout relay7OnFrame;
    LinearLayout relay8Layout;
    FrameLayout relay8OffWaitFrame;
    ProgressBar relay8OffProgress;
    Button relay8OffButton, relay8OnButton;
    VSEditText relay8EditText;
    FrameLayout relay8OnWaitFrame;
    ProgressBar relay8OnProgress;
    ImageView relay8OffImage;
    FrameLayout relay8OnFrame;
    /**
     * Holds the eight relay rows. layoutRelays sizes the rows from its measured height and width,
     * and it is hidden whenever the device list shows or no device is selected.
     */
    LinearLayout relaySwitchContainer;
    // Bluetooth
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Loaded by updateDeviceUi from BlueSwitchHelper.getSelectedDevice. A null value makes relay
     * taps end in the No device error and hides the relay container.
     */
    RelayDevice selectedDevice;
    /**
     * Set in onServiceConnected and cleared by disconnectDevice. While it is null, sendPacket
     * drops the packet without a message.
     */
    private VSService bluetoothService;
    /**
     * onListItemClick reads rows from this adapter by position, and updateDeviceUi clears and
     * refills it.
     */
    private DeviceListAdapter deviceAdapter;
    // Pending switches
    Boolean pendingRelaySwitch;
    /**
     * Relay number saved by startRelayRequest and used once the connection is ready.
     * sendRelayCommand accepts 1 to 8 and ignores any other value.
     */
    int pendingRelay;
    /**
     * true selects the open command byte and false the close byte, following the switch in
     * sendRelayCommand.
     */
    boolean pendingRelayOn;
    // Timers
    Timer timeoutTimer;
    // Interstitial ad.
    private InterstitialAd interstitialAd;
    // IAP
    Button removeAdsButton;
    /**
     * Created near the end of onCreate. setupBilling, startPurchase, purchaseListener and
     * onActivityResult all go through this one instance.
     */
    BillingHelper billingHelper;

    // Handler for messages sent to "VSNotificationCenter".
    // Used to receive GDPR consent information.
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both messages arrive through LocalBroadcastManager under the action
            // VSNotificationCenter, once registerMessageReceiver has run. A missing message extra
            // makes equals throw, and the empty catch swallows that.
            try {
                // Get extra data included in the Intent
                String message = intent.getStringExtra("message");
                Log.d("receiver", "Got message: " + message);
                // The message carries no consent data. Each ad loader reads ConsentInformation
                // itself and picks personalised or non-personalised requests from it.
                if (message.equals("VSGdprIntAdsNotification")) {
                    loadBannerAd();
                    loadInterstitialAd();
                }
                // The dialog shows only while the window's root view is shown. Otherwise the
                // request is dropped and not kept for later.
                if (message.equals("VSBuyRemoveAdsNotification")) {
                    // Show Remove Ads dialog if the activity is visible.
                    if (MainActivity.this.getWindow().getDecorView().getRootView()
                            .isShown()) {
                        showRemoveAdsDialog();
                    }
                }
            } catch (Exception ignored) {
            }
        }
    };
    // Code to manage GATT Service lifecycle.
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs after the bindService in connectDevice. If initialize() returns false, the device
        // is reported as unavailable, and showError also unbinds again through disconnectDevice.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast requires the binder to be VSService.LocalBinder.
            bluetoothService = ((VSService.LocalBinder) service).getService();
            // If getService hands back null, nothing connects, and the 8 s timeout from
            // startRelayRequest reports the error later.
            if (bluetoothService != null) {
                if (!bluetoothService.initialize()) {
                    Log.e(logTag, "Unable to initialize Bluetooth");
                    showError(BlueSwitchHelper.getResourceString(R.string.Device_is_not_available));
                } else {
                    // Automatically connects to the device upon successful
                    // start-up initialization.
                    if (selectedDevice != null) {
                        // The address is read from selectedDevice when the service arrives, not
                        // when the relay was tapped.
                        bluetoothService.connect(selectedDevice.getAddress());
                        Log.d(logTag, "mBluetoothLeService is okay");
                    }
                }
            }
        }

        // Left empty, so bluetoothService keeps its reference until disconnectDevice clears it.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device. This can be a
    // result
    // of read or notification operations.
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread for the filter's actions while it is registered between
            // onStart and onStop. An exception in any branch is swallowed by the outer catch.
            try {
                final String action = intent.getAction();
                // A bare GATT connection is not enough to send. The command waits for the
                // services-discovered action handled below.
                if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                    Log.d(logTag, "Only gatt, just wait");
                } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    // Clears the flag so a later sendRelayCommand reports Device is not available
                    // instead of writing.
                    connected = false;
                    Log.d(logTag, "Disconnected from the device");
                } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    // Only this action marks the link usable and triggers the pending command in
                    // onDeviceConnected.
                    connected = true;
                    Log.d(logTag, "Connected to the device");
                    onDeviceConnected();
                } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                    Log.d(logTag, "Receive data");
                    String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                    String decoded = "";
                    try {
                        // ISO-8859-1 maps chars U+0000 to U+00FF one-to-one onto bytes, so this
                        // recovers the raw bytes of the extra. Each byte pair is then read as one
                        // little-endian UTF-16 char, so four received chars become two. A null
                        // extra throws here, the catch logs it, and decoded stays "" so nothing
                        // matches below.
                        decoded = new String(data.getBytes("ISO8859_1"), "UTF-16LE");
                    } catch (Exception e) {
                        Log.d("e", "e:" + e);
                    }
                    // The log line is skipped for a null extra, but decoded is still compared
                    // below, and in that case it is an empty string.
                    if (data != null) {
                        Log.d(logTag, "Receive data: " + decoded);
                    }
                    // Only this exact decoded reply is acted on. It shows the incorrect-password
                    // error, which through showError also disconnects. Any other reply is only
                    // logged.
                    if (decoded.equals("\u3f3f\u3f0e")) {
                        showError(BlueSwitchHelper.getResourceString(R.string.Incorrect_password));
                    }
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Send a relay switch through BLE
     *
     * @param relay
     *            Relay number from 1 to 8 included.
     * @param on
     *            true = Open, false = Close.
     * @param password
     *            The password to use to communicate.
     */
    private void sendRelayCommand(int relay, Boolean on, String password) {
        // Each relay maps to one open and one close command byte. The packet is sent with the
        // fixed start byte only after the link check and the relay switch have both passed.
        byte command = 0;
        // The link is checked before the relay number, so while disconnected even an out-of-range
        // relay shows Device is not available. That error path also disconnects.
        if (!connected) {
            showError(BlueSwitchHelper.getResourceString(R.string.Device_is_not_available));
            return;
        }
        switch (relay) {

            // Relays 1 and 2 use the interleaved pairs 4/6 and 5/7, not consecutive values.
            case 1:
                if (on) {
                    Log.d(logTag, "Relay 1 on!");
                    command = 4; // Open
                } else {
                    Log.d(logTag, "Relay 1 off!");
                    command = 6; // Close
                }
                break;
            case 2:
                if (on) {
                    Log.d(logTag, "Relay 2 on!");
                    command = 5; // Open
                } else {
                    Log.d(logTag, "Relay 2 off!");
                    command = 7; // Close
                }
                break;
            // From relay 3 onward, relay n opens with 43 + 2n and closes with 44 + 2n. For
            // example, relay 3 gives 49 and 50, relay 5 off gives 54, and relay 8 gives 59 and 60.
            case 3:
                if (on) {
                    Log.d(logTag, "Relay 3 on!");
                    command = 49; // Open
                } else {
                    Log.d(logTag, "Relay 3 off!");
                    command = 50; // Close
                }
                break;
            case 4:
                if (on) {
                    Log.d(logTag, "Relay 4 on!");
                    command = 51; // Open
                } else {
                    Log.d(logTag, "Relay 4 off!");
                    command = 52; // Close
                }
                break;
            case 5:
                if (on) {
                    Log.d(logTag, "Relay 5 on!");
                    command = 53; // Open
                } else {
                    Log.d(logTag, "Relay 5 off!");
                    command = 54; // Close
                }
                break;
            case 6:
                if (on) {
                    Log.d(logTag, "Relay 6 on!");
                    command = 55; // Open
                } else {
                    Log.d(logTag, "Relay 6 off!");
                    command = 56; // Close
                }
                break;
            case 7:
                if (on) {
                    Log.d(logTag, "Relay 7 on!");
                    command = 57; // Open
                } else {
                    Log.d(logTag, "Relay 7 off!");
                    command = 58; // Close
                }
                break;
            case 8:
                if (on) {
                    Log.d(logTag, "Relay 8 on!");
                    command = 59; // Open
                } else {
                    Log.d(logTag, "Relay 8 off!");
                    command = 60; // Close
                }
                break;
            // A relay outside 1 to 8 logs and returns without a packet. startRelayRequest also
            // shows no wait indicator for such a number.
            default:
                Log.d(logTag, "Integer out of range");
                return;
        }
        // The password length is checked only inside sendPacket, after the command byte is chosen.
        sendPacket(password,(byte) -59, command); // Start byte, Command byte.
    }

    /**
     * Rows come from BlueSwitchHelper.loadDevices() in order. A device equal, by RelayDevice.equals, to
     * one already listed is skipped.
     */
    private class DeviceListAdapter extends BaseAdapter {

        /**
         * Rows in insertion order, which is the order of BlueSwitchHelper.loadDevices() after
         * duplicates are skipped.
         */
        private ArrayList<RelayDevice> devices;
        private LayoutInflater inflater;

        public DeviceListAdapter() {
            super();
            devices = new ArrayList<>();
            // Taken from the activity once and reused for every row this adapter inflates.
            inflater = MainActivity.this.getLayoutInflater();
        }

        /**
         * The position comes straight from onListItemClick. An index outside the list throws
         * IndexOutOfBoundsException.
         */
        private RelayDevice getDevice(int position) {
            return devices.get(position);
        }

        /**
         * The list grows only through this method. updateDeviceUi calls notifyDataSetChanged once
         * after adding the whole batch, not once per device.
         */
        private void addDevice(RelayDevice device) {
            if (!devices.contains(device)) {
                devices.add(device);
            }
        }

        public void clear() {
            devices.clear();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the same RelayDevice that getDevice returns, but untyped, as BaseAdapter
            // requires.
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are positions, not device identifiers, so the id of a device changes when
            // the list is rebuilt in a different order.
            return i;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The holder type is declared in DeviceScanActivity. Its nameText and addressText are
            // found once per inflated row and reused when the row is recycled.
            DeviceScanActivity.ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                // Inflated without a parent, which the InflateParams suppression covers. The
                // root's layout attributes from the row XML are therefore not applied.
                view = inflater.inflate(R.layout.listitem_device, null);
                viewHolder = new DeviceScanActivity.ViewHolder();
                viewHolder.addressText = view.findViewById(R.id.device_address);
                viewHolder.nameText = view.findViewById(R.id.device_name);
                view.setTag(viewHolder);
            } else {
                // A recycled row must carry the holder tag set above, or this cast fails.
                viewHolder = (DeviceScanActivity.ViewHolder) view.getTag();
            }
            RelayDevice device = devices.get(i);
            final String deviceName = device.getName();
            // A null or empty name falls back to getDefaultName(), so every row shows some label.
            if (deviceName != null && deviceName.length() > 0)
                viewHolder.nameText.setText(deviceName);
            else
                viewHolder.nameText.setText(device.getDefaultName());
            viewHolder.addressText.setText(device.getAddress());
            return view;
        }
    }

    /**
     * The UI work is posted with runOnUiThread because callers include Timer threads
     * (showDeviceStatusError). The remove-ads button is hidden while the error shows, and the device is
     * disconnected.
     */
    private void showError(final String error) {
        runOnUiThread(new Runnable() {
            public void run() {

                errorView.setText(error);
                errorView.setVisibility(View.VISIBLE);
                removeAdsButton.setVisibility(View.INVISIBLE);
                // Because showError disconnects, every error path also runs resetControls and
                // showInterstitialOrRetry.
                disconnectDevice();
            }
        });
        // The timer thread calls hideError after 2800 ms, and hideError posts its UI work itself.
        // Each call starts its own timer, and a later error does not cancel an earlier one.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                hideError();
            }
        }, 2800);
    }

    private void sendPacket(String password, byte start, Byte command) {
        // The packet is 11 bytes. Index 0 holds the start byte, 1 the command, 2 to 9 the first
        // eight password characters, and 10 the fixed trailing byte. For example, password
        // 12345678 fills indexes 2 to 9 with the character codes of 1 to 8.
        byte[] bytes = new byte[]{start, command,
                (byte) 0x99, (byte) 0x99, (byte) 0x99, (byte) 0x99,
                (byte) 0x99, (byte) 0x99, (byte) 0x99, (byte) 0x99, (byte) 0xAA};
        // A shorter password stops with a toast and nothing is written. The controls are still
        // reset by the 200 ms disconnect that onDeviceConnected schedules after this returns.
        // Characters after the eighth are ignored.
        if (password.length() < 8) {
            Toast.makeText(this, BlueSwitchHelper.getResourceString(R.string.The_password_must_be_8_digits_long), Toast.LENGTH_SHORT).show();
            return;
        }

        // Password.
        bytes[2] = (byte) password.charAt(0);
        // Each cast keeps only the low 8 bits of the char, so a character above U+00FF loses its
        // high byte.
        bytes[3] = (byte) password.charAt(1);
        bytes[4] = (byte) password.charAt(2);
        bytes[5] = (byte) password.charAt(3);
        bytes[6] = (byte) password.charAt(4);
        bytes[7] = (byte) password.charAt(5);
        bytes[8] = (byte) password.charAt(6);
        bytes[9] = (byte) password.charAt(7);

        try {
            // With no bound service the packet is silently dropped. Exceptions from the write are
            // only logged.
            if (bluetoothService != null) {
                bluetoothService.writeCharacteristic(bytes);
            }
        } catch (Exception e) {
            Log.d("e", "e:" + e);
        }
    }

    private void openSettings(boolean showDeviceScan) {
        try {
            // Failures to start settings are swallowed, leaving this screen as it was.
            Intent i = new Intent(this, SettingsActivity.class);
            // Carries the flag to SettingsActivity: true from promptDeviceScan, false from
            // onClickSettings.
            i.putExtra("SHOW_DEVICE_SCAN", showDeviceScan);
            // Request code 1 is also used for the Bluetooth enable request in onResume.
            // onActivityResult treats both the same way, after billingHelper declines them.
            startActivityForResult(i, 1);
        } catch (Exception ignored) {
        }
    }

    /**
     * The adContainer's params must be LinearLayout.LayoutParams or the cast throws. onCreate
     * calls this outside any try, while loadBannerAd wraps the call in one.
     */
    private void updateBannerSize() {
        // AdMob banner
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) adContainer.getLayoutParams();
        // Height, in pixels, of the banner.
        params.height = AdSize.BANNER.getHeightInPixels(BlueSwitchHelper.appContext);
        // Full width.
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        adContainer.setLayoutParams(params);
    }

    private void loadBannerAd() {
        try {
            // Skipped while bannerAd is null or ads are removed. updateRemoveAdsVisibility at the
            // end runs either way, even after an exception in this block.
            if (bannerAd != null && !BlueSwitchHelper.removeAdsPurchased) {
                updateBannerSize();
                // Replace the ad view with a new one.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bannerAd.getLayoutParams();
                RelativeLayout parent = (RelativeLayout) bannerAd.getParent();
                parent.removeView(bannerAd);
                // The old AdView is destroyed before the replacement is built, so its ad is
                // released along with it.
                bannerAd.destroy();
                bannerAd = null;
                bannerAd = new AdView(this);
                bannerAd.setAdSize(AdSize.BANNER);
                // The unit id is read from resources for each new view.
                bannerAd.setAdUnitId(getString(R.string.admob_banner_ad_unit_id));
                // AdView with ID.
                bannerAd.setId(R.id.adViewMainActivity);
                // The new view gets the same id and layout params as the view it replaces, so
                // layout rules in the parent that refer to that id keep working.
                bannerAd.setLayoutParams(layoutParams);
                parent.addView(bannerAd);
                // After each request ends, exactly one of the real banner and the private banner
                // is left visible in the slot.
                bannerAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Ad request failed.
                        privateBannerLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdLoaded() {
                        // Ad request loaded.
                        privateBannerLayout.setVisibility(View.GONE);
                    }
                });
                // For NON_PERSONALIZED, the request carries npa=1 in the AdMob extras and AppLovin
                // consent is set to false. For PERSONALIZED, AppLovin consent is set to true and a
                // plain request is sent. Any other status sends a plain request and leaves the
                // AppLovin setting as it was.
                AdRequest adRequest;
                final ConsentInformation consentInformation = ConsentInformation.getInstance(this);
                if (consentInformation.getConsentStatus() != ConsentStatus.NON_PERSONALIZED) {
                    if (consentInformation.getConsentStatus() == ConsentStatus.PERSONALIZED) {
                        AppLovinPrivacySettings.setHasUserConsent(true, this);
                    }
                    adRequest = new AdRequest.Builder().build();
                } else {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    AppLovinPrivacySettings.setHasUserConsent(false, this);
                    adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                }
                bannerAd.loadAd(adRequest);
            }
        } catch (Exception ignored) {
        }
        // Sync the remove ads button with the ads state.
        updateRemoveAdsVisibility();
    }

    /**
     * Does nothing once ads are removed. The InterstitialAd and its listener are created only on
     * the first call; later calls only request a new ad on the same object.
     */
    private void loadInterstitialAd() {
        if (!BlueSwitchHelper.removeAdsPurchased) {
            // Create the interstitial.
            if (interstitialAd == null) {
                interstitialAd = new InterstitialAd(this);
                // getResourceString depends on the context that onCreate passes to
                // BlueSwitchHelper.
                interstitialAd.setAdUnitId(BlueSwitchHelper.getResourceString(R.string.admob_interstitial_ad_unit_id));

                interstitialAd.setAdListener(new AdListener() {
                    // Closing an ad requests the next one at once, so a later disconnect can find
                    // one loaded in showInterstitialOrRetry.
                    @Override
                    public void onAdClosed() {
                        // Load the next interstitial.
                        loadInterstitialAd();

                        // Only if still requested, after Ad interstitial.
                        if (BlueSwitchHelper.shouldShowAd()) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showRemoveAdsDialog();
                                }
                            }, 500);
                        }
                    }
                });
            }
            // Uses the same consent mapping as loadBannerAd, with AdColony added. PERSONALIZED
            // sets the AdColony consent string to 1 and NON_PERSONALIZED sets it to 0, and both
            // mark GDPR as required. Any other status leaves the earlier AppLovin and AdColony
            // settings in place.
            AdRequest.Builder adRequestBuilder;
            final ConsentInformation consentInformation = ConsentInformation.getInstance(this);
            if (consentInformation.getConsentStatus() != ConsentStatus.NON_PERSONALIZED) {
                if (consentInformation.getConsentStatus() == ConsentStatus.PERSONALIZED) {
                    AppLovinPrivacySettings.setHasUserConsent(true, this);
                    AdColonyBundleBuilder.setGdprConsentString("1");
                    AdColonyBundleBuilder.setGdprRequired(true);
                }
                adRequestBuilder = new AdRequest.Builder();
            } else {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                AppLovinPrivacySettings.setHasUserConsent(false, this);
                AdColonyBundleBuilder.setGdprConsentString("0");
                AdColonyBundleBuilder.setGdprRequired(true);
                adRequestBuilder = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }

            // The AdColony bundle is attached for every status. It is built after the consent
            // setters above, so it picks up their values.
            AdRequest adRequest = adRequestBuilder
                    .addNetworkExtrasBundle(AdColonyAdapter.class, AdColonyBundleBuilder.build())
                    .build();

            // Requested on every call, even when an ad is already loaded on this object.
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Each relay name field saves on the Done action and again on losing focus. Both paths trim the
     * text, write it back into the field, store it on selectedDevice and persist it with
     * BlueSwitchHelper.updateSelectedDevice.
     */
    private void setupEditors() {
        relay1EditText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView textView,
                            int actionId, KeyEvent event) {
                        // Only the Done action is handled. Returning false for any other action
                        // leaves it to the default editor handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (selectedDevice != null
                                    && relay1EditText.getText() != null) {
                                // Trim spaces from the relay name.
                                relay1EditText
                                        .setText(relay1EditText
                                                .getText().toString().trim());
                                selectedDevice
                                        .setRelay1Name(relay1EditText
                                                .getText().toString());
                            }
                            // clearFocus fires this field's focus listener below, so the trimmed
                            // name is stored and persisted a second time.
                            relay1EditText.clearFocus();
                            // Focus moves to topLayout so that no other relay name field picks it up
                            // and reopens the keyboard.
                            topLayout.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(
                                        relay1EditText.getWindowToken(), 0);
                            }
                            // This call sits outside the selectedDevice null check, so it runs
                            // even when no device is selected.
                            BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                            // Returning true consumes the Done action.
                            return true;
                        }
                        return false;
                    }
                });
        relay1EditText
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            // Save the password when the focus is lost.
                            if (selectedDevice != null
                                    && relay1EditText.getText() != null) {
                                // Trim spaces from the relay name.
                                relay1EditText
                                        .setText(relay1EditText.getText()
                                                .toString().trim());
                                // This stores the relay 1 name. The password that goes into
                                // packets comes from getPassword() in onDeviceConnected.
                                selectedDevice
                                        .setRelay1Name(relay1EditText
                                                .getText().toString());
                            }
                            BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                        }
                    }
                });

        // Relay 2 repeats the relay 1 pair of listeners and writes through setRelay2Name. Done
        // clears focus, moves it to topLayout, hides the keyboard and persists; losing focus trims
        // and persists.
        relay2EditText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView textView,
                            int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (selectedDevice != null
                                    && relay2EditText.getText() != null) {
                                // Trim spaces from the relay name.
                                relay2EditText
                                        .setText(relay2EditText
                                                .getText().toString().trim());
                                selectedDevice
                                        .setRelay2Name(relay2EditText
                                                .getText().toString());
                            }
                            relay2EditText.clearFocus();
                            topLayout.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(
                                        relay2EditText.getWindowToken(), 0);
                            }
                            BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                            return true;
                        }
                        return false;
                    }
                });
        relay2EditText
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            // On change focus.
                            if (selectedDevice != null
                                    && relay2EditText.getText() != null) {
                                // Trim spaces from the relay name.
                                relay2EditText
                                        .setText(relay2EditText.getText()
                                                .toString().trim());
                                selectedDevice
                                        .setRelay2Name(relay2EditText
                                                .getText().toString());
                            }
                            BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                        }
                    }
                });

        // Relay 3 uses the same Done and focus-loss pair, writing through setRelay3Name.
        relay3EditText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView textView,
                            int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (selectedDevice != null
                                    && relay3EditText.getText() != null) {
                                // Trim spaces from the relay name.
                                relay3EditText
                                        .setText(relay3EditText
                                                .getText().toString().trim());
                                selectedDevice
                                        .setRelay3Name(relay3EditText
                                                .getText().toString());
                            }
                            relay3EditText.clearFocus();
                            topLayout.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(
                                        relay3EditText.getWindowToken(), 0);
                            }
                            BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                            return true;
                        }
                        return false;
                    }
                });
        relay3EditText
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            // On change focus.
                            if (selectedDevice != null
                                    && relay3EditText.getText() != null) {
                                // Trim spaces from the relay name.
                                relay3EditText
                                        .setText(relay3EditText.getText()
                                                .toString().trim());
                                selectedDevice
                                        .setRelay3Name(relay3EditText
                                                .getText().toString());
                            }
                            BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                        }
                    }
                });

        // Relay 4 uses the same pair, writing through setRelay4Name. Its Done path also ends with
        // clearFocus, which saves again through the focus listener.
        relay4EditText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView textView,
                            int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (selectedDevice != null
                                    && relay4EditText.getText() != null) {
                                // Trim spaces from the relay name.
                                relay4EditText
                                        .setText(relay4EditText
                                                .getText().toString().trim());
                                selectedDevice
                                        .setRelay4Name(relay4EditText
                                                .getText().toString());
                            }
                            relay4EditText.clearFocus();
                            topLayout.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(
                                        relay4EditText.getWindowToken(), 0);
                            }
                            BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                            return true;
                        }
                        return false;
                    }
                });
        relay4EditText
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            // On change focus.
                            if (selectedDevice != null
                                    && relay4EditText.getText() != null) {
                                // Trim spaces from the relay name.
                                relay4EditText
                                        .setText(relay4EditText.getText()
                                                .toString().trim());
                                selectedDevice
                                        .setRelay4Name(relay4EditText
                                                .getText().toString());
                            }
                            BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                        }
                    }
                });

        // Relay 5 uses the same pair, writing through setRelay5Name.
        relay5EditText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView textView,
                            int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (selectedDevice != null
                                    && relay5EditText.getText() != null) {
                                // Trim spaces from the relay name.
                                relay5EditText
                                        .setText(relay5EditText
                                                .getText().toString().trim());
                                selectedDevice
                                        .setRelay5Name(relay5EditText
                                                .getText().toString());
                            }
                            relay5EditText.clearFocus();
                            topLayout.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(
                                        relay5EditText.getWindowToken(), 0);
                            }
                            BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                            return true;
                        }
                        return false;
                    }
                });
        relay5EditText
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            // On change focus.
                            if (selectedDevice != null
                                    && relay5EditText.getText() != null) {
                                // Trim spaces from the relay name.
                                relay5EditText
                                        .setText(relay5EditText.getText()
                                                .toString().trim());
                                selectedDevice
                                        .setRelay5Name(relay5EditText
                                                .getText().toString());
                            }
                            BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                        }
                    }
                });

        // Relay 6 uses the same pair, writing through setRelay6Name.
        relay6EditText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView textView,
                            int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (selectedDevice != null
                                    && relay6EditText.getText() != null) {
                                // Trim spaces from the relay name.
                                relay6EditText
                                        .setText(relay6EditText
                                                .getText().toString().trim());
                                selectedDevice
                                        .setRelay6Name(relay6EditText
                                                .getText().toString());
                            }
                            relay6EditText.clearFocus();
                            topLayout.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(
                                        relay6EditText.getWindowToken(), 0);
                            }
                            BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                            return true;
                        }
                        return false;
                    }
                });
        relay6EditText
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            // On change focus.
                            if (selectedDevice != null
                                    && relay6EditText.getText() != null) {
                                // Trim spaces from the relay name.
                                relay6EditText
                                        .setText(relay6EditText.getText()
                                                .toString().trim());
                                selectedDevice
                                        .setRelay6Name(relay6EditText
                                                .getText().toString());
                            }
                            BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                        }
                    }
                });

        // Relay 7 uses the same pair, writing through setRelay7Name.
        relay7EditText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView textView,
                            int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (selectedDevice != null
                                    && relay7EditText.getText() != null) {
                                // Trim spaces from the relay name.
                                relay7EditText
                                        .setText(relay7EditText
                                                .getText().toString().trim());
                                selectedDevice
                                        .setRelay7Name(relay7EditText
                                                .getText().toString());
                            }
                            relay7EditText.clearFocus();
                            topLayout.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(
                                        relay7EditText.getWindowToken(), 0);
                            }
                            BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                            return true;
                        }
                        return false;
                    }
                });
        relay7EditText
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            // On change focus.
                            if (selectedDevice != null
                                    && relay7EditText.getText() != null) {
                                // Trim spaces from the relay name.
                                relay7EditText
                                        .setText(relay7EditText.getText()
                                                .toString().trim());
                                selectedDevice
                                        .setRelay7Name(relay7EditText
                                                .getText().toString());
                            }
                            BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                        }
                    }
                });

        // Relay 8 uses the same pair, writing through setRelay8Name. It is the last field that
        // onBackPressed clears before moving focus to topLayout.
        relay8EditText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView textView,
                            int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (selectedDevice != null
                                    && relay8EditText.getText() != null) {
                                // Trim spaces from the relay name.
                                relay8EditText
                                        .setText(relay8EditText
                                                .getText().toString().trim());
                                selectedDevice
                                        .setRelay8Name(relay8EditText
                                                .getText().toString());
                            }
                            relay8EditText.clearFocus();
                            topLayout.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(
                                        relay8EditText.getWindowToken(), 0);
                            }
                            BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                            return true;
                        }
                        return false;
                    }
                });
        relay8EditText
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            // On change focus.
                            if (selectedDevice != null
                                    && relay8EditText.getText() != null) {
                                // Trim spaces from the relay name.
                                relay8EditText
                                        .setText(relay8EditText.getText()
                                                .toString().trim());
                                selectedDevice
                                        .setRelay8Name(relay8EditText
                                                .getText().toString());
                            }
                            BlueSwitchHelper.updateSelectedDevice(selectedDevice);
                        }
                    }
                });
    }

    /**
     * Rebuilds the list and the relay name fields from BlueSwitchHelper. It runs on every onResume and after
     * every list selection.
     */
    private void updateDeviceUi() {
        // The list is cleared first so devices no longer returned by BlueSwitchHelper.loadDevices()
        // disappear.
        deviceAdapter.clear();
        // Notifying right after clearing keeps the ListView from drawing rows the adapter no
        // longer holds while the devices reload.
        deviceAdapter.notifyDataSetChanged();
        // Remove the Select Device button on update.
        selectDeviceButton.setVisibility(View.INVISIBLE);
        // The selection is read again on every call, so a change made in settings or by
        // onListItemClick shows the next time this runs.
        selectedDevice = BlueSwitchHelper.getSelectedDevice();
        if (selectedDevice != null) {
            // An exception anywhere in this block is printed and skips the remaining steps,
            // leaving the fields set so far as they are. layoutRelays below still runs.
            try {
                deviceNameView.setText(selectedDevice.getName());
                List<RelayDevice> devices = BlueSwitchHelper.loadDevices();
                // The Select Device button appears only with at least two saved devices. With zero
                // or one it stays hidden, as set above.
                if (devices != null && devices.size() >= 2) {
                    selectDeviceButton.setVisibility(View.VISIBLE);
                }
                // A null list adds no rows, but the relay names still load from selectedDevice.
                if (devices != null) {
                    for (RelayDevice device : devices) {
                        deviceAdapter.addDevice(device);
                    }
                }
                deviceAdapter.notifyDataSetChanged();
                // Reset relay names.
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
            deviceNameView.setText(R.string.No_device);
            // With no device the list stays empty, and layoutRelays below hides the relay
            // container.
            promptDeviceScan();
        }
        // Runs in both branches, so the relay area always ends up matching selectedDevice.
        layoutRelays();
    }

    private void promptDeviceScan() {
        // Only the first call per activity instance opens settings. Since updateDeviceUi runs on
        // every resume, coming back from settings still without a device leads here and only sets
        // the text.
        if (firstLaunch) {
            firstLaunch = false;
            openSettings(true);
        } else {
            deviceNameView.setText(R.string.No_device);
        }
    }

    private void layoutRelays() {
        // While the list is shown, the row sizes are left untouched until a later call finds the
        // list hidden.
        if (deviceListLayout.getVisibility() == View.VISIBLE) {
            // Device list is visible;
            return;
        }
        float maxHeight;
        float height;
        float space;
        float sideMargin;
        maxHeight = BlueSwitchHelper.dpToPx(58);
        // Eight rows share the container height minus 54 px, each capped at dpToPx(58). For
        // example, a 600 px container with dpToPx(58) = 116 gives (600 - 54) / 8 = 68.25, below
        // the cap, so rows are 68.25 px tall.
        height = (relaySwitchContainer.getHeight() - 54F) / 8F;
        if (height > maxHeight) {
            height = maxHeight;
        }
        // The leftover height is split into nine equal gaps. In the example, (600 - 8 * 68.25) / 9
        // = 6 px.
        space = (relaySwitchContainer.getHeight() - (8 * height)) / 9F;

        // Wider containers center a column dpToPx(414) wide. For example, 1080 px wide with
        // dpToPx(414) = 828 gives side margins of (1080 - 828) / 2 = 126 px. Narrower containers
        // reuse the vertical gap as the side margin.
        if (relaySwitchContainer.getWidth() > BlueSwitchHelper.dpToPx(414)) {
            sideMargin = (relaySwitchContainer.getWidth() - BlueSwitchHelper.dpToPx(414)) / 2F;
        } else {
            sideMargin = space;
        }
        if (selectedDevice != null) {
            relaySwitchContainer.setVisibility(View.VISIBLE);
            int relayCount;
            // A relay count of 2 or 4 uses full-height rows and spreads the spare height over
            // count + 1 gaps. Any other count, including 0, lays out eight rows. For example, 600
            // px with 2 rows of 116 px gives (600 - 232) / 3 = 122.67, truncated to 122 by the int
            // casts below.
            if (selectedDevice.getRelayCount() == 2) {
                relayCount = 2;
                relay1Layout.setVisibility(View.VISIBLE);
                relay2Layout.setVisibility(View.VISIBLE);
                // Unused rows become INVISIBLE, which still reserves their space, and their params
                // keep whatever an earlier layout gave them.
                relay3Layout.setVisibility(View.INVISIBLE);
                relay4Layout.setVisibility(View.INVISIBLE);
                relay5Layout.setVisibility(View.INVISIBLE);
                relay6Layout.setVisibility(View.INVISIBLE);
                relay7Layout.setVisibility(View.INVISIBLE);
                relay8Layout.setVisibility(View.INVISIBLE);
                height = maxHeight;
                // 2 layouts must fit.
                space = (relaySwitchContainer.getHeight() - (2 * height)) / 3F;
            } else if (selectedDevice.getRelayCount() == 4) {
                relayCount = 4;
                relay1Layout.setVisibility(View.VISIBLE);
                relay2Layout.setVisibility(View.VISIBLE);
                relay3Layout.setVisibility(View.VISIBLE);
                relay4Layout.setVisibility(View.VISIBLE);
                relay5Layout.setVisibility(View.INVISIBLE);
                relay6Layout.setVisibility(View.INVISIBLE);
                relay7Layout.setVisibility(View.INVISIBLE);
                relay8Layout.setVisibility(View.INVISIBLE);
                height = maxHeight;
                // 4 layouts must fit.
                space = (relaySwitchContainer.getHeight() - (4 * height)) / 5F;
            } else {
                relayCount = 8; // 8 relays
                relay1Layout.setVisibility(View.VISIBLE);
                relay2Layout.setVisibility(View.VISIBLE);
                relay3Layout.setVisibility(View.VISIBLE);
                relay4Layout.setVisibility(View.VISIBLE);
                relay5Layout.setVisibility(View.VISIBLE);
                relay6Layout.setVisibility(View.VISIBLE);
                relay7Layout.setVisibility(View.VISIBLE);
                relay8Layout.setVisibility(View.VISIBLE);
            }
            // Every visible row gets the same top margin, side margins and height. The int casts
            // truncate, so the rows can total a few pixels less than the container.
            LinearLayout.LayoutParams layoutParams;
            layoutParams = (LinearLayout.LayoutParams) relay1Layout.getLayoutParams();
            layoutParams.topMargin = (int) space;
            layoutParams.leftMargin = (int) sideMargin;
            layoutParams.rightMargin = (int) sideMargin;
            layoutParams.height = (int) height;
            relay1Layout.setLayoutParams(layoutParams);
            layoutParams = (LinearLayout.LayoutParams) relay2Layout.getLayoutParams();
            layoutParams.topMargin = (int) space;
            layoutParams.leftMargin = (int) sideMargin;
            layoutParams.rightMargin = (int) sideMargin;
            layoutParams.height = (int) height;
            relay2Layout.setLayoutParams(layoutParams);
            if (relayCount >= 4) {
                layoutParams = (LinearLayout.LayoutParams) relay3Layout.getLayoutParams();
                layoutParams.topMargin = (int) space;
                layoutParams.leftMargin = (int) sideMargin;
                layoutParams.rightMargin = (int) sideMargin;
                layoutParams.height = (int) height;
                relay3Layout.setLayoutParams(layoutParams);
                layoutParams = (LinearLayout.LayoutParams) relay4Layout.getLayoutParams();
                layoutParams.topMargin = (int) space;
                layoutParams.leftMargin = (int) sideMargin;
                layoutParams.rightMargin = (int) sideMargin;
                layoutParams.height = (int) height;
                relay4Layout.setLayoutParams(layoutParams);
            }
            if (relayCount == 8) {
                // 8 relays
                layoutParams = (LinearLayout.LayoutParams) relay5Layout.getLayoutParams();
                layoutParams.topMargin = (int) space;
                layoutParams.leftMargin = (int) sideMargin;
                layoutParams.rightMargin = (int) sideMargin;
                layoutParams.height = (int) height;
                relay5Layout.setLayoutParams(layoutParams);
                layoutParams = (LinearLayout.LayoutParams) relay6Layout.getLayoutParams();
                layoutParams.topMargin = (int) space;
                layoutParams.leftMargin = (int) sideMargin;
                layoutParams.rightMargin = (int) sideMargin;
                layoutParams.height = (int) height;
                relay6Layout.setLayoutParams(layoutParams);
                layoutParams = (LinearLayout.LayoutParams) relay7Layout.getLayoutParams();
                layoutParams.topMargin = (int) space;
                layoutParams.leftMargin = (int) sideMargin;
                layoutParams.rightMargin = (int) sideMargin;
                layoutParams.height = (int) height;
                relay7Layout.setLayoutParams(layoutParams);
                layoutParams = (LinearLayout.LayoutParams) relay8Layout.getLayoutParams();
                layoutParams.topMargin = (int) space;
                layoutParams.leftMargin = (int) sideMargin;
                layoutParams.rightMargin = (int) sideMargin;
                layoutParams.height = (int) height;
                relay8Layout.setLayoutParams(layoutParams);
            }
        } else {
            // With no device the whole relay area is hidden, whatever the list state.
            relaySwitchContainer.setVisibility(View.INVISIBLE);
        }
    }

    private void resetControls() {
        // Undoes startRelayRequest: all sixteen buttons are re-enabled, every row returns to full
        // opacity, and all wait frames and progress bars are hidden. It runs from
        // disconnectDevice, so after each send, timeout or error.
        if (selectedDevice != null) {
            // The relays can now be reclicked.
            relay1OnButton.setEnabled(true);
            relay1OffButton.setEnabled(true);
            relay1Layout.setAlpha(1F);
            relay2OnButton.setEnabled(true);
            relay2OffButton.setEnabled(true);
            relay2Layout.setAlpha(1F);
            relay3OnButton.setEnabled(true);
            relay3OffButton.setEnabled(true);
            relay3Layout.setAlpha(1F);
            relay4OnButton.setEnabled(true);
            relay4OffButton.setEnabled(true);
            relay4Layout.setAlpha(1F);
            relay5OnButton.setEnabled(true);
            relay5OffButton.setEnabled(true);
            relay5Layout.setAlpha(1F);
            relay6OnButton.setEnabled(true);
            relay6OffButton.setEnabled(true);
            relay6Layout.setAlpha(1F);
            relay7OnButton.setEnabled(true);
            relay7OffButton.setEnabled(true);
            relay7Layout.setAlpha(1F);
            relay8OnButton.setEnabled(true);
            relay8OffButton.setEnabled(true);
            relay8Layout.setAlpha(1F);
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
            // With no device, the buttons are not re-enabled; only the Select Device button is
            // hidden.
            selectDeviceButton.setVisibility(View.INVISIBLE);
        }
    }

    private void showDeviceStatusError() {
        // Called from Timer threads. The message depends on selectedDevice when the timer fires,
        // not when the relay was tapped.
        showError(BlueSwitchHelper.getResourceString(selectedDevice == null ? R.string.No_device : R.string.Device_is_not_available));
    }

    private void hideError() {
        // Posted to the UI thread because the 2800 ms timer in showError calls it from a timer
        // thread. The remove-ads button comes back only while ads are not removed, matching
        // updateRemoveAdsVisibility.
        runOnUiThread(new Runnable() {
            public void run() {
                errorView.setVisibility(View.INVISIBLE);
                if (!BlueSwitchHelper.removeAdsPurchased) {
                    removeAdsButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private static IntentFilter createGattIntentFilter() {
        // The four string actions are the ones gattReceiver compares. BluetoothDevice.ACTION_UUID
        // is also accepted, but gattReceiver has no branch for it, so it is ignored.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        filter.addAction(BluetoothDevice.ACTION_UUID);
        return filter;
    }

    private void connectDevice() {
        // Bind to the BLE service.
        Intent gattServiceIntent = new Intent(this, VSService.class);
        // The bindService result is only logged. With BIND_AUTO_CREATE the service is created if
        // needed, and onServiceConnected then initialises it and connects.
        Log.d(logTag,"Try to bindService="+ bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE));
        // When a service from an earlier binding is still held, connect is also called directly,
        // without waiting for onServiceConnected.
        if (bluetoothService != null && selectedDevice != null) {
            final boolean result = bluetoothService.connect(selectedDevice.getAddress());
            Log.d(logTag, "Connect request result=" + result);
        }
    }

    private void showConsentForm() {
        // Any failure to show the form is swallowed, and nothing else follows.
        ConsentFormDialog consentForm = new ConsentFormDialog(this);
        try {
            consentForm.show();
        } catch (Exception ignored) {
        }

    }

    /**
     * Called after every disconnect. On API 26 it goes straight to the consent form. Otherwise,
     * when interstitialAd.isLoaded() and BlueSwitchHelper.shouldShowAd() are both true, it calls show()
     * and skips the form. When isLoaded() is false it requests a new interstitial, then shows the form.
     */
    private void showInterstitialOrRetry() {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            try {
                // With ads removed, the interstitial is skipped and the consent form follows.
                if (!BlueSwitchHelper.removeAdsPurchased) {
                    // Until loadInterstitialAd has created interstitialAd, this call throws and
                    // the catch shows the consent form. A loaded ad with shouldShowAd() false also
                    // falls through to the form without being shown.
                    if (interstitialAd.isLoaded()) {
                        if (BlueSwitchHelper.shouldShowAd()) {
                            interstitialAd.show();
                            return;
                        }
                    } else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                        loadInterstitialAd();
                    }
                }
                // consent form.
                showConsentForm();

            } catch (Exception e) {
                Log.d("e", "e:" + e);
                // consent form.
                showConsentForm();
            }

        } else {
            // consent form.
            showConsentForm();
        }
    }

    /**
     * Unbinds, also a binding whose service has not arrived yet, then clears bluetoothService and
     * the pending command. A repeated unbind only logs, and the next connectDevice binds again.
     */
    private void disconnectDevice() {
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
            Log.d("e", "e:" + e);
        }
        bluetoothService = null;
        // With the flag cleared, a services-discovered broadcast that arrives late sends nothing.
        pendingRelaySwitch = false;
        Log.d(logTag, "We are in disconnectFromDevice");
        // resetControls touches views, so it runs on the UI thread. showError posts this method
        // through runOnUiThread, and the timer in onDeviceConnected does the same.
        resetControls();
        showInterstitialOrRetry();
    }

    private void onDeviceConnected() {
        Log.d(logTag, "Successfully connected to the device");
        // Stops the 8 s timeout from startRelayRequest, so it cannot report an error for a link
        // that did come up.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }
        // With no device, nothing is sent and no disconnect is scheduled here.
        if (selectedDevice != null) {
            if (pendingRelaySwitch) {
                // The packet uses the password returned by selectedDevice.getPassword(). That is a
                // separate getter from the relay names edited in setupEditors.
                sendRelayCommand(pendingRelay, pendingRelayOn, selectedDevice.getPassword());
            }
            // Disconnect automatically after 200 ms.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer thread hands the disconnect to the UI thread because
                    // disconnectDevice updates views through resetControls.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            disconnectDevice();
                        }
                    });
                }
            }, 200);
        }
    }

    private void setupBilling() {
        // startSetup reports through its listener later. On failure, ads count as not removed and
        // the message receiver is still registered. On success, the inventory query runs, and its
        // listener does the same registration.
        try {
            // Setup Billing
            billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
                public void onSetupFinished(final BillingResult result) {
                    try {
                        if (!result.isSuccess()) {
                            // There was a problem.
                            Log.d("IabHelper", "In-app Billing setup failed: " + result);
                            BlueSwitchHelper.removeAdsPurchased = false;
                            registerMessageReceiver();
                        } else {
                            // Query the inventory of owned items.
                            Log.d("IabHelper", "In-app Billing is set up OK");
                            // The result arrives asynchronously in inventoryListener, which
                            // updates removeAdsPurchased before the views are synced.
                            billingHelper.queryInventoryAsync(BlueSwitchHelper.getSkuList(), inventoryListener);
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Syncs the button with the current removeAdsPurchased value before the asynchronous result
            // arrives.
            updateRemoveAdsVisibility();
        } catch (Exception ignored) {

        }
    }

    /**
     * Every view is null-checked, so this can run from any caller even if a view was not found.
     * With ads removed, the container, banner and button become GONE. Otherwise the container and
     * button show, and the banner's own visibility is left as it is.
     */
    private void updateRemoveAdsVisibility() {
        if (BlueSwitchHelper.removeAdsPurchased) {
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
            }
            if (bannerAd != null) {
                bannerAd.setVisibility(View.GONE);
            }
            if (removeAdsButton != null) {
                // Hide Ads button.
                removeAdsButton.setVisibility(View.GONE);
            }
        } else {
            if (adContainer != null) {
                adContainer.setVisibility(View.VISIBLE);
            }
            if (removeAdsButton != null) {
                // Show Ads button.
                removeAdsButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * receiverRegistered keeps the LocalBroadcastManager registration to one, even though both the
     * billing-failure and inventory paths call this.
     */
    void registerMessageReceiver() {
        if (receiverRegistered == false) {
            receiverRegistered = true;
            // Register to receive messages with action "VSNotificationCenter".
            LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                    new IntentFilter("VSNotificationCenter"));
            // Called after the receiver is registered, so any VSNotificationCenter message sent
            // during the consent check already has a receiver.
            BlueSwitchHelper.checkGdprConsent(this, false);
        }
    }

    /**
     * Entry point for every relay tap from the Open and Close handlers below. All relay buttons
     * stay disabled until resetControls runs after the disconnect.
     */
    public void startRelayRequest(int relay, boolean relayOn) {
        // Reset the error to avoid overlapping.
        errorView.setVisibility(View.INVISIBLE);
        // Disable all relays until the relay click is handled.
        relay1OnButton.setEnabled(false);
        relay1OffButton.setEnabled(false);
        relay2OnButton.setEnabled(false);
        relay2OffButton.setEnabled(false);
        relay3OnButton.setEnabled(false);
        relay3OffButton.setEnabled(false);
        relay4OnButton.setEnabled(false);
        relay4OffButton.setEnabled(false);
        relay5OnButton.setEnabled(false);
        relay5OffButton.setEnabled(false);
        relay6OnButton.setEnabled(false);
        relay6OffButton.setEnabled(false);
        relay7OnButton.setEnabled(false);
        relay7OffButton.setEnabled(false);
        relay8OnButton.setEnabled(false);
        relay8OffButton.setEnabled(false);
        // Only the tapped relay stays fully opaque. For example, a tap on relay 3 dims rows 1, 2
        // and 4 to 8 to half opacity.
        if (relay != 1) {
            relay1Layout.setAlpha(0.500F);
        }
        if (relay != 2) {
            relay2Layout.setAlpha(0.500F);
        }
        if (relay != 3) {
            relay3Layout.setAlpha(0.500F);
        }
        if (relay != 4) {
            relay4Layout.setAlpha(0.500F);
        }
        if (relay != 5) {
            relay5Layout.setAlpha(0.500F);
        }
        if (relay != 6) {
            relay6Layout.setAlpha(0.500F);
        }
        if (relay != 7) {
            relay7Layout.setAlpha(0.500F);
        }
        if (relay != 8) {
            relay8Layout.setAlpha(0.500F);
        }
        if (selectedDevice != null) {
            // onDeviceConnected sends the command later from these three fields, and
            // disconnectDevice clears the flag.
            pendingRelaySwitch = true;
            pendingRelay = relay;
            pendingRelayOn = relayOn;
            // Shows the wait frame and spinner on the tapped side only. A number outside 1 to 8
            // matches no case and shows nothing.
            switch (pendingRelay) {
                case 1:
                    if (pendingRelayOn) {
                        relay1OnWaitFrame.setVisibility(View.VISIBLE);
                        relay1OnProgress.setVisibility(View.VISIBLE);
                    } else {
                        relay1OffWaitFrame.setVisibility(View.VISIBLE);
                        relay1OffProgress.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    if (pendingRelayOn) {
                        relay2OnWaitFrame.setVisibility(View.VISIBLE);
                        relay2OnProgress.setVisibility(View.VISIBLE);
                    } else {
                        relay2OffWaitFrame.setVisibility(View.VISIBLE);
                        relay2OffProgress.setVisibility(View.VISIBLE);
                    }
                    break;
                case 3:
                    if (pendingRelayOn) {
                        relay3OnWaitFrame.setVisibility(View.VISIBLE);
                        relay3OnProgress.setVisibility(View.VISIBLE);
                    } else {
                        relay3OffWaitFrame.setVisibility(View.VISIBLE);
                        relay3OffProgress.setVisibility(View.VISIBLE);
                    }
                    break;
                case 4:
                    if (pendingRelayOn) {
                        relay4OnWaitFrame.setVisibility(View.VISIBLE);
                        relay4OnProgress.setVisibility(View.VISIBLE);
                    } else {
                        relay4OffWaitFrame.setVisibility(View.VISIBLE);
                        relay4OffProgress.setVisibility(View.VISIBLE);
                    }
                    break;
                case 5:
                    if (pendingRelayOn) {
                        relay5OnWaitFrame.setVisibility(View.VISIBLE);
                        relay5OnProgress.setVisibility(View.VISIBLE);
                    } else {
                        relay5OffWaitFrame.setVisibility(View.VISIBLE);
                        relay5OffProgress.setVisibility(View.VISIBLE);
                    }
                    break;
                case 6:
                    if (pendingRelayOn) {
                        relay6OnWaitFrame.setVisibility(View.VISIBLE);
                        relay6OnProgress.setVisibility(View.VISIBLE);
                    } else {
                        relay6OffWaitFrame.setVisibility(View.VISIBLE);
                        relay6OffProgress.setVisibility(View.VISIBLE);
                    }
                    break;
                case 7:
                    if (pendingRelayOn) {
                        relay7OnWaitFrame.setVisibility(View.VISIBLE);
                        relay7OnProgress.setVisibility(View.VISIBLE);
                    } else {
                        relay7OffWaitFrame.setVisibility(View.VISIBLE);
                        relay7OffProgress.setVisibility(View.VISIBLE);
                    }
                    break;
                case 8:
                    if (pendingRelayOn) {
                        relay8OnWaitFrame.setVisibility(View.VISIBLE);
                        relay8OnProgress.setVisibility(View.VISIBLE);
                    } else {
                        relay8OffWaitFrame.setVisibility(View.VISIBLE);
                        relay8OffProgress.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            // A timer left from an earlier tap is cancelled before the new one starts.
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer.purge();
            }
            // If the services-discovered broadcast has not arrived within 8 s, showDeviceStatusError
            // shows "Device is not available" and disconnects. onDeviceConnected cancels this
            // timer on success.
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    showDeviceStatusError();
                }
            }, 8000);
            // The connection starts only after the timer exists, so onDeviceConnected finds this
            // timer to cancel.
            connectDevice();
        } else {
            // No device selected.
            pendingRelaySwitch = false;
            pendingRelay = 0;
            pendingRelayOn = false;
            // Hide the Select Device button.
            selectDeviceButton.setVisibility(View.INVISIBLE);
            // With no device, the error appears after 1.5 s. It is No device, because
            // showDeviceStatusError checks selectedDevice when it fires.
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    showDeviceStatusError();
                }
            }, 1500);
        }
    }

    void showRemoveAdsDialog() {
        // Posted to the UI thread, so callers on any thread can use it. Yes starts the purchase;
        // No only closes the dialog.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    DialogInterface.OnClickListener dialogClickListener;
                    dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    startPurchase();
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(BlueSwitchHelper.getResourceString(R.string.Do_you_want_to_remove_the_ads))
                            .setPositiveButton(BlueSwitchHelper.getResourceString(R.string.Yes), dialogClickListener)
                            .setNegativeButton(BlueSwitchHelper.getResourceString(R.string.No), dialogClickListener).show();
                } catch (Exception ignored) {
                }
            }
        });
    }

    public void buttonIapRemoveAdsClicked(View v) {
        startPurchase();
    }

    void startPurchase() {
        // setupBilling runs again before each purchase attempt. Its listener reports later and
        // separately from the purchase flow started next.
        try {
            setupBilling();
            // Request code 3 comes back through onActivityResult, where
            // billingHelper.handleActivityResult looks at it first. The outcome then reaches
            // purchaseListener.
            billingHelper.launchPurchaseFlow(this, "com.allario.blueswitch.removeads", 3,
                    purchaseListener, "Biometric Passport Photo Remove Ads");
        } catch (final Exception e) {
            // Any exception from setup or launch is reported as needing an Internet connection,
            // whatever its cause.
            BlueSwitchHelper.showAlert(this, "", BlueSwitchHelper.getResourceString(R.string.An_Internet_connection_is_required_to_unlock_this_function));
            e.printStackTrace();
        }
    }

    // Called when a purchase is finished: refresh the inventory.
    BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(final BillingResult result, final Purchase purchase) {
            // The result and the purchase are not inspected. removeAdsPurchased changes only
            // through the fresh inventory that inventoryListener handles.
            try {
                billingHelper.queryInventoryAsync(BlueSwitchHelper.getSkuList(), inventoryListener);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    };
    // Called when the inventory query is finished.
    BillingHelper.QueryInventoryListener inventoryListener = new BillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(final BillingResult result, final Inventory inventory) {
            // handleInventory must update removeAdsPurchased before the visibility sync below reads it.
            BlueSwitchHelper.handleInventory(result, inventory);
            registerMessageReceiver();
            updateRemoveAdsVisibility();
        }
    };

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // When billingHelper.handleActivityResult returns true it has consumed the result;
        // otherwise the default handling runs. If billingHelper throws, the catch runs the default
        // handling instead.
        try {
            // Purchase verification.
            if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (final Exception e) {
            try {
                super.onActivityResult(requestCode, resultCode, data);
            } catch (final Exception e1) {
            }
        }
        // Runs for every result, including settings and the Bluetooth enable request, so returning
        // to this screen re-syncs the ad views.
        updateRemoveAdsVisibility();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the device list, then hides the keyboard, and only then leaves the
        // activity.
        if (deviceListLayout.getVisibility() == View.VISIBLE) {
            deviceListLayout.setVisibility(View.INVISIBLE);
            // Might be the first time with no Device selected.
            if (selectedDevice != null) {
                relaySwitchContainer.setVisibility(View.VISIBLE);
            }
        } else {
            InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Clearing focus fires each field's focus listener, so every relay name field is
                // saved before focus goes to topLayout.
                if (imm.isAcceptingText()) {
                    // Software keyboard is shown: hide it.
                    relay1EditText.clearFocus();
                    relay2EditText.clearFocus();
                    relay3EditText.clearFocus();
                    relay4EditText.clearFocus();
                    relay5EditText.clearFocus();
                    relay6EditText.clearFocus();
                    relay7EditText.clearFocus();
                    relay8EditText.clearFocus();
                    topLayout.requestFocus();
                } else {
                    // Normal button press.
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Each Close handler passes its relay number with false, and each Open handler passes its
     * number with true. startRelayRequest does the rest.
     */
    public void onClickCloseRelay1(View v) {
        startRelayRequest(1, false);
    }

    public void onClickCloseRelay2(View v) {
        startRelayRequest(2, false);
    }

    public void onClickCloseRelay3(View v) {
        startRelayRequest(3, false);
    }

    public void onClickCloseRelay4(View v) {
        startRelayRequest(4, false);
    }

    public void onClickCloseRelay5(View v) {
        startRelayRequest(5, false);
    }

    public void onClickCloseRelay6(View v) {
        startRelayRequest(6, false);
    }

    public void onClickCloseRelay7(View v) {
        startRelayRequest(7, false);
    }

    public void onClickCloseRelay8(View v) {
        startRelayRequest(8, false);
    }

    public void onClickDeviceList(View v) {
        // Toggles between the device list and the relay rows. The relay container returns only
        // when a device is selected.
        if (deviceListLayout.getVisibility() == View.VISIBLE) {
            // Hide the device list on click.
            deviceListLayout.setVisibility(View.INVISIBLE);
            // Might be the first time with no Device selected.
            if (selectedDevice != null) {
                relaySwitchContainer.setVisibility(View.VISIBLE);
            }
        } else {
            // Show the Device List and hide the relays.
            deviceListLayout.setVisibility(View.VISIBLE);
            relaySwitchContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * true selects the open command byte for the relay in sendRelayCommand.
     */
    public void onClickOpenRelay1(View v) {
        startRelayRequest(1, true);
    }

    public void onClickOpenRelay2(View v) {
        startRelayRequest(2, true);
    }

    public void onClickOpenRelay3(View v) {
        startRelayRequest(3, true);
    }

    public void onClickOpenRelay4(View v) {
        startRelayRequest(4, true);
    }

    public void onClickOpenRelay5(View v) {
        startRelayRequest(5, true);
    }

    public void onClickOpenRelay6(View v) {
        startRelayRequest(6, true);
    }

    public void onClickOpenRelay7(View v) {
        startRelayRequest(7, true);
    }

    public void onClickOpenRelay8(View v) {
        startRelayRequest(8, true);
    }

    /**
     * Open the private banner URL.
     */
    public void onClickPrivateBanner(View v) {
        try {
            // The link comes from a string resource. Any failure to open it, such as no app able
            // to handle the view intent, is swallowed.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(BlueSwitchHelper.getResourceString(R.string.private_banner_url)));
            startActivity(i);
        } catch (final Exception e) {
        }
    }

    public void onClickSettings(View v) {
        // The list is hidden first, so this screen comes back showing the relays. The false flag
        // keeps settings from starting on the scan.
        deviceListLayout.setVisibility(View.INVISIBLE);
        openSettings(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // BlueSwitchHelper must be initialised before the BlueSwitchHelper.getResourceString calls below.
        BlueSwitchHelper.setContext(getApplicationContext());
        // Initialize Mobile Ads SDK.
        MobileAds.initialize(getApplicationContext(), BlueSwitchHelper.getResourceString(R.string.admob_app_id));
        // Initialize the AppLovin SDK
        AppLovinSdk.initializeSdk(this);
        adContainer = findViewById(R.id.adViewContainer);
        bannerAd = findViewById(R.id.adViewMainActivity);
        privateBannerLayout = findViewById(R.id.privateBannerMainActivity);
        privateBannerBadge = findViewById(R.id.privateBannerImageViewBadgeMainActivity);

        // The badge drawable is found by the name stored in a string resource. getIdentifier
        // returns 0 for an unknown name, and getDrawable(0) then throws
        // Resources.NotFoundException, which nothing here catches.
        String imageName = BlueSwitchHelper.getResourceString(R.string.private_ad_badge_image_name);
        Drawable res = getResources().getDrawable(getResources().getIdentifier(imageName, "drawable",
                getPackageName()));
        if (res != null) {
            privateBannerBadge.setImageDrawable(res);
        }
        // Sets the starting container visibility from the current flag before billing reports.
        // updateRemoveAdsVisibility adjusts it later.
        if (BlueSwitchHelper.removeAdsPurchased) {
            adContainer.setVisibility(View.GONE);
        } else {
            adContainer.setVisibility(View.VISIBLE);
        }
        bottomLayout = findViewById(R.id.relativeLayoutBottom);
        // Listen to layout changes and re-layout the relays.
        bottomLayout
                .addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top,
                            int right, int bottom, int oldLeft,
                            int oldTop, int oldRight, int oldBottom) {
                        int oldHeight = oldBottom - oldTop;
                        int oldWidth = oldRight - oldLeft;
                        // The banner reloads only on a real size change of bottomLayout, where the
                        // new size is above 20 px each way and the old size was above 0. For
                        // example, 1080 x 300 to 1920 x 200 on rotation reloads, while the first
                        // layout from 0 x 0 to 1080 x 300 does not.
                        if (v.getWidth() != oldWidth || v.getHeight() != oldHeight) {
                            if (v.getWidth() > 20 && v.getHeight() > 20 && oldWidth > 0 && oldHeight > 0) {
                                // Reload the banner for the new size.
                                loadBannerAd();
                            }
                        }
                        // Relays are laid out again on every layout pass of bottomLayout, whether
                        // or not its size changed.
                        layoutRelays();
                    }
                });
        // Set before the receivers are registered in onStart, so onDeviceConnected never unboxes a
        // null pendingRelaySwitch.
        pendingRelaySwitch = false;
        pendingRelay = 0;
        pendingRelayOn = false;
        topLayout = findViewById(R.id.linearLayoutTop);
        workspaceLayout = findViewById(R.id.frameLayoutWorkspace);
        settingsButton = findViewById(R.id.buttonSettings);
        deviceNameView = findViewById(R.id.textViewDeviceName);
        errorView = findViewById(R.id.textViewError);
        deviceListLayout = findViewById(R.id.linearLayoutList);
        // The list starts hidden, so layoutRelays is not skipped on the first pass.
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

        //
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

        //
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

        //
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

        //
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

        //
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

        //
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

        //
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
        //
        relaySwitchContainer = findViewById(R.id.linearLayoutRelaySwitchContainer);
        selectDeviceButton = findViewById(R.id.buttonSelectDevice);
        // Stays hidden until updateDeviceUi finds at least two saved devices.
        selectDeviceButton.setVisibility(View.INVISIBLE);

        // Remove ads.
        removeAdsButton = findViewById(R.id.buttonIapRemoveAds);
        if (removeAdsButton != null) {
            // Starts GONE, and updateRemoveAdsVisibility or hideError shows it later while ads are
            // not removed.
            removeAdsButton.setVisibility(View.GONE);
        }

        // Initializes list view adapter.
        deviceAdapter = new DeviceListAdapter();
        setListAdapter(deviceAdapter);
        // Initializes list view adapter.
        deviceAdapter = new DeviceListAdapter();
        setListAdapter(deviceAdapter);
        // Initializes a Bluetooth adapter. For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            // Without Bluetooth, onCreate stops here, so the editors, banner sizing and billing
            // are never set up. onResume then does nothing beyond its super call.
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        // Hides the error view and, unless ads are removed, shows the remove-ads button.
        hideError();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize reports pixels, so the 560 threshold and the sizes below are pixel values. For
        // example, a display 800 px tall keeps the normal images, while one 480 px tall gets 28 x
        // 28 px off images.
        display.getSize(size);
        // Small screens get tiny relay images.
        if (size.y <= 560) {
            FrameLayout.LayoutParams layoutParams;
            // Setup tiny relays.
            layoutParams = (FrameLayout.LayoutParams) relay1OffImage.getLayoutParams();
            // One LayoutParams object is applied to all eight off images, so they share it
            // afterwards.
            layoutParams.width = 28;
            layoutParams.height = 28;
            relay1OffImage.setLayoutParams(layoutParams);
            relay2OffImage.setLayoutParams(layoutParams);
            relay3OffImage.setLayoutParams(layoutParams);
            relay4OffImage.setLayoutParams(layoutParams);
            relay5OffImage.setLayoutParams(layoutParams);
            relay6OffImage.setLayoutParams(layoutParams);
            relay7OffImage.setLayoutParams(layoutParams);
            relay8OffImage.setLayoutParams(layoutParams);
            // On
            layoutParams = (FrameLayout.LayoutParams) relay1OnFrame.getLayoutParams();
            // The on frames likewise share one 3 x 20 px params object.
            layoutParams.width = 3;
            layoutParams.height = 20;
            relay1OnFrame.setLayoutParams(layoutParams);
            relay2OnFrame.setLayoutParams(layoutParams);
            relay3OnFrame.setLayoutParams(layoutParams);
            relay4OnFrame.setLayoutParams(layoutParams);
            relay5OnFrame.setLayoutParams(layoutParams);
            relay6OnFrame.setLayoutParams(layoutParams);
            relay7OnFrame.setLayoutParams(layoutParams);
            relay8OnFrame.setLayoutParams(layoutParams);
        }
        // The keyboard stays hidden on launch even though the relay name fields can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The listeners are attached before updateDeviceUi in onResume loads the relay names into
        // the fields.
        setupEditors();
        // AdMob banner
        updateBannerSize();
        billingHelper = new BillingHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        // Set up in-app billing.
        setupBilling();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final RelayDevice device = deviceAdapter.getDevice(position);
        if (device == null)  {
            return;
        }
        // The tapped row position is saved under SelectedBleDeviceIndex. updateDeviceUi then reads
        // the selection again from BlueSwitchHelper and refills the list and names.
        BlueSwitchHelper.savePreferenceInt("SelectedBleDeviceIndex", position);
        // Hide the device list after a device is selected.
        deviceListLayout.setVisibility(View.INVISIBLE);
        updateDeviceUi();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ensures Bluetooth is enabled on the device. If Bluetooth is not currently enabled,
        // firing off an enable request.
        if (bluetoothAdapter != null) {
            // When Bluetooth is off, both the system enable request with code 1 and a direct
            // enable() call are issued. Either way, updateDeviceUi runs right after, without
            // waiting for the result.
            if (!bluetoothAdapter.isEnabled()) {
                try {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1);
                    bluetoothAdapter.enable();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Read device data from preferences.
            updateDeviceUi();
            // updateDeviceUi already ends with layoutRelays, so this is a second pass with the
            // same inputs.
            layoutRelays();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on every start and unregistered in onStop.
        registerReceiver(gattReceiver, createGattIntentFilter());
    }

    @Override
    protected void onStop() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which the catch only logs.
            unregisterReceiver(gattReceiver);
        } catch (Exception e) {
            Log.d("e", "e:" + e);
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
