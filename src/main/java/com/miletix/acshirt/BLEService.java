/*
 * A bound service that holds one BLE GATT connection to the shirt and turns its events into
 * app-local broadcasts. A client binds, calls initialize, then connect. The GATT callback
 * announces the connection, starts service discovery, and then reports whether the shirt's own
 * service is present. After that, enableNotify and write_os_char act on the stored bluetoothGatt,
 * which connect replaces and close releases. Notified values come back as broadcasts carrying the
 * raw bytes in EXTRA_DATA. Before discovery completes, getService finds nothing, so a lookup of
 * the OS service at that point also broadcasts DEVICE_NOT_SUPPORTED.
 */
package com.miletix.acshirt;

import android.app.Service;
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
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.UUID;

/**
 * Keeps the GATT connection to the shirt for the activity bound to it. Connection changes and
 * notified bytes go out as the com.TM.ble.* local broadcasts that MainActivity listens for.
 */
public class BLEService extends Service {
    private static final String TAG = BLEService.class.getSimpleName();

    /**
     * The shirt's own service and its one characteristic: commands are written to it and status
     * frames are notified from it.
     */
    public static final UUID OS_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID OS_CHAR_WRITE_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Battery Service and its Battery Level characteristic.
     */
    public static final UUID BAS_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BAS_CHAR_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * UUID of the descriptor that enableNotify writes to switch notifications on at the shirt's
     * end.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * These actions are sent as bare intents with no extras. Only the two data actions carry
     * EXTRA_DATA.
     */
    public static final String ACTION_GATT_CONNECTED = "com.TM.ble.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.TM.ble.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.TM.ble.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE_OS = "com.TM.ble.ACTION_DATA_AVAILABLE_OS";
    public static final String ACTION_DATA_AVAILABLE_BAS = "com.TM.ble.ACTION_DATA_AVAILABLE_BAS";
    public static final String DEVICE_NOT_SUPPORTED = "com.TM.ble.DEVICE_NOT_SUPPORTED";
    /**
     * Key of the byte[] value the characteristic held when the notification arrived.
     */
    public static final String EXTRA_DATA = "com.TM.ble.EXTRA_DATA";

    /**
     * Returns this same service instance to in-process clients, so callers use its methods
     * directly.
     */
    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Null until connect gets a GATT object, and null again after close. Every GATT operation here
     * checks it first, directly or through findCharacteristic.
     */
    private BluetoothGatt bluetoothGatt;

    public class LocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Unbinding closes the connection, so it does not outlive the bound client.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    /**
     * False when the phone has no Bluetooth adapter.
     */
    public boolean initialize() {
        // getSystemService can return null, and then bluetoothAdapter stays null and connect
        // refuses every address.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        return bluetoothAdapter != null;
    }

    /**
     * Opens a new GATT connection to the address, closing any earlier one. Services are
     * discovered once the connection stands.
     */
    public boolean connect(String address) {
        // This is checked before close, so a bad call leaves any current connection open.
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "not initialized or no address");
            return false;
        }
        // Releases the previous GATT client so that only one connection is held at a time.
        close();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // autoConnect is false, so this is a direct connection attempt. The single gattCallback
        // serves every connection made here.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        return bluetoothGatt != null;
    }

    /**
     * Only asks the link to drop and keeps the GATT object. The DISCONNECTED broadcast comes from
     * the callback, and the object is released by the next connect or by unbinding.
     */
    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    private void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * Sets the characteristic's value and hands it to the stack. Nothing is sent when there is no
     * connection or the characteristic cannot be found.
     */
    public void write_os_char(byte[] value) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(OS_SERVICE_UUID, OS_CHAR_WRITE_UUID);
        if (characteristic == null) {
            return;
        }
        characteristic.setValue(value);
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Turns on notifications of the characteristic, on the phone and on the shirt through its
     * Client Characteristic Configuration descriptor.
     */
    public void enableNotify(UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
        if (characteristic == null) {
            return;
        }
        // This flag only makes the phone deliver notifications to gattCallback. The descriptor
        // write below is what asks the shirt to send them.
        bluetoothGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Without the descriptor, only the local flag is set.
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * A shirt without the OS service is reported as not supported.
     */
    private BluetoothGattCharacteristic findCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        // No connection has been opened yet, or close has run.
        if (bluetoothGatt == null) {
            return null;
        }
        BluetoothGattService service = bluetoothGatt.getService(serviceUuid);
        if (service == null) {
            // Only a missing OS service counts as unsupported. A missing battery service just
            // yields null.
            if (OS_SERVICE_UUID.equals(serviceUuid)) {
                broadcastUpdate(DEVICE_NOT_SUPPORTED);
            }
            return null;
        }
        // Can still be null when the service lacks the characteristic, and in that case no
        // broadcast is sent.
        return service.getCharacteristic(characteristicUuid);
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this app's process.
     */
    private void broadcastUpdate(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // CONNECTED goes out before discovery. SERVICES_DISCOVERED or DEVICE_NOT_SUPPORTED
            // follows from onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "connected to GATT server");
                broadcastUpdate(ACTION_GATT_CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "disconnected from GATT server");
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged, so listeners get neither SERVICES_DISCOVERED nor
            // DEVICE_NOT_SUPPORTED.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "service discovery failed: " + status);
            } else if (gatt.getService(OS_SERVICE_UUID) == null) {
                broadcastUpdate(DEVICE_NOT_SUPPORTED);
            } else {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String action;
            // Routes by characteristic UUID. A notification from any other characteristic is
            // dropped.
            if (OS_CHAR_WRITE_UUID.equals(characteristic.getUuid())) {
                action = ACTION_DATA_AVAILABLE_OS;
            } else if (BAS_CHAR_UUID.equals(characteristic.getUuid())) {
                action = ACTION_DATA_AVAILABLE_BAS;
            } else {
                return;
            }
            Intent intent = new Intent(action);
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
            LocalBroadcastManager.getInstance(BLEService.this).sendBroadcast(intent);
        }
    };
}
