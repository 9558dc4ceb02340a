/*
 * Screen that scans for BLE devices advertising BLEService.OS_SERVICE_UUID and returns the one the
 * user taps to its caller. Each resume starts a scan that runs for SCAN_PERIOD. A second delayed
 * step then sorts the found addresses by signal strength and refreshes the list. Pausing stops the
 * scan and drops both pending steps. Scan callbacks move to the UI thread, where addDevice keeps
 * addressList free of repeats and keeps rssiValues holding each address's latest reading.
 */
package com.miletix.acshirt.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.miletix.acshirt.BLEService;
import com.miletix.acshirt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DeviceListActivity extends AppCompatActivity {
    public static final String TAG = DeviceListActivity.class.getSimpleName();
    /**
     * Scan length in milliseconds. The sort runs 1000 ms after the scan ends, so the final order
     * appears about 6 seconds after onResume.
     */
    private static final long SCAN_PERIOD = 5000;

    private BluetoothAdapter bluetoothAdapter;
    private Handler handler;
    /**
     * Latest RSSI for each address, overwritten on every sighting. The sort comparator and getView
     * both read it.
     */
    private Map<String, Integer> rssiValues;
    /**
     * Found addresses in display order. The adapter shares this list by reference, so any change
     * to it needs notifyDataSetChanged.
     */
    private List<String> addressList;
    private DeviceListAdapter deviceAdapter;
    private TextView scanning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        handler = new Handler();
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        rssiValues = new HashMap<>();

        scanning = findViewById(R.id.scanning);
        ListView deviceList = findViewById(R.id.device_list);
        addressList = new ArrayList<>();

        deviceAdapter = new DeviceListAdapter(this, addressList);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(mDeviceClickListener);

        Button leftButton = findViewById(R.id.cancel);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void scanLeDevice() {
        // Schedules the end of the scan before starting it. Both delayed steps go through handler,
        // so stopScan can cancel them.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bluetoothAdapter.stopLeScan(mLeScanCallback);
                // When this runs, device results queued on the UI thread before the stop have
                // already been added, so they are included in the sort.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Strongest signal first
                        Collections.sort(addressList, new Comparator<String>() {
                            @Override
                            public int compare(String address0, String address1) {
                                // Sorts by descending RSSI. For readings -40 and -70, compare
                                // gives -70 - (-40) = -30, so the -40 device comes first.
                                return rssiValues.get(address1) - rssiValues.get(address0);
                            }
                        });
                        deviceAdapter.notifyDataSetChanged();
                        scanning.setText("总数: " + addressList.size());
                    }
                }, 1000);
            }
        }, SCAN_PERIOD);

        // Only devices advertising this service UUID reach the callback.
        UUID[] osServiceUuids = new UUID[]{BLEService.OS_SERVICE_UUID};
        bluetoothAdapter.startLeScan(osServiceUuids, mLeScanCallback);
    }

    private void stopScan() {
        Log.d(TAG, "stop scanning...");
        bluetoothAdapter.stopLeScan(mLeScanCallback);
        // drops the pending stop and sort, so they can't end a later scan or touch a closed screen
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The Bluetooth stack calls this off the UI thread, possibly many times for the same device.
     * It only forwards the address and signal to addDevice.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            Log.d(TAG, "found device: " + device.getAddress());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addDevice(device.getAddress(), rssi);
                }
            });
        }
    };

    /**
     * Adds each address once, keeping first-seen order until the sort, and records its newest
     * signal reading. A repeat sighting only updates the RSSI, which the list shows on its next
     * redraw.
     */
    private void addDevice(String address, int rssi) {
        boolean found = false;
        for (String a : addressList) {
            if (a.equals(address)) {
                found = true;
                break;
            }
        }
        if (!found) {
            addressList.add(address);
            scanning.setText("总数: " + addressList.size());
            deviceAdapter.notifyDataSetChanged();
        }
        // Stored for new and repeat sightings alike. getView and the comparator both rely on every
        // listed address having an entry.
        rssiValues.put(address, rssi);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        scanLeDevice();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        stopScan();
    }

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // Stops the scan before returning. finish then goes through onPause, which also clears
            // the pending steps.
            bluetoothAdapter.stopLeScan(mLeScanCallback);

            Bundle b = new Bundle();
            // Returns the address string, not a BluetoothDevice. SettingsActivity reads it with
            // getStringExtra and saves it.
            b.putString(BluetoothDevice.EXTRA_DEVICE, addressList.get(position));

            Intent result = new Intent();
            result.putExtras(b);
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    };

    /**
     * Draws rows from the activity's own addressList and reads rssiValues directly as an inner
     * class.
     */
    public class DeviceListAdapter extends ArrayAdapter<String> {

        private Context mContext;
        private List<String> addresses;

        DeviceListAdapter(@NonNull Context context, List<String> addresses) {
            super(context, 0, addresses);
            mContext = context;
            this.addresses = addresses;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Inflates a row only when no recycled view is offered. Otherwise the old row's views
            // are overwritten below.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_device, parent, false);
            }

            String address = addresses.get(position);
            TextView count = convertView.findViewById(R.id.count);
            count.setText(String.valueOf(position + 1));
            TextView name = convertView.findViewById(R.id.device_name);
            // The last two characters of the address fill the name template, so AA:BB:CC:DD:EE:3F
            // is shown with 3F.
            String s = address.substring(address.length() - 2, address.length());
            name.setText(String.format(getString(R.string.device_name), s));
            TextView deviceAddress = convertView.findViewById(R.id.device_address);
            deviceAddress.setText(address);
            TextView rssi = convertView.findViewById(R.id.device_rssi);
            // Each listed address has a reading, because addDevice stores one in the same call
            // that adds the address.
            rssi.setText(rssiValues.get(address).toString());

            return convertView;
        }
    }
}
