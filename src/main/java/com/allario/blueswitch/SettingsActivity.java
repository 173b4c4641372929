/*
 * Shows and edits the currently selected relay device and changes its eight-character password
 * over Bluetooth LE, alongside a banner ad and a purchase that removes it. Device data comes from
 * BlueSwitchHelper. Edits to alias, password and relay count are written back through
 * updateSelectedDevice, and refreshDeviceUi redraws the screen. A password change runs in a fixed
 * order: the dialog checks both entries, beginPasswordChange starts an 8-second timeout and binds
 * VSService, serviceConnection connects to the device address, gattReceiver sends the packet once
 * services are discovered, and a reply broadcast decides between success and error. The banner is
 * rebuilt on resume and whenever the layout size changes, and billing callbacks switch the ad
 * views on or off.
 */
package com.allario.blueswitch;

import android.annotation.SuppressLint;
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import androidx.core.content.ContextCompat;
import android.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.allario.blueswitch.billing.BillingHelper;
import com.allario.blueswitch.billing.BillingResult;
import com.allario.blueswitch.billing.Purchase;
import com.allario.blueswitch.billing.Inventory;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Timer;
import java.util.TimerTask;

import model.RelayDevice;

/**
 * Die Einstellungsseite.
 */
public class SettingsActivity extends AppCompatActivity {

    private String logTag = "SettingsActivity";

    private Button removeAdsButton;

    /**
     * Snapshot of the selected device, reloaded by every refreshDeviceUi call. It is null when no
     * device is selected, and most handlers check for that before acting.
     */
    RelayDevice deviceConfig;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set in onServiceConnected and cleared in unbindBluetoothService. sendPasswordToDevice writes
     * only while it is non-null.
     */
    private VSService bluetoothService;
    /**
     * True only between a services-discovered broadcast and a disconnected broadcast.
     * sendPasswordToDevice refuses to write while it is false.
     */
    private boolean connected = false;

    LinearLayout deviceDataLayout;
    Button relayFirstButton;
    Button relaySecondButton;
    Button relayBothButton;
    TextView nameText;
    TextView macText;

    VSEditText aliasEditText;
    VSEditText passwordEditText;
    TextView errorText;

    /**
     * Old and new password of the change in progress. sendPasswordToDevice reads both, and the
     * success reply stores newPassword on the device. refreshDeviceUi resets newPassword to the
     * stored password.
     */
    String currentPassword;
    String newPassword;

    /**
     * The single pending timeout for a password change. Each new change cancels the previous
     * timer, and sendPasswordToDevice cancels it once the link is up.
     */
    Timer timeoutTimer;

