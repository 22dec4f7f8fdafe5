/*
 * Runs a short BLE session in stages. onCreate checks the adapter and asks for scan permissions,
 * and the permission result starts a filtered scan that a delayed runnable stops. Scan results
 * fill the list, and a tap opens a GATT connection whose callback, not this activity, feeds
 * HeartActivity. The shared state is the device list, which stays index-aligned with the list
 * rows, and the static connection, which outlives the activity.
 */
package com.motorola.omni.debug;

import android.Manifest;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Debug screen that scans for BLE heart-rate straps. Picking one connects to it and opens
 * HeartActivity, which shows the strap heart rate from the GATT broadcasts sent from here.
 */
public class DeviceScanActivity extends ListActivity {
    private static final UUID HEART_RATE_SERVICE =
            UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID HEART_RATE_MEASUREMENT =
            UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Ten seconds, after which mStopScan ends the scan even if the user stays on the screen.
     */
    private static final long SCAN_PERIOD_MS = 10000;

    /**
     * Kept past this activity, since HeartActivity reads the strap after it finishes. A new choice
     * closes the previous connection.
     */
    private static BluetoothGatt sGatt;

    private BluetoothAdapter mBluetoothAdapter;
    private ArrayAdapter<String> mListAdapter;
    /**
     * Holds devices in the same order as the list rows, so a click position indexes both; each
     * device is added to both only once.
     */
    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<>();
    private final Handler mHandler = new Handler();

    private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan results may arrive off the main thread, so the duplicate check and both adds
            // are posted together to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mDevices.contains(device)) {
                        mDevices.add(device);
                        // The row label is the name, a newline and the address; a device without a
                        // name shows the text null.
                        mListAdapter.add(device.getName() + "\n" + device.getAddress());
                    }
                }
            });
        }
    };

    private final Runnable mStopScan = new Runnable() {
        @Override
        public void run() {
            mBluetoothAdapter.stopLeScan(mScanCallback);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mListAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        setListAdapter(mListAdapter);
        // With no adapter or with Bluetooth off the screen closes, so later code can rely on a
        // non-null adapter.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Toast.makeText(this, "Bluetooth is off", Toast.LENGTH_SHORT).show();
            finish();
        } else if (Build.VERSION.SDK_INT >= 31) {
            requestPermissions(new String[] {Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT}, 0);
        } else {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as when the request is cancelled, is treated as a denial.
        if (grantResults.length == 0) {
            finish();
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                finish();
                return;
            }
        }
        // The scan starts only here, once every requested permission is granted, and the delayed
        // stop is queued with it.
        mBluetoothAdapter.startLeScan(new UUID[] {HEART_RATE_SERVICE}, mScanCallback);
        mHandler.postDelayed(mStopScan, SCAN_PERIOD_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mBluetoothAdapter != null) {
            // Drops the pending stop and stops now, so no scan runs in the background; nothing
            // restarts it on resume.
            mHandler.removeCallbacks(mStopScan);
            mBluetoothAdapter.stopLeScan(mScanCallback);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Only one strap is kept connected: the previous connection is closed before a new one
        // replaces it.
        if (sGatt != null) {
            sGatt.close();
        }
        // The application context keeps the long-lived callback and its broadcasts from holding
        // this activity.
        sGatt = mDevices.get(position).connectGatt(getApplicationContext(), false,
                new HeartRateGattCallback(getApplicationContext()));

        Intent intent = new Intent(this, HeartActivity.class);
        intent.putExtra("extra-ble-paired", true);
        // Clearing the task removes this scan screen and leaves HeartActivity alone in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Subscribes to the heart-rate measurement and broadcasts each value as text.
     */
    private static class HeartRateGattCallback extends BluetoothGattCallback {
        private final Context mContext;

        HeartRateGattCallback(Context context) {
            mContext = context;
        }

        private void broadcast(String action, String data) {
            Intent intent = new Intent(action);
            intent.setPackage(mContext.getPackageName());
            if (data != null) {
                intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", data);
            }
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast("com.example.bluetooth.le.ACTION_GATT_CONNECTED", null);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED", null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            broadcast("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED", null);
            BluetoothGattService service = gatt.getService(HEART_RATE_SERVICE);
            // A device without the heart-rate service stays connected but is never subscribed.
            if (service == null) {
                return;
            }
            BluetoothGattCharacteristic measurement = service.getCharacteristic(HEART_RATE_MEASUREMENT);
            if (measurement != null) {
                gatt.setCharacteristicNotification(measurement, true);
                BluetoothGattDescriptor config = measurement.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Both steps are needed: the local notification flag, and writing the enable value
                // to the config descriptor so the strap starts sending.
                gatt.writeDescriptor(config);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Bit 0 of the flags tells whether the value is 8 or 16 bits wide
            int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            // Flags 0 reads one unsigned byte at offset 1; flags 1 reads an unsigned 16-bit value
            // starting at offset 1.
            int format = ((flags & 0x01) != 0)
                    ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8;
            broadcast("com.example.bluetooth.le.ACTION_DATA_AVAILABLE",
                    String.valueOf(characteristic.getIntValue(format, 1)));
        }
    }
}
