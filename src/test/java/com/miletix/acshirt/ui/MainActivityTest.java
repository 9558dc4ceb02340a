/*
 * Drives MainActivity against a simulated shirt and the rule's server. setUp grants the Bluetooth
 * permissions, enables the adapter, adds gravity and linear-acceleration sensors and binds the
 * real BLEService. openWithSavedShirt stores an address and returns the connection that resume
 * opened. shirtConnects gives it the services and reports it connected, report pushes frames
 * through its callback, and written() reads back the activity's latest write. gatt, os and battery
 * are set only once shirtConnects has run, and controller only by cases that keep it for teardown.
 */
package com.miletix.acshirt.ui;

import static com.miletix.ShopServerRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miletix.ShopServerRule;
import com.miletix.acshirt.BLEService;
import com.miletix.acshirt.R;
import com.miletix.acshirt.model.repo.DeviceLockRepo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.UUID;

/**
 * The shirt is played by Robolectric's Bluetooth shadows: the test adds its services to the GATT
 * connection, connects it and notifies frames as the shirt's Bluetooth stack would.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The one address every saved-shirt case uses; the shadow device for it keeps each GATT
     * connection made to it, which latestGatt reads.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:42";

    /**
     * Provides the server for the block-check and update cases and sets and clears the server
     * property around each case.
     */
    @Rule
    public ShopServerRule rule = new ShopServerRule();

    private Application app;
    private BluetoothAdapter adapter;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BluetoothGatt gatt;
    /**
     * os receives the status frames (index 1 the percentage, index 7 the lock byte) and battery a
     * one-byte level; both are set only by shirtConnects.
     */
    private BluetoothGattCharacteristic os;
    private BluetoothGattCharacteristic battery;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Enabled so MainActivity finds Bluetooth on; the declined-request case turns it off again
        // before building the activity.
        shadowOf(adapter).setEnabled(true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor, used by the shake case, returns null unless a sensor of that type was
        // added here.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        // the host binds the real service, as Android would
        BLEService service = Robolectric.buildService(BLEService.class).create().get();
        // A bind to BLEService from any component receives this single instance's binder, so every
        // activity built in a case talks to the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BLEService.class), service.onBind(new Intent(app, BLEService.class)));
    }

    /**
     * LocalBroadcastManager outlives the test's application: an activity left registered would
     * hear the next test's shirt.
     */
    @After
    public void tearDown() {
        // controller stays null in cases that build their activity without keeping it, and those
        // skip this teardown.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Opens the main screen with a saved shirt; it starts a GATT connection on resume.
     */
    private BluetoothGatt openWithSavedShirt() {
        // apply() updates the in-memory preferences at once, so the activity built on the next
        // line already sees the address.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("saved_address", ADDRESS).apply();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs what resume posted, so the connection exists before latestGatt looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return latestGatt();
    }

    private BluetoothGatt latestGatt() {
        // Each connection attempt to the address adds an entry, so the last one is the newest;
        // after the fallback scan there are two. With no attempt at all, get(-1) throws.
        java.util.List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /**
     * The shirt answers the connection with its OS and battery services.
     */
    private void shirtConnects(BluetoothGatt connection) {
        // gatt must be set first, because characteristic() registers each service on it and
        // services have to be in place before notifyConnection.
        gatt = connection;
        os = characteristic(BLEService.OS_SERVICE_UUID, BLEService.OS_CHAR_WRITE_UUID);
        battery = characteristic(BLEService.BAS_SERVICE_UUID, BLEService.BAS_CHAR_UUID);
        // Lets the shadow accept MainActivity's requests to be notified on each characteristic.
        shadowOf(gatt).allowCharacteristicNotification(os);
        shadowOf(gatt).allowCharacteristicNotification(battery);
        // Reports the connected state through the GATT callback; idle then runs what the activity
        // posted to the main thread in response.
        shadowOf(gatt).notifyConnection(ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds one primary service holding one writable, notifiable characteristic and the standard
     * Client Characteristic Configuration descriptor, 0x2902, which is written to subscribe. Each
     * call makes a separate service, so the OS and battery services are discoverable as two.
     */
    private BluetoothGattCharacteristic characteristic(UUID serviceUuid, UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        return characteristic;
    }

    /**
     * Mimics a notification: the value goes onto the shared characteristic object, the activity's
     * callback runs directly on the test thread, and idle runs anything it posted.
     */
    private void report(BluetoothGattCharacteristic characteristic, byte... frame) {
        characteristic.setValue(frame);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only index 1, the percentage from 0 to 100, and index 7, the lock byte, are set; the other
     * 18 bytes stay 0. The cast keeps the low 8 bits, so 0xfe is stored as -2. In these cases 0x7f
     * is the locked value and 0xfe the unlocked one.
     */
    private static byte[] osFrame(int percentage, int lockByte) {
        byte[] frame = new byte[20];
        frame[1] = (byte) percentage;
        frame[7] = (byte) lockByte;
        return frame;
    }

    /**
     * Yields the same array object until a new write replaces it, which lets the cases use
     * assertSame to show nothing was written.
     */
    private byte[] written() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    private String state() {
        return ((TextView) activity.findViewById(R.id.state)).getText().toString();
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekBar);
    }

    /**
     * setProgress notifies the listener with fromUser false; the second call, with true, is what a
     * finger on the bar would deliver.
     */
    private void userMovesBarTo(int step) {
        seekBar().setProgress(step);
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), step, true);
    }

    @Test
    public void summerShowsTheFanOnTheSummerBackground() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.summer).performClick();
        ImageView image = activity.findViewById(R.id.image);
        assertTrue(((RadioButton) activity.findViewById(R.id.summer)).isChecked());
        assertEquals(R.drawable.fan, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.bg_summer, shadowOf(activity.findViewById(R.id.content_container).getBackground()).getCreatedFromResId());
        assertEquals("未连接", state());
        // No shirt is connected here, so the bar stays disabled.
        assertFalse(seekBar().isEnabled());
    }

    @Test
    public void winterIsSavedShowsTheFlameAndWritesTheFullValueWhenConnected() {
        shirtConnects(openWithSavedShirt());
        assertEquals("已连接", state());
        activity.findViewById(R.id.winter).performClick();
        // Winter writes the full value 100 at index 1 and its mode at index 6, and stores the mode
        // in the preferences.
        assertEquals(100, written()[1]);
        assertEquals(MainActivity.WORK_MODE_WINTER, written()[6]);
        assertEquals(MainActivity.WORK_MODE_WINTER, PreferenceManager.getDefaultSharedPreferences(app).getInt("work_mode", 0));
        ImageView image = activity.findViewById(R.id.image);
        assertEquals(R.drawable.flame, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.bg_winter, shadowOf(activity.findViewById(R.id.content_container).getBackground()).getCreatedFromResId());

        // the shirt's report of the full value tints the flame its deepest red
        report(os, osFrame(100, 0));
        // A report of 100 puts the bar at its top step, 4, and sets the flame's tint to
        // flame_four.
        assertEquals(4, seekBar().getProgress());
        assertEquals(activity.getColor(R.color.flame_four), ((PorterDuffColorFilter) image.getColorFilter()).getColor());
    }

    @Test
    public void noAnswerIn3SecondsFallsBackToTheScanThatFindsTheShirt() {
        openWithSavedShirt();
        // Right after resume the state shows the connecting text; when nothing answers within 3
        // seconds, it switches to the searching text and a scan starts.
        assertEquals("正在连接…", state());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("正在搜索…", state());
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), -50, new byte[0]);
        // A result from another address leaves the scan running.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        scan.onLeScan(adapter.getRemoteDevice(ADDRESS), -60, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // Finding the saved address stops the scan and opens a second connection to it, which is
        // why two GATTs exist.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(2, shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().size());
        shirtConnects(latestGatt());
        assertEquals("已连接", state());

        shadowOf(gatt).notifyDisconnection(ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
        // A disconnection returns the state to not connected and disables the bar again.
        assertEquals("未连接", state());
        assertFalse(seekBar().isEnabled());
    }

    @Test
    public void aScanThatFindsNothingStopsAfter20Seconds() {
        openWithSavedShirt();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The fallback scan is running after 3 seconds; 20 seconds later, having found nothing, it
        // has been stopped and the state reads not connected.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals("未连接", state());
    }

    @Test
    public void osFramesMoveTheBarSpinTheFanAndShowTheLock() {
        shirtConnects(openWithSavedShirt());
        activity.findViewById(R.id.summer).performClick();
        // An unlocked 60% frame gives step 2, enables the bar and spins the fan with an animation
        // lasting half of FAN_BASE_SPIN_INTERVAL.
        report(os, osFrame(60, 0xfe));
        assertEquals(2, seekBar().getProgress());
        assertTrue(seekBar().isEnabled());
        ImageView image = activity.findViewById(R.id.image);
        assertEquals(MainActivity.FAN_BASE_SPIN_INTERVAL / 2, image.getAnimation().getDuration());

        // A 0x7f lock byte shows the locked text, disables the bar and removes the fan's
        // animation.
        report(os, osFrame(0, 0x7f));
        assertEquals("设备已锁定", state());
        assertFalse(seekBar().isEnabled());
        assertNull(image.getAnimation());

        // a report while the screen is paused is ignored
        controller.pause();
        report(os, osFrame(100, 0xfe));
        // The bar keeps 0 from the locked frame rather than moving to 4.
        assertEquals(0, seekBar().getProgress());
    }

    @Test
    public void batteryFramesSetTheLevelAndBlinkAt15OrBelow() {
        shirtConnects(openWithSavedShirt());
        View batteryView = activity.findViewById(R.id.battery_view);
        // a first report of 50 matches the level MainActivity assumes, so the view must hold it already
        report(battery, (byte) 50);
        assertEquals(50, (int) ReflectionHelpers.getField(batteryView, "level"));
        // At 15 the state text is hidden and the battery view starts blinking; within 500 ms its
        // visibility has flipped.
        report(battery, (byte) 15);
        assertEquals(15, (int) ReflectionHelpers.getField(batteryView, "level"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.state).getVisibility());
        int shown = batteryView.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown != batteryView.getVisibility());

        // A level above 15 stops the blinking, and after 1.5 seconds the view has settled on
        // VISIBLE.
        report(battery, (byte) 80);
        assertEquals(80, (int) ReflectionHelpers.getField(batteryView, "level"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, batteryView.getVisibility());
    }

    @Test
    public void aMoveOfTheBarIsWrittenHalfASecondLater() {
        shirtConnects(openWithSavedShirt());
        activity.findViewById(R.id.summer).performClick();
        report(os, osFrame(0, 0xfe));
        byte[] before = written();
        userMovesBarTo(3);
        // The move is held back: nothing new is written at 400 ms, and the write lands by the 500
        // ms mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertSame(before, written());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The written frame is the last 20-byte report with index 1 changed. Step 3 gives 80,
        // index 6 carries the summer mode 1 and the lock byte 0xfe is kept. From these cases the
        // value is 20 × step + 20 for steps 1 to 4, so step 1 gives 40 and step 4 gives 100.
        assertArrayEquals(new byte[]{0, 80, 0, 0, 0, 0, 1, (byte) 0xfe, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, written());

        // old firmware reports 7 bytes and gets 7 bytes
        report(os, new byte[]{0, 80, 0, 0, 0, 0, 1});
        userMovesBarTo(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Step 1 writes 40, in a 7-byte frame that matches the length of the last report.
        assertArrayEquals(new byte[]{0, 40, 0, 0, 0, 0, 1}, written());

        // a disconnected shirt ignores the bar
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
        userMovesBarTo(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Still the 7-byte frame from before: nothing is written while the shirt is disconnected.
        assertArrayEquals(new byte[]{0, 40, 0, 0, 0, 0, 1}, written());
    }

    @Test
    public void shakesPastTheThresholdRaiseOrLowerTheStepWithVibration() throws InterruptedException {
        shirtConnects(openWithSavedShirt());
        activity.findViewById(R.id.summer).performClick();
        report(os, osFrame(60, 0xfe));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = sensors.getDefaultSensor(Sensor.TYPE_GRAVITY);
        Sensor linear = sensors.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        // A gravity reading comes first; the linear readings that follow lie along the same x
        // axis.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{9.8f, 0, 0}).build());

        byte[] before = written();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(linear, new float[]{5f, 0, 0}).build());
        // A 5 m/s² reading stays under the threshold, so nothing is written.
        assertSame(before, written());

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(linear, new float[]{15f, 0, 0}).build());
        // A 15 m/s² reading crosses it. From the reported step 2 (60), one step up writes 80 and
        // vibrates for 300 ms.
        assertEquals(80, written()[1]);
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // A real 510 ms sleep separates the two shakes. The opposite shake then expects 40, one
        // step below 2, because the bar only follows the shirt's reports and none came after the
        // 80 was written.
        Thread.sleep(510);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(linear, new float[]{-15f, 0, 0}).build());
        assertEquals(40, written()[1]);
    }

    @Test
    public void aConnectionWhilePausedLeavesTheSensorsToTheResume() {
        BluetoothGatt connection = openWithSavedShirt();
        controller.pause();
        shirtConnects(connection);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A connection that arrives while paused must not register the sensor listeners; the
        // resume that follows does.
        assertFalse(shadowOf(sensors).hasListener(activity));
        controller.resume();
        assertTrue(shadowOf(sensors).hasListener(activity));
    }

    @Test
    public void aDeclinedBluetoothRequestIsNotRepeatedOnTheResumeThatFollows() {
        // With Bluetooth off, setup's resume asks to enable it. Cancelling that request while
        // paused must keep the next resume from asking again.
        shadowOf(adapter).setEnabled(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        controller.pause();
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        controller.resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theBlockCheckWritesTheLockAndSettingsShowsIt() {
        // Marks the address as blocked on the server. After the first unlocked report, the
        // activity's check runs on another thread, hence the await for a full 20-byte write with
        // lock byte 0x7f.
        rule.server.block(ADDRESS);
        shirtConnects(openWithSavedShirt());
        report(os, osFrame(60, 0xfe));
        await(() -> written().length == 20 && written()[7] == 0x7f);
        // DeviceLockRepo's static fields hold the lock; the SettingsActivity built next shows its
        // lock message from them.
        assertEquals(ADDRESS, DeviceLockRepo.address);
        assertTrue(DeviceLockRepo.locked);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.lock_message).getVisibility());
    }

    @Test
    public void resumeOffersANewerVersionEvery3Hours() {
        // Offers version 17 from this server. Built and resumed, MainActivity asks the server and
        // queues one download under the update title.
        rule.server.setUpdateInfo("{\"version\":17,\"force\":false,\"url\":\"" + rule.server.url() + "download/acshirt.apk\",\"explain\":\"新增摇一摇\"}");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        await(() -> downloads.getRequestCount() == 1);
        assertEquals("下载新版本", shadowOf(downloads.getRequest(0)).getTitle().toString());

        // A second MainActivity inside the 3-hour window does not ask again: there is still one
        // request after a further second of looper time.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, downloads.getRequestCount());
    }
}