    /**
     * Bekommen BLE-GATT-Ereignisse
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Branches on the broadcast action. Any exception thrown inside a branch is caught
            // here and discarded.
            try {
                final String action = intent.getAction();
                if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                    // A GATT connection alone is not enough to write. The packet is sent only
                    // after service discovery.
                    Log.d(logTag, "Only gatt, just wait");
                } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    connected = false;
                    Log.d(logTag, "Disconnected from the device");
                } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    // Service discovery marks the link as usable and triggers the write at once,
                    // so the password packet goes out as soon as the characteristic can be
                    // reached.
                    connected = true;
                    Log.d(logTag, "Connected to the device");

                    sendPasswordToDevice();
                } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                    Log.d(logTag, "Receive data");
                    // The extra arrives as a string. Its chars are re-read as ISO-8859-1 bytes and
                    // then decoded as UTF-16LE, which pairs every two reply bytes into one char,
                    // so a four-byte reply becomes the two-char string compared below. If the
                    // extra is missing or decoding fails, result stays empty and none of the reply
                    // checks match.
                    String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                    String result = "";

                    try {
                        result = new String(data.getBytes("ISO8859_1"), "UTF-16LE");
                    } catch (Exception e) {
                        Log.d("e", "e:" + e);
                    }

                    if (data != null) {
                        Log.d(logTag, "Receive data: " + result);
                    }

                    // Each reply code must match exactly, so any other reply is only logged.
                    if (result.equals("\u3f3f\u3f0e")) {
                        // Passwort ist falsch
                        showError(BlueSwitchHelper.getResourceString(R.string.Incorrect_password));
                    }
                    if (result.equals("\u3f3f\u3f0d")) {
                        // Hat nicht geklappt
                        showError(BlueSwitchHelper.getResourceString(R.string.There_was_an_error_The_action_could_not_be_completed));
                    }
                    // On success the new password is stored and persisted, the screen is reloaded,
                    // and a dialog shows the new password together with an important notice.
                    if (result.equals("\u3f3f\u3f0c")) {
                        // Passwort erfolgreich geändert
                        deviceConfig.setPassword(newPassword);
                        BlueSwitchHelper.updateSelectedDevice(deviceConfig);
                        refreshDeviceUi();

                        AlertDialog dialog =
                                new AlertDialog.Builder(SettingsActivity.this)
                                        .create();
                        dialog.setTitle(BlueSwitchHelper.getResourceString(R.string.New_password) + " " + deviceConfig.getPassword());
                        dialog.setMessage(BlueSwitchHelper.getResourceString(R.string.PwChangeImportantMessage));
                        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, BlueSwitchHelper.getResourceString(R.string.OK),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        dialog.show();

                    }

                }
            } catch (Exception ex) {

            }
        }
    };

    /**
     * Gibt eine Fehlermeldung für eine bestimmte Zeit an.
     *
     * @param message Nachricht
     */
    private void showError(final String message) {

        // UI changes are posted to the main thread because showError is also called from Timer
        // threads, for example through onPasswordTimeout.
        runOnUiThread(new Runnable() {
            public void run() {

                errorText.setText(message);
                errorText.setVisibility(TextView.VISIBLE);
                // The remove-ads button is hidden while an error is shown. hideError shows it
                // again unless ads were removed.
                removeAdsButton.setVisibility(Button.INVISIBLE);
            }
        });


        // Each call starts its own Timer, so every message is hidden 2.8 s after its own call. For
        // example, an error at 0 s followed by another at 2 s leaves the second one visible for
        // only 0.8 s, because the first timer hides the text at 2.8 s.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                hideError();
            }
        }, 2800);
    }

    AdView adView;
    RelativeLayout adContainer;
    RelativeLayout privateBannerLayout;
    ImageView privateBannerBadge;

    /**
     * Fordert an, dass das Passwort für das Gerät geändert werden soll.
     *
     * @param oldPassword das alte Passwort
     * @param newPassword das neue Passwort
     */
    private void beginPasswordChange(String oldPassword, String newPassword) {

        // Both passwords are kept in fields because sendPasswordToDevice builds the packet later,
        // after the asynchronous bind and service discovery.
        currentPassword = oldPassword;
        this.newPassword = newPassword;

        hideError();

        // Without a selected device nothing is bound, and only an error is shown.
        if (deviceConfig != null) {
            // Any earlier timeout is cancelled, so only the latest change can report one.
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer.purge();
            }
            timeoutTimer = new Timer();

            // If no send cancels this timer within 8000 ms, onPasswordTimeout reports the failure
            // and unbinds the service.
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onPasswordTimeout();
                }
            }, 8000);

            // Binding starts the chain: onServiceConnected connects to the address, and
            // gattReceiver sends the packet when services are discovered.
            bindBluetoothService();
        } else {
            showError(BlueSwitchHelper.getResourceString(R.string.Device_is_not_available));
        }
    }

    /**
     * Wird nach einiger Zeit aufgerufen, wenn sich das Gerät immer noch nicht gemeldet hat.
     */
    private void onPasswordTimeout() {
        // Runs on the Timer thread. showError posts its own UI work, and the unbind is posted to
        // the main thread separately.
        showError(BlueSwitchHelper.getResourceString(deviceConfig == null ? R.string.No_device : R.string.Device_is_not_available));

        runOnUiThread(new Runnable() {
            public void run() {
                unbindBluetoothService();
            }
        });
    }

    BillingHelper billingHelper;

    /**
     * Das Banner wird nun neu positioniert, zum Beispiel wenn die Einstellungsseite nicht Portrait ist.
     */
    private void refreshAd() {

        // Any failure while rebuilding the banner is ignored, but updateAdsVisibility below still
        // runs.
        try {
            // Rebuilds only when a banner exists and ads have not been removed.
            if (adView != null && !BlueSwitchHelper.removeAdsPurchased) {

                // The container height is fixed to the standard banner height in pixels for the
                // current screen density, and its width follows the parent.
                LinearLayout.LayoutParams adParams
                        = (LinearLayout.LayoutParams) adContainer.getLayoutParams();
                adParams.height = AdSize.BANNER.getHeightInPixels(BlueSwitchHelper.appContext);
                adParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                adContainer.setLayoutParams(adParams);

                // The old AdView is removed and destroyed. A fresh one is added with the same
                // layout params and id, so the new banner is sized for the current layout after a
                // size change.
                RelativeLayout.LayoutParams lp
                        = (RelativeLayout.LayoutParams) adView.getLayoutParams();
                RelativeLayout wrapper = (RelativeLayout) adView.getParent();
                wrapper.removeView(adView);
                adView.destroy();
                adView = null;
                adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(getString(R.string.admob_banner_ad_unit_id));
                adView.setId(R.id.adViewSettingsActivity);
                adView.setLayoutParams(lp);
                wrapper.addView(adView);
                // The private fallback banner appears when an ad fails to load and is hidden once
                // an ad loads.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Code to be executed when an ad request fails.
                        privateBannerLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        privateBannerLayout.setVisibility(View.GONE);
                    }
                });
                // The request follows the stored consent status. Personalized consent also sets
                // AppLovin consent to true. Non-personalized sends the npa extra and sets AppLovin
                // consent to false. Any other status gets a plain request and leaves AppLovin
                // consent unchanged.
                AdRequest adRequest;
                if (ConsentInformation.getInstance(this)
                        .getConsentStatus() != ConsentStatus.NON_PERSONALIZED) {
                    if (ConsentInformation.getInstance(this).getConsentStatus()
                            == ConsentStatus.PERSONALIZED) {
                        AppLovinPrivacySettings.setHasUserConsent(true, this);
                    }
                    adRequest = new AdRequest.Builder().build();
                } else {
                    // Show non-personalized ads
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    AppLovinPrivacySettings.setHasUserConsent(false, this);
                    adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                }

                adView.loadAd(adRequest);
            }
        } catch (Exception ignored) {
        }

        updateAdsVisibility();
    }

    /**
     * Aktualisiert die grafische Benutzeroberfläche entsprechend der Daten des Gerätes.
     */
    private void refreshDeviceUi() {

        // The selected device is always reloaded, so in-memory changes that were not passed to
        // updateSelectedDevice are dropped.
        deviceConfig = BlueSwitchHelper.getSelectedDevice();

        if (deviceConfig != null) {

            deviceDataLayout.setVisibility(TextView.VISIBLE);
            nameText.setText(deviceConfig.getDefaultName());

            aliasEditText.setText(deviceConfig.getName());
            // Clearing the alias focus fires its focus listener, which runs saveAlias on the value
            // just loaded.
            aliasEditText.clearFocus();

            passwordEditText.setText(deviceConfig.getPassword());
            passwordEditText.clearFocus();

            macText.setText(deviceConfig.getAddress());
            deviceDataLayout.requestFocus();

            // All three relay buttons are reset to the unselected style first, then exactly one is
            // highlighted.
            relayFirstButton.setBackgroundResource(R.color.colorTransparent);
            relayFirstButton.setTextColor(ContextCompat.getColor(this, R.color.accent));

            relaySecondButton.setBackgroundResource(R.color.colorTransparent);
            relaySecondButton.setTextColor(ContextCompat.getColor(this, R.color.accent));

            relayBothButton.setBackgroundResource(R.color.colorTransparent);
            relayBothButton.setTextColor(ContextCompat.getColor(this, R.color.accent));

            // Relay count 2 highlights the first button and 4 the second. Any other value,
            // including the 8 set by onClickRelayBoth, highlights the both button.
            if (deviceConfig.getRelayCount() == 2) {
                relayFirstButton.setBackgroundResource(R.color.accent);
                relayFirstButton.setTextColor(ContextCompat.getColor(this, R.color.colorBackgroundFirst));

            } else if (deviceConfig.getRelayCount() == 4) {
                relaySecondButton.setBackgroundResource(R.color.accent);
                relaySecondButton.setTextColor(ContextCompat.getColor(this, R.color.colorBackgroundFirst));

            } else {
                relayBothButton.setBackgroundResource(R.color.accent);
                relayBothButton.setTextColor(ContextCompat.getColor(this, R.color.colorBackgroundFirst));

            }

            // newPassword follows the stored password after every refresh.
            newPassword = deviceConfig.getPassword();

        } else {
            deviceDataLayout.setVisibility(TextView.INVISIBLE);
        }
    }

    /**
     * Writes the trimmed alias back to the device. An empty field is refilled with the default
     * name and the stored name is left unchanged. Only the raw length is checked, so "  Garage "
     * is stored as "Garage", while input made only of spaces is stored as an empty name.
     */
    private void saveAlias() {
        try {
            if (deviceConfig != null) {
                if (aliasEditText.getText() != null) {
                    if (aliasEditText.getText().length() == 0) {
                        if (deviceConfig != null) {
                            aliasEditText.setText(deviceConfig.getDefaultName().trim());
                        }
                    } else {
                        if (deviceConfig != null) {
                            aliasEditText.setText(aliasEditText.getText().toString().trim());
                            deviceConfig.setName(aliasEditText.getText().toString().trim());
                        }
                    }
                }
                // Persisted whenever a device is selected, even if the name did not change.
                BlueSwitchHelper.updateSelectedDevice(deviceConfig);
            }
        } catch (Exception e) {
            Log.d("e", "e:" + e);
        }
    }

    /**
     * Checks the field against the 8-character rule. Empty input, or input shorter than 8, is
     * replaced by the stored password (or the default password when no device is selected), and
     * short input also shows an error. Input of 8 or more characters is stored untrimmed. For
     * example, "1234" shows the error and restores the old value, while "12345678" is stored. Only
     * the local record changes; nothing is sent to the device here.
     */
    private void savePassword() {
        try {
            if (passwordEditText.getText() != null) {
                if (passwordEditText.getText().length() == 0) {
                    if (deviceConfig != null) {
                        passwordEditText.setText(deviceConfig.getPassword().trim());
                    } else {
                        passwordEditText.setText(BlueSwitchHelper.getResourceString(R.string.default_password));
                    }
                } else {
                    if (passwordEditText.getText().length() < 8) {
                        showError(BlueSwitchHelper.getResourceString(R.string.The_password_must_be_8_digits_long));

                        if (deviceConfig != null) {
                            passwordEditText.setText(deviceConfig.getPassword().trim());
                        } else {
                            passwordEditText.setText(BlueSwitchHelper.getResourceString(R.string.default_password));
                        }
                    } else {
                        if (deviceConfig != null) {
                            deviceConfig.setPassword(passwordEditText.getText().toString());
                        }

                    }
                }
            }

            // Persisted unconditionally, including when deviceConfig is null.
            BlueSwitchHelper.updateSelectedDevice(deviceConfig);

            // Clearing alias focus here also runs saveAlias through its focus listener.
            aliasEditText.clearFocus();
            passwordEditText.clearFocus();
            deviceDataLayout.requestFocus();
        } catch (Exception e) {
            Log.d("e", "e:" + e);
        }
    }

    /**
     * Legt Ereignis-Listener für die EditViews des Alias ​​und des Kennworts fest.
     */
    private void bindEditTexts() {
        aliasEditText = findViewById(R.id.editTextAlias);
        // Pressing Done clears focus, hides the soft keyboard and saves. Clearing focus already
        // runs saveAlias through the focus listener, so the alias is saved twice on Done.
        aliasEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    aliasEditText.clearFocus();
                    deviceDataLayout.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getBaseContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (imm != null) {
                        imm.hideSoftInputFromWindow(aliasEditText.getWindowToken(), 0);
                    }

                    saveAlias();
                    handled = true;
                }

                return handled;
            }
        });

        // Leaving the alias field by any route saves it.
        aliasEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    saveAlias();
                }
            }
        });

        aliasEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordEditText = findViewById(R.id.editTextPassword);
        // The password field saves only on Done or on a back press while focused. Its focus
        // listener does nothing, so tapping elsewhere does not save a typed value.
        passwordEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    passwordEditText.clearFocus();
                    deviceDataLayout.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getBaseContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (imm != null) {
                        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
                    }

                    savePassword();
                    handled = true;
                }

                return handled;
            }
        });

        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Es wird ein Suchlauf gestartet.
     */
    private void openDeviceScan() {
        // Request code 1 is also used for the Bluetooth enable request in onResume, and both
        // results arrive in onActivityResult.
        try {
            Intent intent = new Intent(this, VSScannerActivity.class);
            startActivityForResult(intent, 1);
        } catch (Exception ignored) {
        }
    }

    /**
     * Blendet den Fehlertext aus.
     */
    private void hideError() {
        // Posted to the main thread because hideError is called from the showError timer as well
        // as from UI code.
        runOnUiThread(new Runnable() {
            public void run() {

                errorText.setVisibility(TextView.INVISIBLE);
                // The remove-ads button comes back only while ads have not been removed.
                if (!BlueSwitchHelper.removeAdsPurchased) {
                    removeAdsButton.setVisibility(Button.VISIBLE);
                }
            }
        });
    }

    /**
     * Versucht, ein Passwort an das Gerät zu senden.
     */
    private void sendPasswordToDevice() {

        // Reached from the services-discovered broadcast. If the link dropped in the meantime,
        // only an error is shown and the timeout keeps running.
        if (!connected) {
            showError(BlueSwitchHelper.getResourceString(R.string.Device_is_not_available));
            return;
        }

        // Once the link is up the timeout is cancelled, so the outcome depends only on the device
        // reply.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }

        // Kopfbyte, altes Passwort, neues Passwort, Endbyte
        byte[] data = new byte[]{
                (byte) 0xc5,
                0x31, // 1
                0x32, // 2
                0x33, // 3
                0x34, // 4
                0x35, // 5
                0x36, // 6
                0x37, // 7
                0x38, // 8
                0x31, // 1
                0x32, // 2
                0x33, // 3
                0x34, // 4
                0x35, // 5
                0x36, // 6
                0x37, // 7
                0x38, // 8
                (byte) 0xaa
        };

        // The first and last bytes of the 18-byte packet stay fixed. Bytes 1 to 8 take the old
        // password and bytes 9 to 16 the new one, one char per byte, keeping the low 8 bits of
        // each char. For example, "12345678" becomes 0x31 to 0x38. Each password needs at least 8
        // chars for these charAt calls; the dialog only passes exactly 8.
        if (deviceConfig != null) {
            String currentPw = currentPassword;
            String newPw = newPassword;

            data[1] = ((byte) currentPw.charAt(0));
            data[2] = ((byte) currentPw.charAt(1));
            data[3] = ((byte) currentPw.charAt(2));
            data[4] = ((byte) currentPw.charAt(3));
            data[5] = ((byte) currentPw.charAt(4));
            data[6] = ((byte) currentPw.charAt(5));
            data[7] = ((byte) currentPw.charAt(6));
            data[8] = ((byte) currentPw.charAt(7));

            data[9] = ((byte) newPw.charAt(0));
            data[10] = ((byte) newPw.charAt(1));
            data[11] = ((byte) newPw.charAt(2));
            data[12] = ((byte) newPw.charAt(3));
            data[13] = ((byte) newPw.charAt(4));
            data[14] = ((byte) newPw.charAt(5));
            data[15] = ((byte) newPw.charAt(6));
            data[16] = ((byte) newPw.charAt(7));

            // If the service was unbound in the meantime, nothing is written, but the unbind below
            // is still scheduled.
            try {
                if (bluetoothService != null) {
                    bluetoothService.writeCharacteristic(data);
                }
            } catch (Exception e) {
                Log.d("e", "e:" + e);
            }
        }

        // Unbinding waits 200 ms after the write and is then posted to the main thread.
        Timer unbindTimer = new Timer();
        unbindTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    public void run() {
                        unbindBluetoothService();
                    }
                });

            }
        }, 200);
    }

    /**
     * Erstellt den Filter für die Ereignisse des Bluetooth-Dienstes.
     *
     * @return IntentFilter
     */
    private static IntentFilter createGattIntentFilter() {
        // The four custom actions match those checked in gattReceiver. ACTION_UUID is registered
        // too but matches none of its branches.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");

        intentFilter.addAction(BluetoothDevice.ACTION_UUID);

        return intentFilter;
    }

    /**
     * Verbindet den Bluetooth-Dienst
     */
    private void bindBluetoothService() {

        // BIND_AUTO_CREATE creates VSService if needed. The binder arrives later in
        // onServiceConnected, which issues the connect.
        Intent gattServiceIntent = new Intent(SettingsActivity.this, VSService.class);
        boolean success = bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        Log.d(logTag, "Try to bindService=" + success);

        // Connects directly only if a service from an earlier bind is still held.
        // unbindBluetoothService clears the field, so after a completed change this is skipped and
        // connecting waits for onServiceConnected.
        if (bluetoothService != null && deviceConfig != null) {
            boolean result = bluetoothService.connect(deviceConfig.getAddress());
            Log.d(logTag, "Connect request result=" + result);
        }
    }

    /**
     * Trennt den Bluetooth-Dienst
     */
    private void unbindBluetoothService() {

        try {
            // unbindService throws when the connection is not bound, for example after an earlier
            // unbind. That is only logged, and the field is still cleared.
            unbindService(serviceConnection);
        } catch (Exception e) {
            Log.d("e", "e:" + e);
        }

        bluetoothService = null;

        Log.d(logTag, "We are in disconnectFromDevice");
    }

    /**
     * Verwaltet den Bluetooth-Verbindungsstatus.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Gets the service through its LocalBinder, initializes it, then connects to the
            // selected device's address. Service discovery later triggers the send from
            // gattReceiver.
            bluetoothService = ((VSService.LocalBinder) service).getService();

            if (bluetoothService != null) {

                // If initialization fails, no connect is attempted and the pending timeout will
                // still fire.
                if (!bluetoothService.initialize()) {
                    Log.e(logTag, "Unable to initialize Bluetooth");
                    showError(BlueSwitchHelper.getResourceString(R.string.Device_is_not_available));
                } else {

                    if (deviceConfig != null) {
                        bluetoothService.connect(deviceConfig.getAddress());
                        Log.d(logTag, "mBluetoothLeService is okay");
                    }
                }

            }
        }

        // Not handled. bluetoothService keeps its reference until unbindBluetoothService clears
        // it.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Schaltflächenereignis "Anzeigen" löschen.
     *
     * @param v Ansicht
     */
    public void buttonIapRemoveAdsClicked(View v) {
        try {

            // Billing setup is restarted on every click, before the purchase flow is launched.
            setupBilling();

            // Request code 3 identifies this purchase flow in onActivityResult. Any exception on
            // this path is shown as an alert about a missing internet connection.
            billingHelper.launchPurchaseFlow(this, "com.allario.blueswitch.removeads", 3,
                    inventoryListener, "Image Size Remove Ads");
        } catch (Exception ex) {

            BlueSwitchHelper.showAlert(SettingsActivity.this, "", BlueSwitchHelper.getResourceString(R.string.An_Internet_connection_is_required_to_unlock_this_function));
            ex.printStackTrace();
        }
    }

    // Listener passed to the purchase flow
    BillingHelper.QueryInventoryListener inventoryListener
            = new BillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            try {
                // After the purchase flow reports back, purchases are queried again so
                // purchaseListener can update the ad-removal flag.
                billingHelper.queryPurchases(BlueSwitchHelper.getSkuList(), purchaseListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Callback for the purchase query
    BillingHelper.PurchaseFinishedListener purchaseListener
            = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            // handlePurchase decides the flag, and the ad views then follow it through
            // updateAdsVisibility.
            BlueSwitchHelper.handlePurchase(result, purchase);

            updateAdsVisibility();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Pass on the activity result to the helper for handling
            if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first ends editing and saves both fields. Only a press with neither field focused
        // leaves the activity.
        if (aliasEditText.hasFocus() || passwordEditText.hasFocus()) {
            aliasEditText.clearFocus();
            passwordEditText.clearFocus();
            deviceDataLayout.requestFocus();

            saveAlias();
            savePassword();
        } else {
            super.onBackPressed();
        }
    }

    public void onClickAbout(View view) {
        try {
            Intent myIntent = new Intent(this, VSInfoActivity.class);
            // Request code 2 also passes through the billing helper in onActivityResult.
            startActivityForResult(myIntent, 2);
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("SetTextI18n")
    public void onClickChangePassword(View view) {

        // Builds a dialog with two numeric fields. The positive button starts the change only when
        // both entries are exactly 8 long. For example, old "12345678" and new "87654321" go on to
        // beginPasswordChange, while a 7-character entry shows the length error.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setTitle(BlueSwitchHelper.getResourceString(R.string.The_password_must_be_8_digits_long));


        final EditText passwordOld = new EditText(this);
        final EditText passwordNew = new EditText(this);

        passwordOld.setMaxLines(1);
        passwordNew.setMaxLines(1);

        // One shared filter array caps both fields at 8 characters, matching the 8 bytes per
        // password in the packet.
        InputFilter filter = new InputFilter.LengthFilter(8);
        InputFilter[] filters = new InputFilter[]{filter};
        passwordOld.setFilters(filters);
        passwordNew.setFilters(filters);

        // TYPE_CLASS_NUMBER opens a numeric keyboard for both fields.
        passwordOld.setInputType(InputType.TYPE_CLASS_NUMBER);
        passwordNew.setInputType(InputType.TYPE_CLASS_NUMBER);

        TextView txtViewOldPassword = new TextView(this);
        txtViewOldPassword.setText(BlueSwitchHelper.getResourceString(R.string.Old_password) + " ");

        TextView txtViewNewPassword = new TextView(this);
        txtViewNewPassword.setText(BlueSwitchHelper.getResourceString(R.string.New_password) + " ");

        LinearLayout linearLayoutVer = new LinearLayout(this);
        linearLayoutVer.setOrientation(LinearLayout.VERTICAL);
        linearLayoutVer.setPadding(BlueSwitchHelper.dpToPx(20), BlueSwitchHelper.dpToPx(20), BlueSwitchHelper.dpToPx(20), 0);
        LinearLayout linearLayoutOld = new LinearLayout(this);
        LinearLayout linearLayoutNew = new LinearLayout(this);


        linearLayoutOld.setOrientation(LinearLayout.HORIZONTAL);
        linearLayoutNew.setOrientation(LinearLayout.HORIZONTAL);


        linearLayoutOld.addView(txtViewOldPassword);
        linearLayoutOld.addView(passwordOld);

        linearLayoutNew.addView(txtViewNewPassword);
        linearLayoutNew.addView(passwordNew);


        linearLayoutVer.addView(linearLayoutOld);
        linearLayoutVer.addView(linearLayoutNew);

        builder.setView(linearLayoutVer);

        passwordOld.setMinimumWidth(200);
        passwordNew.setMinimumWidth(200);

        builder.setPositiveButton(BlueSwitchHelper.getResourceString(R.string.Change_password),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        String oldPassword = passwordOld.getText().toString();
                        String newPassword = passwordNew.getText().toString();

                        if (oldPassword.length() == 8 && newPassword.length() == 8) {
                            // OK, das Passwort kann geändert werden
                            beginPasswordChange(oldPassword, newPassword);
                        } else {
                            // Das Passwort muss 8 Zeichen lang sein
                            showError(BlueSwitchHelper.getResourceString(R.string.The_password_must_be_8_digits_long));
                        }

                    }
                });

        builder.setNegativeButton(BlueSwitchHelper.getResourceString(R.string.Cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            // The keyboard is forced visible for this dialog because onCreate keeps it hidden for
            // the activity window.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
    }

    public void onClickDeleteDevice(View view) {

        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(R.string.Are_you_sure_you_want_to_delete_this_device)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // refreshDeviceUi reloads the selection after deleting. With no device
                        // selected, the data layout is hidden.
                        BlueSwitchHelper.deleteDevice();
                        refreshDeviceUi();
                    }

                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    public void onClickGoBack(View view) {
        finish();
    }

    public void onClickPrivateBanner(View view) {

        try {
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(BlueSwitchHelper.getResourceString(R.string.private_banner_url)));
            startActivity(i);
        } catch (Exception ignored) {
        }

    }

    public void onClickRelayBoth(View view) {
        if (deviceConfig != null) {
            // Each relay button stores its count, persists the device and redraws the highlight. 8
            // is the value that highlights the both button.
            deviceConfig.setRelayCount(8);
            BlueSwitchHelper.updateSelectedDevice(deviceConfig);
            refreshDeviceUi();
        }
    }

    public void onClickRelayFirst(View view) {
        if (deviceConfig != null) {
            deviceConfig.setRelayCount(2);
            BlueSwitchHelper.updateSelectedDevice(deviceConfig);
            refreshDeviceUi();
        }
    }

    public void onClickRelaySecond(View view) {
        if (deviceConfig != null) {
            deviceConfig.setRelayCount(4);
            BlueSwitchHelper.updateSelectedDevice(deviceConfig);
            refreshDeviceUi();
        }
    }

    public void onClickScanDevice(View view) {
        try {
            openDeviceScan();
        } catch (Exception ignored) {
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the superclass runs here. The banner is rebuilt by the layout change listener set
        // up in onCreate.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Die Erstellung der Einstellungsseite
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        // The helper needs the application context before the getResourceString calls below.
        BlueSwitchHelper.setContext(getApplicationContext());

        removeAdsButton = findViewById(R.id.buttonIapRemoveAds);
        // The button starts hidden. hideError and updateAdsVisibility show it later unless ads
        // were removed.
        removeAdsButton.setVisibility(Button.GONE);

        deviceDataLayout = findViewById(R.id.linearLayoutBleDeviceData);
        nameText = findViewById(R.id.textViewName);
        macText = findViewById(R.id.textViewMac);

        relayFirstButton = findViewById(R.id.buttonRelayFirst);
        relaySecondButton = findViewById(R.id.buttonRelaySecond);
        relayBothButton = findViewById(R.id.buttonRelayBoth);

        errorText = findViewById(R.id.textViewError);
        errorText.setVisibility(TextView.INVISIBLE);

        // Sicherstellen, dass die Tastatur nicht zu früh erscheint
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        bindEditTexts();

        // A caller can open the scanner right away by passing the SHOW_DEVICE_SCAN extra.
        if (getIntent().getBooleanExtra("SHOW_DEVICE_SCAN", false)) {

            openDeviceScan();
        }

        MobileAds.initialize(getApplicationContext(), BlueSwitchHelper.getResourceString(R.string.admob_app_id));

        adContainer = findViewById(R.id.adViewContainer);
        adView = findViewById(R.id.adViewSettingsActivity);
        privateBannerLayout = findViewById(R.id.privateBannerSettingsActivity);
        privateBannerBadge = findViewById(
                R.id.privateBannerImageViewBadgeSettingsActivity);

        if (BlueSwitchHelper.removeAdsPurchased) {
            adContainer.setVisibility(View.GONE);
        } else {
            adContainer.setVisibility(View.VISIBLE);
        }

        // The badge drawable's name comes from a string resource and is resolved to a drawable id
        // at run time.
        Drawable adImage = this.getResources().getDrawable(
                this.getResources().getIdentifier(BlueSwitchHelper
                        .getResourceString(R.string.private_ad_badge_image_name),
                        "drawable", this.getPackageName()));
        if (adImage != null) {
            privateBannerBadge.setImageDrawable(adImage);
        }

        RelativeLayout mainLayout = findViewById(R.id.relativeLayoutTop);
        mainLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                int old_width = oldRight - oldLeft;
                int old_height = oldBottom - oldTop;
                int new_width = v.getWidth();
                int new_height = v.getHeight();

                // The banner is rebuilt only when the root size changes after the first layout
                // (old size above 0) and the new size is above 20 px in both directions. For
                // example, a change from 1080x1920 to 1920x1080 qualifies, but the first layout
                // from 0x0 does not.
                if (new_width != old_width || new_height != old_height) {
                    // Size changed
                    if (new_width > 20 && new_height > 20 && old_width > 0 &&
                            old_height > 0) {
                        refreshAd();
                    }
                }
            }
        });

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Gibt es Bluetooth LE auf dem Gerät? ..
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }

        hideError();

        billingHelper = new BillingHelper(this, "YOUR_PLAY_LICENSE_PUBLIC_KEY");

        setupBilling();
    }

    @Override
    public void onDestroy() {

        super.onStop();

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered in onStart and removed in onStop, so device replies are handled only while
        // the activity is visible.
        registerReceiver(gattReceiver, createGattIntentFilter());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fordert an, dass Bluetooth eingeschaltet wird
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            // Shows the system enable request under request code 1 and also calls enable()
            // directly.
            try {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, 1);

                bluetoothAdapter.enable();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Reloaded on every resume, so the screen shows changes made to the selected device while
        // this activity was in the background.
        refreshDeviceUi();

        aliasEditText.clearFocus();
        passwordEditText.clearFocus();

        refreshAd();
    }

    @Override
    protected void onStop() {
        try {
            // unregisterReceiver throws if the receiver is not registered; that is only logged.
            unregisterReceiver(gattReceiver);
        } catch (Exception e) {
            Log.d("e", "e:" + e);
        }
        super.onStop();
    }


    /**
     * Starts billing setup asynchronously. A failed setup clears the ad-removal flag, and a
     * successful one queries purchases so purchaseListener updates it. updateAdsVisibility runs at
     * once with the current flag and again when the query finishes.
     */
    private void setupBilling() {

        try {
            // Prepare our In-app Billing
            billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    try {
                        if (!result.isSuccess()) {
                            // In-app Billing does not work.
                            Log.d("IabHelper", "In-app Billing setup failed: " + result);
                            BlueSwitchHelper.removeAdsPurchased = false;
                        } else {
                            Log.d("IabHelper", "In-app Billing is set up OK");
                            billingHelper.queryPurchases(BlueSwitchHelper.getSkuList(),
                                    purchaseListener);
                        }
                    } catch (Exception ignored) {

                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            updateAdsVisibility();
        } catch (Exception ex) {

        }
    }

    /**
     * Aktualisiert die Sichtbarkeit der Anzeigen
     */
    private void updateAdsVisibility() {
        // With ads removed, the container, banner and button are all hidden. Otherwise the
        // container and button are shown, while the banner's own visibility is left unchanged.
        if (BlueSwitchHelper.removeAdsPurchased) {
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
            }
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
            if (removeAdsButton != null) {
                removeAdsButton.setVisibility(View.GONE);
            }
        } else {
            if (adContainer != null) {
                adContainer.setVisibility(View.VISIBLE);
            }
            if (removeAdsButton != null) {
                removeAdsButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
