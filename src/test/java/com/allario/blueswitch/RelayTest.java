/*
 * Tests the BLE write path for relay switching and password change against a simulated relay
 * board. A test saves one device at MAC and opens a screen through open, which destroys the
 * previous screen so only one GATT client listens. A click makes the screen connect, and board
 * then plays the board's side by exposing the serial service and reporting the connection. After
 * that the written bytes are checked, and reply feeds the board's answer as a notification. board
 * sets the serial field that reply writes into, so reply must follow board, and Phone.await covers
 * the timeouts and button re-enabling.
 */
package com.allario.blueswitch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import model.RelayDevice;

@RunWith(RobolectricTestRunner.class)
public class RelayTest {

    private static final String MAC = "00:11:22:33:44:55";
    /**
     * The characteristic created by the latest board call; reply writes the answer into it.
     */
    private BluetoothGattCharacteristic serial;
    /**
     * The current screen's controller, kept so the next open can tear it down.
     */
    private ActivityController<Activity> screen;

    @Test
    public void relayButtonsWriteTheirPacketThenCloseTheLink() throws Exception {
        Phone.ready();
        saveDevice("12345678");
        Activity start = open(Phone.launcher());
        // One code per button in the order relay 1 On, relay 1 Off, relay 2 On, and so on. For
        // example, i = 3 gives buttonRelay2_Off with code 7, the same pair the MainActivity test
        // uses.
        int[] codes = {4, 6, 5, 7, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3A, 0x3B, 0x3C};
        for (int i = 0; i < 16; i++) {
            View button = start.findViewById(Phone.id(start, "buttonRelay" + (i / 2 + 1) + (i % 2 == 0 ? "_On" : "_Off")));
            button.performClick();
            // The button stays disabled while its exchange runs.
            assertFalse(button.isEnabled());
            BluetoothGatt gatt = board();
            assertArrayEquals(packet(codes[i], "12345678"), shadowOf(gatt).getLatestWrittenBytes());
            assertFalse(shadowOf(Phone.app()).getBoundServiceConnections().isEmpty());
            // Within 2 s the button is enabled again and the service is unbound.
            Phone.await(button::isEnabled, 2000);
            assertTrue(shadowOf(Phone.app()).getBoundServiceConnections().isEmpty());
        }
    }

    @Test
    public void mainActivitySwitchesARelayWhenStarted() throws Exception {
        Phone.ready();
        saveDevice("12345678");
        Activity main = open(new Intent(Phone.app(), MainActivity.class));
        View button = main.findViewById(R.id.buttonRelay2_Off);
        button.performClick();
        assertFalse(button.isEnabled());
        assertArrayEquals(packet(7, "12345678"), shadowOf(board()).getLatestWrittenBytes());
        Phone.await(button::isEnabled, 2000);
    }

    @Test
    public void relayErrorsShowOnTheScreen() throws Exception {
        Phone.ready();
        Activity start = open(Phone.launcher());
        TextView error = start.findViewById(R.id.textViewError);
        start.findViewById(R.id.buttonRelay1_On).performClick();
        // With no saved device, the error appears without any Bluetooth traffic.
        awaitText(error, "No device", 3000);

        saveDevice("1234");
        start = open(Phone.launcher());
        start.findViewById(R.id.buttonRelay1_On).performClick();
        BluetoothGatt gatt = board();
        // "1234" is rejected with a toast before any write, even though a connection was opened.
        assertEquals("The password must be 8 digits long", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(gatt).getLatestWrittenBytes());

        saveDevice("12345678");
        start = open(Phone.launcher());
        error = start.findViewById(R.id.textViewError);
        start.findViewById(R.id.buttonRelay1_On).performClick();
        gatt = board();
        // Reply code 0x0E maps to "Incorrect password".
        reply(gatt, 0x0E);
        awaitText(error, "Incorrect password", 1000);

        start = open(Phone.launcher());
        error = start.findViewById(R.id.textViewError);
        start.findViewById(R.id.buttonRelay1_On).performClick();
        // The board is never answered here, so the screen gives up within 10 s.
        awaitText(error, "Device is not available", 10000);
    }

