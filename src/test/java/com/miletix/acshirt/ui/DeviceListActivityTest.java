/*
 * Checks DeviceListActivity, the shirt picker. Scan results are fed through the LE scan callback
 * that the activity registered with Robolectric's adapter shadow. Looper time is then advanced so
 * the scan ends, and the list is laid out to check its order, labels and the result returned on a
 * tap. A second case checks that cancel finishes.
 */
package com.miletix.acshirt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miletix.acshirt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    @Test
    public void scanListsShirtsStrongestFirstAndReturnsTheTappedOne() {
        // Granted before the activity is built so it can start its LE scan;
        // getSingleLeScanCallback below expects exactly one registered callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        // Four reports from three devices: 01 reports twice, so the count and list should hold
        // three entries. Its later -70 still ranks below 03 at -60 and 02 at -40, giving the order
        // 02, 03, 01.
        scan.onLeScan(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), -80, new byte[0]);
        scan.onLeScan(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"), -40, new byte[0]);
        scan.onLeScan(adapter.getRemoteDevice("AA:BB:CC:DD:EE:03"), -60, new byte[0]);
        scan.onLeScan(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), -70, new byte[0]);
        // By the five-second mark the scan must have unregistered its callback; one more second is
        // idled before the total text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("总数: 3", ((TextView) activity.findViewById(R.id.scanning)).getText().toString());

        ListView list = activity.findViewById(R.id.device_list);
        // A ListView creates no child rows until it is measured and laid out; without these two
        // calls getChildAt(0) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        View strongest = list.getChildAt(0);
        // The first row holds the strongest signal, -40. It shows the 1-based position, a name
        // ending in the address's last octet, 02, and the raw RSSI.
        assertEquals("1", ((TextView) strongest.findViewById(R.id.count)).getText().toString());
        assertEquals("空调衣 02", ((TextView) strongest.findViewById(R.id.device_name)).getText().toString());
        assertEquals("-40", ((TextView) strongest.findViewById(R.id.device_rssi)).getText().toString());
        assertEquals("AA:BB:CC:DD:EE:03", ((TextView) list.getChildAt(1).findViewById(R.id.device_address)).getText().toString());

        // Tapping position 0 must finish with RESULT_OK and put the tapped address into
        // EXTRA_DEVICE as a string, not as a BluetoothDevice.
        list.performItemClick(strongest, 0, 0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("AA:BB:CC:DD:EE:02", shadowOf(activity).getResultIntent().getStringExtra(BluetoothDevice.EXTRA_DEVICE));
    }

    @Test
    public void cancelCloses() {
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // No scan permission is granted in this case; cancel must still finish the activity.
        activity.findViewById(R.id.cancel).performClick();
        assertTrue(activity.isFinishing());
    }
}
