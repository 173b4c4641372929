/*
 * Keeps one GATT connection to a relay board and its serial characteristic, for screens that bind
 * through LocalBinder. Calls must go initialize, then connect with an address; the callback then
 * discovers services, finds the characteristic and enables notifications, and only after that does
 * writeCharacteristic send anything. Every link event and each received value goes out as a
 * broadcast, with the received bytes as text in an extra. Unbinding closes the link.
 */
package com.allario.blueswitch;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * Bound service that holds the GATT link to a relay board and its serial characteristic. Link
 * events and notified data are sent as broadcasts to the screens.
 */
@SuppressLint("MissingPermission")
public class VSService extends Service {

    static final UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    /**
     * Set only after service discovery finds it; while null, writes are dropped.
     */
    private BluetoothGattCharacteristic characteristic;

    public class LocalBinder extends Binder {
        VSService getService() {
            return VSService.this;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast("com.example.bluetooth.le.ACTION_GATT_CONNECTED", null);
                // Discovery starts on each new connection, and its outcome arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED", null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERIAL_SERVICE);
            // Failed discovery or a board without the serial service leaves the characteristic
            // unset and sends no discovered broadcast.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) return;
            characteristic = service.getCharacteristic(SERIAL_CHARACTERISTIC);
            if (characteristic == null) return;
            // Enables local notification delivery so data from the board reaches
            // onCharacteristicChanged.
            gatt.setCharacteristicNotification(characteristic, true);
            broadcast("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED", null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic changed) {
            // The bytes are decoded with the platform default charset.
            broadcast("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", new String(changed.getValue()));
        }
    };

    private void broadcast(String action, String data) {
        Intent intent = new Intent(action);
        // Link events carry no extra; only data events do.
        if (data != null) intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", data);
        sendBroadcast(intent);
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        return bluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) return false;
        // Any earlier link is closed and the characteristic cleared first, so at most one
        // connection exists and writes wait for fresh discovery.
        close();
        // autoConnect false makes a direct connection attempt to this address.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return bluetoothGatt != null;
    }

    public void writeCharacteristic(byte[] data) {
        // Writes before discovery has finished, or after close, are ignored without error.
        if (bluetoothGatt == null || characteristic == null) return;
        characteristic.setValue(data);
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    private void close() {
        if (bluetoothGatt != null) bluetoothGatt.close();
        bluetoothGatt = null;
        characteristic = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The link is closed once no client stays bound.
        close();
        return super.onUnbind(intent);
    }
}