    @Test
    public void changePasswordSendsOldAndNewAndStoresTheNewOne() throws Exception {
        Phone.ready();
        saveDevice("12345678");
        Activity settings = open(new Intent(Phone.app(), SettingsActivity.class));
        askPasswordChange(settings, "12345678", "87654321");
        BluetoothGatt gatt = board();
        // 18 bytes: 0xC5, the eight old digits, the eight new digits, then 0xAA.
        byte[] expected = new byte[18];
        expected[0] = (byte) 0xC5;
        for (int i = 0; i < 8; i++) {
            expected[1 + i] = (byte) "12345678".charAt(i);
            expected[9 + i] = (byte) "87654321".charAt(i);
        }
        expected[17] = (byte) 0xAA;
        assertArrayEquals(expected, shadowOf(gatt).getLatestWrittenBytes());
        // Reply code 0x0C makes the screen store the new password and name it in a dialog title.
        reply(gatt, 0x0C);
        assertEquals("87654321", BlueSwitchHelper.getSelectedDevice().getPassword());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("87654321"));
    }

    @Test
    public void passwordChangeErrorsShowOnTheScreen() throws Exception {
        Phone.ready();
        saveDevice("12345678");
        Activity settings = open(new Intent(Phone.app(), SettingsActivity.class));
        TextView error = settings.findViewById(R.id.textViewError);
        askPasswordChange(settings, "1234", "87654321");
        awaitText(error, "The password must be 8 digits long", 1000);
        // A 4-digit old password is rejected before any GATT connection is made.
        assertTrue(shadowOf(Phone.adapter().getRemoteDevice(MAC)).getBluetoothGatts().isEmpty());

        askPasswordChange(settings, "12345678", "87654321");
        BluetoothGatt gatt = board();
        reply(gatt, 0x0E);
        awaitText(error, "Incorrect password", 1000);
        // A second reply on the same link with 0x0D gives the general error, and the stored
        // password is unchanged.
        reply(gatt, 0x0D);
        awaitText(error, "There was an error. The action could not be completed.", 1000);
        assertEquals("12345678", BlueSwitchHelper.getSelectedDevice().getPassword());

        askPasswordChange(settings, "12345678", "87654321");
        awaitText(error, "Device is not available", 10000);
    }

    /** Starts the screen the intent names; the one before it closes, so only one hears the board. */
    private Activity open(Intent intent) throws Exception {
        // Destroying the old screen keeps its callbacks from handling the new screen's traffic.
        if (screen != null) screen.pause().stop().destroy();
        screen = Phone.start(intent);
        return screen.get();
    }

    private static void saveDevice(String password) {
        RelayDevice device = new RelayDevice("Relay board", "Garage", MAC);
        device.setPassword(password);
        // Replaces the stored list with this one device and selects it.
        BlueSwitchHelper.saveDevices(Collections.singletonList(device));
        BlueSwitchHelper.savePreferenceInt("SelectedBleDeviceIndex", 0);
    }

    private static byte[] packet(int command, String password) {
        // 11 bytes: 0xC5, the command, eight password characters, then 0xAA; the password needs at
        // least eight characters, or charAt throws.
        byte[] p = new byte[11];
        p[0] = (byte) 0xC5;
        p[1] = (byte) command;
        for (int i = 0; i < 8; i++) p[2 + i] = (byte) password.charAt(i);
        p[10] = (byte) 0xAA;
        return p;
    }

    /** The board answers the connect the screen opened: it shows its serial service and connects. */
    private BluetoothGatt board() {
        // Idling first lets the click's connect run; the newest GATT is taken so repeated opens
        // use their own link.
        ShadowLooper.idleMainLooper();
        List<BluetoothGatt> gatts = shadowOf(Phone.adapter().getRemoteDevice(MAC)).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        serial = new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(serial);
        shadowOf(gatt).addDiscoverableService(service);
        // Notification is allowed on the characteristic so the screen's enable request succeeds.
        shadowOf(gatt).allowCharacteristicNotification(serial);
        // Reports the link as connected to the screen's GATT callback.
        shadowOf(gatt).notifyConnection(MAC);
        ShadowLooper.idleMainLooper();
        return gatt;
    }

    private void reply(BluetoothGatt gatt, int code) {
        // Answer frame: 0xC5, 0xC5, the code, 0xAA.
        serial.setValue(new byte[]{(byte) 0xC5, (byte) 0xC5, (byte) code, (byte) 0xAA});
        // The callback is called directly, as if the board had sent a notification.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, serial);
        ShadowLooper.idleMainLooper();
    }

    private static void askPasswordChange(Activity settings, String oldPassword, String newPassword) {
        Phone.clickText(settings, "Change password");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        // collect walks the views depth-first, so the first field found takes the old password and
        // the second the new one.
        fields.get(0).setText(oldPassword);
        fields.get(1).setText(newPassword);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) fields.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), fields);
    }

    private static void awaitText(TextView view, String text, long ms) throws InterruptedException {
        // The view must be visible and hold exactly this text; matching text in a hidden view does
        // not count.
        Phone.await(() -> view.getVisibility() == View.VISIBLE && text.equals(view.getText().toString()), ms);
    }
}
