/*
 * Robolectric tests that drive the device-handling screens end to end: the two BLE scanner
 * screens, the two main relay screens, settings and about. Each test seeds the stored devices and
 * the selected index through store, opens a screen through Phone, then feeds it simulated scan
 * results, taps or editor actions. It checks both the views and what BlueSwitchHelper persisted.
 * The helpers at the bottom read a row of views back as one string, such as "11110000" for visible
 * relay rows or "010" for the lit relay-count button, so a single assertion covers the whole row.
 * Phone.ready must run before a screen opens so permissions, adapter and helper context are in
 * place; store and scan call it themselves.
 */
package com.allario.blueswitch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import model.RelayDevice;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    @Test
    public void scannerScansTenSecondsListsFoundDevicesAndStoresTheTappedOne() throws Exception {
        // A stored device with a different address exists before the scan, so after the tap the
        // list must hold two entries, not one.
        store(0, device("Old", 8, "AA:BB:CC:DD:EE:10"));
        // Delivers "Relay 4" at AA:BB:CC:DD:EE:01 and a nameless device at AA:BB:CC:DD:EE:02.
        ListActivity scan = scan(VSScannerActivity.class, "Relay 4", null);
        assertEquals("Relay 4", rowName(scan, 0));
        assertEquals("Unknown device", rowName(scan, 1));
        // Advancing the main looper ten seconds must end the scan: every LE callback is
        // unregistered and the scan button shows again.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(shadowOf(Phone.adapter()).getLeScanCallbacks().isEmpty());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.buttonScan).getVisibility());
        // Row 0 is "Relay 4"; its relay count 4 is derived from that name, not set anywhere by the
        // test.
        shadowOf(scan.getListView()).performItemClick(0);
        assertEquals(4, BlueSwitchHelper.getSelectedDevice().getRelayCount());
        assertEquals("AA:BB:CC:DD:EE:01", BlueSwitchHelper.getSelectedDevice().getAddress());
        // Two entries: the pre-stored "Old" plus the tapped device.
        assertEquals(2, BlueSwitchHelper.loadDevices().size());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void scannerAsksForLocationServiceThenPermissionBeforeScanning() throws Exception {
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        // ready grants everything and turns location on, then only location is switched off, so
        // the location service is the single blocker here.
        Phone.ready();
        shadowOf(Phone.app().getSystemService(LocationManager.class)).setLocationEnabled(false);
        start(VSScannerActivity.class);
        assertEquals("Please enable location service.", dialogMessage());
        // While the dialog is up, no scan callback may be registered.
        assertTrue(shadowOf(Phone.adapter()).getLeScanCallbacks().isEmpty());

        // ready runs again to turn location back on before the three permissions are denied, so
        // the permission check is what stops the scan this time.
        Phone.ready();
        String[] all = {fine, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        shadowOf(Phone.app()).denyPermissions(all);
        Activity scan = start(VSScannerActivity.class);
        assertEquals("Please give the app permission to use location service.", dialogMessage());
        assertTrue(shadowOf(Phone.adapter()).getLeScanCallbacks().isEmpty());
        pressPositive();
        // The request must name exactly these three permissions in this order.
        assertArrayEquals(all, shadowOf(scan).getLastRequestedPermission().requestedPermissions);
        shadowOf(Phone.app()).grantPermissions(all);
        int granted = PackageManager.PERMISSION_GRANTED;
        // After the grant, the result callback alone must start the scan; the screen is not
        // restarted.
        scan.onRequestPermissionsResult(333, all, new int[]{granted, granted, granted});
        assertFalse(shadowOf(Phone.adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void relayCountComesFromTheNameWithTwoBeforeFour() throws Exception {
        // "Relay 24" gives 2 because "2" is matched before "4"; "Relay 8" gives 8; a nameless
        // device also gets 8.
        String[] names = {"Relay 24", "Relay 8", null};
        int[] counts = {2, 8, 8};
        for (int i = 0; i < names.length; i++) {
            // Each call delivers one name, so every tapped device has address AA:BB:CC:DD:EE:01.
            // The stored count still grows by one per tap, so an equal address is added again
            // rather than replaced.
            shadowOf(scan(VSScannerActivity.class, names[i]).getListView()).performItemClick(0);
            assertEquals(counts[i], BlueSwitchHelper.getSelectedDevice().getRelayCount());
            assertEquals(i + 1, BlueSwitchHelper.loadDevices().size());
        }
    }

    @Test
    public void deviceScanActivityStoresTheTappedDevice() throws Exception {
        // Row 0 is nameless at ...:01 and row 1 is "Relay 24" at ...:02.
        ListActivity scan = scan(DeviceScanActivity.class, null, "Relay 24");
        assertEquals("Unknown device", rowName(scan, 0));
        shadowOf(scan.getListView()).performItemClick(1);
        assertEquals("Relay 24", BlueSwitchHelper.getSelectedDevice().getName());
        assertEquals(2, BlueSwitchHelper.getSelectedDevice().getRelayCount());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void mainScreensShowTheSelectedDeviceAndSwitchFromTheList() throws Exception {
        // Both start screens must behave the same way, so they share one body.
        mainScreen(VSStartActivity.class);
        mainScreen(MainActivity.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eightRelayRowsShowWholeWordsAndNamesOnTheSmallDefaultScreen() throws Exception {
        for (Class<? extends Activity> cls : Arrays.asList(VSStartActivity.class, MainActivity.class)) {
            // Stored again inside the loop so that both screens start from the same state.
            store(0, device("Eight", 8, "AA:BB:CC:DD:EE:01"));
            Activity main = start(cls);
            for (int i = 1; i <= 8; i++) {
                TextView off = main.findViewById(Phone.id(main, "buttonRelay" + i + "_Off"));
                assertWhole(off);
                assertWhole(main.findViewById(Phone.id(main, "buttonRelay" + i + "_On")));
                assertWhole(main.findViewById(Phone.id(main, "editTextRelay" + i)));
                // The image's right edge must not pass where the text is drawn: the button's left
                // edge, plus its compound left padding, plus the first line's left offset.
                assertTrue(main.findViewById(Phone.id(main, "imageRelay" + i + "_Off")).getRight()
                        <= off.getLeft() + off.getCompoundPaddingLeft() + off.getLayout().getLineLeft(0));
            }
        }
    }

    @Test
    public void relayNamesAreTrimmedKeptAndShownAgain() throws Exception {
        store(0, device("Relay", 8, "AA:BB:CC:DD:EE:01"));
        Activity main = start(VSStartActivity.class);
        // With a single stored device there is nothing to switch to, so the select button is
        // hidden.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.buttonSelectDevice).getVisibility());
        EditText relay1 = main.findViewById(R.id.editTextRelay1);
        relay1.requestFocus();
        relay1.setText("  Pump ");
        // The done action commits the name, trimming "  Pump " to "Pump" in the field.
        relay1.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Pump", relay1.getText().toString());
        EditText relay2 = main.findViewById(R.id.editTextRelay2);
        relay2.requestFocus();
        relay2.setText(" Light  ");
        // Losing focus also commits, as the stored "Light" shows.
        relay2.clearFocus();
        assertEquals("Pump", BlueSwitchHelper.getSelectedDevice().getRelay1Name());
        assertEquals("Light", BlueSwitchHelper.getSelectedDevice().getRelay2Name());

        // A fresh screen reads the names back from storage.
        Activity again = start(VSStartActivity.class);
        assertEquals("Pump", text(again, R.id.editTextRelay1));
        assertEquals("Light", text(again, R.id.editTextRelay2));
    }

    @Test
    public void settingsShowAndEditTheSelectedDevice() throws Exception {
        RelayDevice garage = device("Relay 4", 4, "AA:BB:CC:DD:EE:01");
        // The scanned name stays "Relay 4" while the alias becomes "Garage"; the settings screen
        // shows them in separate views.
        garage.setName("Garage");
        store(0, garage, device("Gate", 8, "AA:BB:CC:DD:EE:02"));
        Activity main = start(VSStartActivity.class);
        main.findViewById(R.id.buttonSettings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        Activity settings = Phone.start(intent).get();
        assertEquals("Relay 4", text(settings, R.id.textViewName));
        assertEquals("AA:BB:CC:DD:EE:01", text(settings, R.id.textViewMac));
        assertEquals("Garage", text(settings, R.id.editTextAlias));
        // No password was set on this device, yet the field shows 12345678.
        assertEquals("12345678", text(settings, R.id.editTextPassword));
        // With 4 relays the middle button is lit.
        assertEquals("010", highlighted(settings));

        settings.findViewById(R.id.buttonRelayFirst).performClick();
        // The first button sets the count to 2 and moves the highlight to itself.
        assertEquals(2, BlueSwitchHelper.getSelectedDevice().getRelayCount());
        assertEquals("100", highlighted(settings));

        EditText alias = settings.findViewById(R.id.editTextAlias);
        alias.requestFocus();
        alias.setText("");
        // An empty alias falls back to the scanned name, both in the field and in the stored
        // device.
        alias.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Relay 4", alias.getText().toString());
        assertEquals("Relay 4", BlueSwitchHelper.getSelectedDevice().getName());

        EditText password = settings.findViewById(R.id.editTextPassword);
        password.setText("123");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Idling lets the error text posted by the check appear.
        ShadowLooper.idleMainLooper();
        assertEquals("The password must be 8 digits long", text(settings, R.id.textViewError));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.textViewError).getVisibility());
        // The rejected "123" is undone in the field, and the stored password is left as it was.
        assertEquals("12345678", password.getText().toString());
        assertEquals("12345678", BlueSwitchHelper.getSelectedDevice().getPassword());

        clickText(settings, R.string.Delete_device);
        // Delete only asks for confirmation; nothing is removed until the positive button is
        // pressed.
        assertEquals(2, BlueSwitchHelper.loadDevices().size());
        pressPositive();
        assertEquals(1, BlueSwitchHelper.loadDevices().size());
        // After the selected device at index 0 is deleted, the remaining "Gate" is shown.
        assertEquals("Gate", text(settings, R.id.textViewName));

        clickText(settings, R.string.Scan_for_devices);
        assertEquals(VSScannerActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        clickText(settings, R.string.About);
        assertEquals(VSInfoActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteSelectsTheFirstDeviceAndSavingWithoutDeviceStoresNothing() throws Exception {
        // Index 1 selects "Two", the middle device.
        store(1, device("One", 8, "AA:BB:CC:DD:EE:01"), device("Two", 8, "AA:BB:CC:DD:EE:02"),
                device("Three", 8, "AA:BB:CC:DD:EE:03"));
        Activity settings = start(SettingsActivity.class);
        assertEquals("Two", text(settings, R.id.textViewName));
        clickText(settings, R.string.Delete_device);
        pressPositive();
        // After the delete the first device is selected, not the neighbour; "Three" moves up to
        // index 1.
        assertEquals("One", text(settings, R.id.textViewName));
        assertEquals("AA:BB:CC:DD:EE:03", BlueSwitchHelper.loadDevices().get(1).getAddress());

        // No devices at all, with index 0 left pointing at nothing.
        store(0);
        settings = start(SettingsActivity.class);
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.linearLayoutBleDeviceData).getVisibility());
        EditText password = settings.findViewById(R.id.editTextPassword);
        password.setText("");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The empty password is refilled in the field, but with no device selected nothing is
        // saved.
        assertEquals("12345678", password.getText().toString());
        assertTrue(BlueSwitchHelper.loadDevices().isEmpty());
    }

    @Test
    public void aboutShowsNameVersionInfoAndCopyright() throws Exception {
        Phone.ready();
        Activity about = start(VSInfoActivity.class);
        assertEquals("BlueSwitch v1.0", text(about, R.id.textViewInformation));
        assertEquals("More information", text(about, R.id.textViewMoreInfo));
        assertEquals("www.example.com", text(about, R.id.textViewMoreInfoWebsite));
        assertTrue(text(about, R.id.textViewCopyright).contains("2017 - " + Calendar.getInstance().get(Calendar.YEAR)));
        assertTrue(text(about, R.id.textViewAppRater).startsWith(about.getString(R.string.InfoNotice2)));
        assertTrue(text(about, R.id.textViewAppRaterLicense).startsWith(about.getString(R.string.InfoNotice1)));
    }

    private static void mainScreen(Class<? extends Activity> cls) throws Exception {
        // Index 2 selects "Eight", so all eight relay rows start visible.
        store(2, device("Two", 2, "AA:BB:CC:DD:EE:01"), device("Four", 4, "AA:BB:CC:DD:EE:02"),
                device("Eight", 8, "AA:BB:CC:DD:EE:03"));
        ListActivity main = (ListActivity) start(cls);
        assertEquals("Eight", text(main, R.id.textViewDeviceName));
        assertEquals("11111111", relayRows(main));
        View select = main.findViewById(R.id.buttonSelectDevice);
        // With several stored devices the select button is shown.
        assertEquals(View.VISIBLE, select.getVisibility());
        select.performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayoutList).getVisibility());
        assertEquals(3, main.getListAdapter().getCount());
        shadowOf(main.getListView()).performItemClick(1);
        // Idling lets the list click's update reach the views.
        ShadowLooper.idleMainLooper();
        assertEquals("Four", text(main, R.id.textViewDeviceName));
        // "Four" shows only the first four rows, and the choice is also stored as the selected
        // device.
        assertEquals("11110000", relayRows(main));
        assertEquals("Four", BlueSwitchHelper.getSelectedDevice().getName());
    }

    private static RelayDevice device(String name, int relays, String address) {
        // The one name fills both name arguments, so each device starts with its alias equal to
        // its name.
        RelayDevice d = new RelayDevice(name, name, address);
        d.setRelayCount(relays);
        return d;
    }

    private static void store(int selected, RelayDevice... devices) {
        // ready also gives BlueSwitchHelper its context, which saving needs.
        Phone.ready();
        BlueSwitchHelper.saveDevices(new ArrayList<>(Arrays.asList(devices)));
        // The index is stored under the same key the screens read, replacing any earlier list and
        // choice.
        BlueSwitchHelper.savePreferenceInt("SelectedBleDeviceIndex", selected);
    }

    private static Activity start(Class<? extends Activity> cls) throws Exception {
        return Phone.open(cls);
    }

    /** Starts a scan screen and delivers a scan result per name (null: nameless). */
    private static ListActivity scan(Class<? extends Activity> cls, String... names) throws Exception {
        // Resets permissions, adapter and location so the screen starts scanning on open.
        Phone.ready();
        ListActivity scan = (ListActivity) start(cls);
        for (int i = 0; i < names.length; i++) {
            // Addresses are numbered from 1 by position, so index 0 gets ...:01; with a single
            // digit this covers at most nine names.
            BluetoothDevice device = Phone.adapter().getRemoteDevice("AA:BB:CC:DD:EE:0" + (i + 1));
            shadowOf(device).setName(names[i]);
            for (BluetoothAdapter.LeScanCallback callback : shadowOf(Phone.adapter()).getLeScanCallbacks()) {
                // Every registered LE callback gets each result, with RSSI -60 and an empty scan
                // record.
                callback.onLeScan(device, -60, new byte[0]);
            }
        }
        // Idling lets the list adapter take in the results before the rows are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(names.length, scan.getListView().getCount());
        return scan;
    }

    private static String rowName(ListActivity scan, int position) {
        // getChildAt counts laid-out rows, so this relies on the row at that position being on
        // screen.
        return ((TextView) scan.getListView().getChildAt(position).findViewById(R.id.device_name)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        return shadowOf(getLatestAlertDialog()).getMessage().toString();
    }

    private static void pressPositive() {
        getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, such as a permission request or a delete.
        ShadowLooper.idleMainLooper();
    }

    private static void clickText(Activity a, int stringId) {
        Phone.clickText(a, a.getString(stringId));
    }

    /** The view is tall enough for its text line inside its own padding. */
    private static void assertWhole(TextView view) {
        // Compares the laid-out text height with the room left inside the top and bottom compound
        // padding.
        assertTrue(view.getLayout().getHeight() <= view.getHeight() - view.getCompoundPaddingTop() - view.getCompoundPaddingBottom());
    }

    private static String relayRows(Activity a) {
        StringBuilder shown = new StringBuilder();
        for (int i = 1; i <= 8; i++) {
            // Both INVISIBLE and GONE count as '0'.
            shown.append(a.findViewById(Phone.id(a, "linearLayoutRelay" + i)).getVisibility() == View.VISIBLE ? '1' : '0');
        }
        return shown.toString();
    }

    /** Which of the 2/4/8 buttons is highlighted (its text in the background colour). */
    private static String highlighted(Activity s) {
        StringBuilder lit = new StringBuilder();
        for (int id : new int[]{R.id.buttonRelayFirst, R.id.buttonRelaySecond, R.id.buttonRelayBoth}) {
            // A button counts as lit when its text colour equals colorBackgroundFirst.
            lit.append(((Button) s.findViewById(id)).getCurrentTextColor() == s.getColor(R.color.colorBackgroundFirst) ? '1' : '0');
        }
        return lit.toString();
    }
}
