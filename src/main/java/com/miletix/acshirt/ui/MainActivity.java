/*
 * Controls a Bluetooth LE device's work mode (summer fan or winter flame) and its five-step level
 * from the main screen, and mirrors the device's reported level, lock flag and battery on screen.
 * On each resume, keepConnected binds BLEService and connects to the saved address; if the
 * connection does not come up within 3 s, a 20 s scan for that address starts, and a match
 * connects again. Local broadcasts from the service drive the UI through UARTStatusChangeReceiver
 * and updateUI. The seek bar, the mode buttons, phone shakes and a server lock check all send
 * commands through setRemoteValue. currentStep, deviceLocked, oldVersion and uartState are shared
 * across these paths and change only on the main thread.
 */
package com.miletix.acshirt.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.builder.DownloadBuilder;
import com.allenliu.versionchecklib.v2.builder.UIData;
import com.allenliu.versionchecklib.v2.callback.ForceUpdateListener;
import com.miletix.acshirt.BLEService;
import com.miletix.acshirt.R;
import com.miletix.acshirt.ShakeLib;
import com.miletix.acshirt.model.AndroidUpdateInfo;
import com.miletix.acshirt.model.repo.DeviceLockRepo;
import com.miletix.acshirt.model.response.ResponseBlockInfo;
import com.miletix.acshirt.model.response.ResponseUpdate;
import com.miletix.acshirt.network.NetworkHelper;
import com.miletix.basemodule.preference.IntPreference;
import com.miletix.basemodule.preference.LongPreference;
import com.miletix.basemodule.preference.StringPreference;
import com.miletix.batteryview.BatteryView;
import com.miletix.shopmodule.ui.GoodListActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.UUID;

/**
 * Listens to the gravity and linear-acceleration sensors only while the screen is visible and the
 * device is connected, so that shakes can change the level.
 */
public class MainActivity extends AppCompatActivity implements SensorEventListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    public static final int WORK_MODE_SUMMER = 1;
    public static final int WORK_MODE_WINTER = 2;
    /**
     * Both modes use steps 0..4; step 4 maps to 100 percent in stepToPercentage.
     */
    public static final int SEEK_BAR_MAX_SUMMER = 4;
    public static final int SEEK_BAR_MAX_WINTER = 4;
    /**
     * Time in milliseconds for one fan turn at step 1; updateUI divides it by the step.
     */
    public static final long FAN_BASE_SPIN_INTERVAL = 500;
    /**
     * 1000 * 60 * 60 * 3 = 10,800,000 ms, compared against the stored update timestamp in
     * onResume.
     */
    public static final long CHECK_UPDATE_INTERVAL = 1000 * 60 * 60 * 3; // 3h

    public static final int REQUEST_ENABLE_BT = 2;

    /**
     * Connection state kept in uartState; setRemoteValue and disconnectBle act only in the
     * connected state.
     */
    private static final int UART_PROFILE_CONNECTED = 20;
    private static final int UART_PROFILE_DISCONNECTED = 21;

    // Some ui components
    private TextView state;
    private ImageView imageView;
    private RadioButton summer;
    private RadioButton winter;
    private SeekBar seekBar;

    // Some services and managers
    private BluetoothAdapter bluetoothAdapter;
    private SensorManager sensorManager;
    private Vibrator vibrator;

    // Shake control related
    private long shakeTimeStamp;
    /**
     * Set from the sign of the gravity x value and compared with the shake direction to choose up
     * or down.
     */
    private boolean isLeftHand = false;
    /**
     * Last level the device reported, as a step in 0..4; it is set in updateUI, not when a command
     * is sent.
     */
    private int currentStep = 0;
    /**
     * Step the running fan animation was built for; 0 forces the next summer update with a nonzero
     * step to start a new animation.
     */
    private int currentRotationSpeed = 0;
    private boolean isFanRotating = false;

    private ConstraintLayout container;

    /**
     * Address of the paired device; when unset, no connection, scan or block check is attempted.
     */
    private StringPreference savedAddressPreference;
    private IntPreference workModePreference;
    private int currentWorkMode = WORK_MODE_SUMMER;

    // ble related
    private boolean oldVersion = false;
    private boolean deviceLocked = false;
    private BLEService mService = null;
    private int uartState = UART_PROFILE_DISCONNECTED;
    private Handler handler;
    private Runnable blockRemoteUIChangeTask;
    /**
     * True for one second after the user moves the seek bar, so that device reports do not move it
     * back meanwhile.
     */
    private boolean blocking = false;
    /**
     * Battery and status broadcasts are handled only while this is true.
     */
    private boolean UIVisible = false;
    private boolean enableBluetoothDeclined = false;

    // charge animation related
    private BatteryView batteryView;
    private Runnable blinkTask;
    /**
     * Starts at 50 so that the first battery report, unless it is exactly 50, updates the view.
     */
    private int currentBatteryLevel = 50;

    // update
    private LongPreference updatePreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // initialize services and sensor manager
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // May be null on hardware without Bluetooth; keepConnected and stopScan check for this.
        bluetoothAdapter = bluetoothManager.getAdapter();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // preferences
        savedAddressPreference = new StringPreference(PreferenceManager.getDefaultSharedPreferences(this), "saved_address");
        workModePreference = new IntPreference(PreferenceManager.getDefaultSharedPreferences(this), "work_mode");
        updatePreference = new LongPreference(PreferenceManager.getDefaultSharedPreferences(this), "update_timestamp");
        // Applied to the views by the onWorkModeChanged call at the end of onCreate.
        currentWorkMode = workModePreference.get();

        // get ui components
        container = findViewById(R.id.content_container);
        batteryView = findViewById(R.id.battery_view);
        Button shop = findViewById(R.id.shop);
        shop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving for another screen drops the link; onResume reconnects through
                // keepConnected on return.
                disconnectBle();
                startActivity(new Intent(MainActivity.this, GoodListActivity.class));
            }
        });
        Button settings = findViewById(R.id.settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnectBle();
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
        Button about = findViewById(R.id.about);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.shirt-maker.example/"));
                startActivity(intent);
            }
        });
        summer = findViewById(R.id.summer);
        summer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-selecting the current mode returns early, so nothing is sent again.
                if (workModePreference.get() == WORK_MODE_SUMMER) return;
                workModePreference.set(WORK_MODE_SUMMER);
                // percentageToStep(..., 100) is 100 / 20 = 5, reduced to 4, so a mode switch sends
                // the highest level; this is dropped when not connected.
                setRemoteValue(WORK_MODE_SUMMER, percentageToStep(WORK_MODE_SUMMER, 100));
                onWorkModeChanged();
            }
        });
        winter = findViewById(R.id.winter);
        winter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (workModePreference.get() == WORK_MODE_WINTER) return;
                workModePreference.set(WORK_MODE_WINTER);
                setRemoteValue(WORK_MODE_WINTER, percentageToStep(WORK_MODE_WINTER, 100));
                onWorkModeChanged();
            }
        });
        state = findViewById(R.id.state);
        imageView = findViewById(R.id.image);
        seekBar = findViewById(R.id.seekBar);

        // Disabled until the device reports a level through updateUI.
        seekBar.setMax(SEEK_BAR_MAX_SUMMER);
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        seekBar.setEnabled(false);

        handler = new Handler();

        // Applies the stored mode's icon, tint, background and radio selection before any device
        // data arrives.
        onWorkModeChanged();
    }

    /**
     * Created once per connection when the first status packet arrives, and cleared in
     * onBleDisconnected, so the server is asked at most once per connection.
     */
    private Runnable checkBlockInfoTask;

    /**
     * Asks the server whether the saved address is blocked; when the answer differs from the lock
     * flag the device reported, the current mode and step are written again with the server's lock
     * state.
     */
    private void checkBlockInfo() {
        if (savedAddressPreference.isSet()) {
            NetworkHelper.getControllerService()
                    .checkBlocked(savedAddressPreference.get())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<ResponseBlockInfo>() {
                        @Override
                        public void accept(ResponseBlockInfo responseBlockInfo) throws Exception {
                            // Any code other than 1 leaves DeviceLockRepo and the device
                            // unchanged.
                            if (responseBlockInfo.code == 1) {
                                boolean blocked = responseBlockInfo.data.blocked;
                                // Stores the result in DeviceLockRepo's static fields for use
                                // elsewhere in the app.
                                DeviceLockRepo.address = savedAddressPreference.get();
                                DeviceLockRepo.locked = blocked;
                                if (blocked != deviceLocked) {
                                    setRemoteValue(workModePreference.get(), currentStep, blocked);
                                }
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Log.d(TAG, throwable.toString());
                        }
                    });
        }
    }

    /**
     * Fetches update info and shows a download dialog when the server version is newer than the
     * fixed number below; the stored timestamp decides when onResume checks again.
     */
    private void checkUpdate() {
        NetworkHelper.getControllerService()
                .checkUpdate()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseUpdate>() {
                    @Override
                    public void accept(ResponseUpdate responseUpdate) throws Exception {
                        if (responseUpdate.code == 1) {
                            AndroidUpdateInfo info = responseUpdate.data.android;
                            if (info.version > 16) {
                                DownloadBuilder builder = AllenVersionChecker.getInstance()
                                        .downloadOnly(
                                                UIData.create().setDownloadUrl(info.url)
                                                        .setTitle(getString(R.string.download_new_version))
                                                        .setContent(info.explain)
                                        );
                                // A forced update leaves the timestamp unchanged, so every resume
                                // asks again until the app is updated.
                                if (info.force) {
                                    builder.setForceUpdateListener(new ForceUpdateListener() {
                                        @Override
                                        public void onShouldForceUpdate() {
                                            Log.d(TAG, "onShouldForceUpdate()");
                                        }
                                    });
                                } else {
                                    // Optional update: the next check is three hours from now.
                                    updatePreference.set(System.currentTimeMillis());
                                }
                                // The method name is spelled this way in the library and must stay
                                // as written.
                                builder.excuteMission(getApplicationContext());
                            } else {
                                // check again in 10 minutes
                                updatePreference.set(System.currentTimeMillis() - CHECK_UPDATE_INTERVAL + 1000 * 60 * 10);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.d(TAG, throwable.toString());
                    }
                });
    }

    /**
     * Reads the mode from the preference rather than the field, so it must be called after the
     * preference is written.
     */
    private void onWorkModeChanged() {
        currentWorkMode = workModePreference.get();
        switch (currentWorkMode) {
            case WORK_MODE_SUMMER: {
                seekBar.setMax(SEEK_BAR_MAX_SUMMER);
                summer.setChecked(true);
                imageView.setImageResource(R.drawable.fan);
                imageView.setColorFilter(null);
                container.setBackgroundResource(R.drawable.bg_summer);
                break;
            }
            case WORK_MODE_WINTER: {
                seekBar.setMax(SEEK_BAR_MAX_WINTER);
                winter.setChecked(true);
                imageView.setImageResource(R.drawable.flame);
                // Starts with the step-0 tint; updateUI changes it when the device reports a
                // level.
                imageView.setColorFilter(ContextCompat.getColor(this, R.color.flame_zero), PorterDuff.Mode.MULTIPLY);
                container.setBackgroundResource(R.drawable.bg_winter);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Called from onResume, after binding and after a scan match; on each call it moves one stage
     * further: request Bluetooth, bind the service, or connect. A bind triggers
     * onServiceConnected, which calls this again to connect.
     */
    private void keepConnected() {
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Device doesn't support Bluetooth", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            // A declined request is not repeated on the resume that closing its dialog brings.
            if (!enableBluetoothDeclined) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            }
            // Cleared here so that the resume after the next pause asks again.
            enableBluetoothDeclined = false;
        } else if (savedAddressPreference.isSet()) {
            if (mService == null) {
                initService();
            } else if (uartState == UART_PROFILE_DISCONNECTED) {
                connectWithTimeout(savedAddressPreference.get());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Android delivers this result before the onResume that follows, so keepConnected sees the
        // flag.
        if (requestCode == REQUEST_ENABLE_BT && resultCode != RESULT_OK) {
            enableBluetoothDeclined = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // Example with the 10-minute retry: the stored value is now − 10,800,000 + 600,000, so the
        // difference exceeds the interval after 600,001 ms.
        if (System.currentTimeMillis() - updatePreference.get() > CHECK_UPDATE_INTERVAL) {
            checkUpdate();
        }
        UIVisible = true;
        // Sensors follow the screen: registered here only when a link already exists, and removed
        // in onPause.
        if (uartState == UART_PROFILE_CONNECTED) {
            regSensor();
        }
        keepConnected();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        UIVisible = false;
        stopScan();
        unRegSensor();
        // A pending timeout would otherwise start a scan while the screen is paused.
        if (connectTimeoutTask != null) {
            handler.removeCallbacks(connectTimeoutTask);
            connectTimeoutTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        try {
            // Wrapped so that a failure to unregister is only logged and does not stop the service
            // from being released below.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
        } catch (Exception ignore) {
            Log.e(TAG, ignore.toString());
        }
        if (mService != null) {
            unbindService(mServiceConnection);
            // Stops the service after unbinding, so the connection does not outlive the screen.
            mService.stopSelf();
            mService = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        // Only the x value is used for both the hand side and shake detection.
        float xAxis = event.values[0];
        switch (type) {
            case Sensor.TYPE_GRAVITY: {
                // the sign of gravity on the x axis tells which hand holds the phone
                isLeftHand = xAxis < 0;
                break;
            }
            case Sensor.TYPE_LINEAR_ACCELERATION: {
                long timeStamp = System.currentTimeMillis();
                if (ShakeLib.shake_detected(xAxis, timeStamp)) {
                    // prevent short time shaking
                    if (timeStamp - shakeTimeStamp < 500) {
                        return;
                    }
                    shakeTimeStamp = timeStamp;

                    // Notificiamo la rilevazione di scossa
                    vibrator.vibrate(300);
                    // When the shake direction agrees with the hand side, the level goes up,
                    // otherwise down. The bounds keep the target in 0..4, using the summer maximum
                    // for both modes. currentStep changes only when the device reports back.
                    if (isLeftHand == ShakeLib.isLeftShake()) {
                        if (currentStep <= SEEK_BAR_MAX_SUMMER - 1) {
                            setRemoteValue(currentWorkMode, currentStep + 1);
                        }
                    } else {
                        if (currentStep >= 1) {
                            setRemoteValue(currentWorkMode, currentStep - 1);
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // Ignored
    }

    private void regSensor() {
        // Each sensor is registered only if the hardware has it; without gravity, isLeftHand stays
        // at its last value.
        if (sensorManager != null) {
            Sensor linearAcceleration = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            if (linearAcceleration != null) {
                sensorManager.registerListener(this, linearAcceleration, SensorManager.SENSOR_DELAY_FASTEST);
            }
            Sensor gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if (gravity != null) {
                sensorManager.registerListener(this, gravity, SensorManager.SENSOR_DELAY_FASTEST);
            }
        }
    }

    private void unRegSensor() {
        if (sensorManager != null) {
            // Removes this listener from every sensor at once.
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Actions this screen receives from BLEService over LocalBroadcastManager.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.TM.ble.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.TM.ble.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.TM.ble.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.TM.ble.ACTION_DATA_AVAILABLE_BAS");
        intentFilter.addAction("com.TM.ble.ACTION_DATA_AVAILABLE_OS");
        intentFilter.addAction("com.TM.ble.DEVICE_NOT_SUPPORTED");
        return intentFilter;
    }

    /**
     * Binding result from initService. If initialize fails, the screen finishes, and a saved
     * address leads straight into a connect through keepConnected.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((BLEService.LocalBinder) rawBinder).getService();
            Log.d(TAG, "service connected");
            if (!mService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            if (savedAddressPreference.isSet()) {
                keepConnected();
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            // Clearing the field lets the next keepConnected bind again.
            mService = null;
            Log.d(TAG, "service disconnected");
        }
    };

    /**
     * While UIVisible is false, battery and status broadcasts match none of the branches after the
     * visible block and are dropped.
     */
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) return;
            if (UIVisible) {
                if (action.equals("com.TM.ble.ACTION_DATA_AVAILABLE_BAS")) {
                    final byte[] data = intent.getByteArrayExtra("com.TM.ble.EXTRA_DATA");
                    // The first byte is read as a signed Java byte and used as the battery
                    // percentage.
                    final int percentage = data[0];
                    Log.d(TAG, "battery: " + percentage);
                    if (currentBatteryLevel != percentage) {
                        currentBatteryLevel = percentage;
                        batteryView.setBatteryLevel(currentBatteryLevel);
                    }
                    // A locked device keeps the status text shown and the battery hidden; an
                    // unlocked one hides the text, and the battery blinks at 15 percent or less.
                    if (deviceLocked) {
                        showState(true);
                    } else {
                        showState(false);
                        if (percentage <= 15) {
                            startBatteryBlink();
                        } else {
                            stopBatteryBlink();
                        }
                    }
                    return;
                } else if (action.equals("com.TM.ble.ACTION_DATA_AVAILABLE_OS")) {
                    final byte[] data = intent.getByteArrayExtra("com.TM.ble.EXTRA_DATA");
                    // A 7-byte status packet marks an old device; a longer one carries the lock
                    // flag in bit 0 of byte 7.
                    oldVersion = data.length == 7;
                    if (!oldVersion) {
                        deviceLocked = ((data[7] & 0x01) == 0x01);
                        if (checkBlockInfoTask == null) {
                            checkBlockInfoTask = new Runnable() {
                                @Override
                                public void run() {
                                    checkBlockInfo();
                                }
                            };
                            // Run once right away; onBleDisconnected clears the field so that the
                            // next connection checks again.
                            runOnUiThread(checkBlockInfoTask);
                        }
                    } else {
                        deviceLocked = false;
                    }
                    if (!deviceLocked) {
                        state.setText(R.string.connected);
                    } else {
                        state.setText(R.string.device_locked);
                    }

                    // Byte 1 is the level as a percentage; updateUI turns it into a step.
                    updateUI(data[1]);
                    return;
                }
            }

            // Connection success cancels the scan-fallback timer and marks the state connected,
            // which lets setRemoteValue write.
            if (action.equals("com.TM.ble.ACTION_GATT_CONNECTED")) {
                Log.d(TAG, "ble connected");
                // A paused screen leaves the sensors to onResume.
                if (UIVisible) {
                    regSensor();
                }
                state.setText(R.string.connected);
                if (connectTimeoutTask != null) {
                    handler.removeCallbacks(connectTimeoutTask);
                    connectTimeoutTask = null;
                }
                uartState = UART_PROFILE_CONNECTED;
            } else if (action.equals("com.TM.ble.ACTION_GATT_DISCONNECTED")) {
                onBleDisconnected();
            } else if (action.equals("com.TM.ble.ACTION_GATT_SERVICES_DISCOVERED")) {
                // Enables notifications on the two characteristics once services are discovered;
                // level, lock and battery broadcasts follow from these.
                mService.enableNotify(BLEService.OS_SERVICE_UUID, BLEService.OS_CHAR_WRITE_UUID);
                mService.enableNotify(BLEService.BAS_SERVICE_UUID, BLEService.BAS_CHAR_UUID);
            } else if (action.equals("com.TM.ble.DEVICE_NOT_SUPPORTED")) {
                // Shown, then the link is dropped; the GATT_DISCONNECTED broadcast that may follow
                // resets the rest of the UI.
                state.setText(R.string.device_not_supported);
                disconnectBle();
            }
        }
    };

    /**
     * Registers the receiver together with the bind, so broadcasts are only received after
     * keepConnected has chosen to connect.
     */
    private void initService() {
        Intent bindIntent = new Intent(this, BLEService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }

    private void disconnectBle() {
        // Disconnecting is skipped unless connected, so this does nothing while a connect is still
        // pending.
        if (mService == null || uartState != UART_PROFILE_CONNECTED) {
            return;
        }
        mService.disconnect();
    }

    /**
     * Returns the screen to its no-device state: no sensors, no blink, status text shown, level
     * drawn as 0, and the seek bar disabled.
     */
    private void onBleDisconnected() {
        Log.d(TAG, "ble disconnected");
        unRegSensor();
        state.setText(R.string.disconnected);
        seekBar.setEnabled(false);
        if (checkBlockInfoTask != null) {
            // The block check is run through runOnUiThread rather than posted, so this removal
            // usually finds nothing; the null reset below is what allows a new check.
            handler.removeCallbacks(checkBlockInfoTask);
        }
        checkBlockInfoTask = null;
        deviceLocked = false;
        stopBatteryBlink();
        showState(true);
        // updateUI(0) sets currentStep to 0, stops the fan, and enables the seek bar because
        // deviceLocked was just cleared.
        updateUI(0);
        // Disabled again here because the updateUI call above re-enabled it.
        seekBar.setEnabled(false);
        uartState = UART_PROFILE_DISCONNECTED;
    }

    /**
     * Shows the status text in place of the battery, or hides only the text; when false, the
     * battery's visibility is left as it was, including mid-blink.
     */
    private void showState(boolean visible) {
        if (visible) {
            if (state.getVisibility() == View.INVISIBLE) {
                state.setVisibility(View.VISIBLE);
            }
            if (batteryView.getVisibility() == View.VISIBLE) {
                batteryView.setVisibility(View.INVISIBLE);
            }
        } else {
            if (state.getVisibility() == View.VISIBLE) {
                state.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void toggleBatteryVisibility() {
        if (batteryView.getVisibility() == View.VISIBLE) {
            batteryView.setVisibility(View.INVISIBLE);
        } else if (batteryView.getVisibility() == View.INVISIBLE) {
            batteryView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the battery view and reposts a fresh instance every 500 ms. blinkTask always names
     * the pending instance, so stopBatteryBlink can remove it.
     */
    private class BlinkTask implements Runnable {
        @Override
        public void run() {
            toggleBatteryVisibility();
            blinkTask = new BlinkTask();
            handler.postDelayed(blinkTask, 500);
        }
    }

    private void startBatteryBlink() {
        // The null check keeps repeated low-battery reports from starting a second blink chain.
        if (blinkTask == null) {
            blinkTask = new BlinkTask();
            runOnUiThread(blinkTask);
        }
    }

    private void stopBatteryBlink() {
        if (blinkTask != null) {
            handler.removeCallbacks(blinkTask);
            blinkTask = null;
        }
        // Stopping may catch the view mid-blink, so it is made visible again.
        if (batteryView.getVisibility() == View.INVISIBLE) {
            batteryView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns a percentage into a step and redraws the icon. Summer: a fan spinning every 500 / step
     * ms, e.g. step 2 gives 250 ms per turn. Winter: a flame tinted by step. It also enables the
     * seek bar unless locked, and moves the bar unless the user is dragging.
     */
    private void updateUI(int value) {
        currentStep = percentageToStep(currentWorkMode, value);
        Log.d(TAG, "updating UI... " + value + " " + currentStep);
        // summer mode
        if (currentWorkMode == WORK_MODE_SUMMER) {
            if (currentStep == 0) {
                if (isFanRotating) {
                    imageView.setAnimation(null);
                    isFanRotating = false;
                }
            } else {
                // The animation restarts only when the speed changes, so repeated reports of the
                // same level do not reset the spin.
                if (currentRotationSpeed != currentStep) {
                    RotateAnimation rotation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    LinearInterpolator lin = new LinearInterpolator();//设置插值器
                    rotation.setInterpolator(lin);
                    rotation.setRepeatCount(RotateAnimation.INFINITE);//设置重复次数
                    rotation.setDuration(FAN_BASE_SPIN_INTERVAL / currentStep);//设置动画持续时间
                    imageView.startAnimation(rotation);
                    isFanRotating = true;
                }
            }
            currentRotationSpeed = currentStep;
        } else {
            // winter mode
            currentRotationSpeed = 0;
            if (isFanRotating) {
                imageView.setAnimation(null);
                isFanRotating = false;
            }
            switch (currentStep) {
                case 0:
                    imageView.setColorFilter(ContextCompat.getColor(this, R.color.flame_zero), PorterDuff.Mode.MULTIPLY);
                    break;
                case 1:
                    imageView.setColorFilter(ContextCompat.getColor(this, R.color.flame_one), PorterDuff.Mode.MULTIPLY);
                    break;
                case 2:
                    imageView.setColorFilter(ContextCompat.getColor(this, R.color.flame_two), PorterDuff.Mode.MULTIPLY);
                    break;
                case 3:
                    imageView.setColorFilter(ContextCompat.getColor(this, R.color.flame_three), PorterDuff.Mode.MULTIPLY);
                    break;
                case 4:
                    imageView.setColorFilter(ContextCompat.getColor(this, R.color.flame_four), PorterDuff.Mode.MULTIPLY);
                    break;
                default:
                    break;
            }
        }

        if (!deviceLocked) {
            if (!seekBar.isEnabled()) {
                seekBar.setEnabled(true);
            }
        } else {
            if (seekBar.isEnabled()) {
                seekBar.setEnabled(false);
            }
        }

        // While blocking is set, the bar keeps the user's position and is corrected on a later
        // report.
        if (seekBar.getProgress() != currentStep && !blocking) {
            seekBar.setProgress(currentStep);
        }
    }

    private Runnable setRemoteValueTask;

    /**
     * Debounces user drags: each change restarts a 1 s block on device-driven bar moves and a 500
     * ms timer, so only the position held for 500 ms is sent.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, boolean fromUser) {
            // change value only by user, so that ble data do not change progress
            if (fromUser) {
                blocking = true;
                handler.removeCallbacks(blockRemoteUIChangeTask);
                blockRemoteUIChangeTask = new Runnable() {
                    @Override
                    public void run() {
                        blocking = false;
                    }
                };
                handler.postDelayed(blockRemoteUIChangeTask, 1000);

                handler.removeCallbacks(setRemoteValueTask);
                setRemoteValueTask = new Runnable() {
                    @Override
                    public void run() {
                        // A position equal to the last reported level is not sent again.
                        if (progress != currentStep) {
                            setRemoteValue(currentWorkMode, progress);
                        }
                    }
                };
                handler.postDelayed(setRemoteValueTask, 500);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Builds the command packet. Byte 1 is the percentage, byte 6 the mode, and for new devices
     * byte 7 is 0x7f when locked, 0xfe when not, in a 20-byte packet. Example: summer, step 2,
     * unlocked gives 60 in byte 1, 1 in byte 6 and 0xfe in byte 7.
     */
    private void setRemoteValue(int workMode, int step, boolean locked) {
        if (uartState != UART_PROFILE_CONNECTED) return;

        int value = stepToPercentage(workMode, step);
        // Step 5 or more maps to 120 percent or more and is dropped here; steps 0..4 give 0, 40,
        // 60, 80 and 100.
        if (value > 100) {
            return;
        }
        byte[] cmd = oldVersion ? new byte[7] : new byte[20];
        cmd[0] = 0;
        cmd[1] = (byte) value;
        if (!oldVersion) {
            cmd[7] = locked ? (byte) 0x7f : (byte) 0xfe;
        }
        cmd[6] = (byte) workMode;
        // A failed write is only logged; currentStep stays as last reported.
        try {
            Log.d(TAG, "writing remote value work mode: " + workMode + " percentage: " + value);
            mService.write_os_char(cmd);
        } catch (Exception npe) {
            npe.printStackTrace();
        }
    }

    private void setRemoteValue(int workMode, int step) {
        setRemoteValue(workMode, step, deviceLocked);
    }

    /**
     * Divides by 20 and lowers results above 1 by one: 0–39 gives 0 or 1, 40 gives 1, 60 gives 2,
     * 80 gives 3, 100 gives 4. The work mode is not used.
     */
    private static int percentageToStep(int workMode, int percentage) {
        int step = percentage / 20;
        if (step > 1) {
            step = step - 1;
        }
        return step;
    }

    /**
     * Inverse of percentageToStep on 0..4: step 0 gives 0, step n gives (n + 1) × 20, so step 1
     * gives 40 and step 4 gives 100.
     */
    private static int stepToPercentage(int workMode, int step) {
        return step == 0 ? 0 : (step + 1) * 20;
    }

    private Runnable connectTimeoutTask;

    /**
     * Starts a connect and arms a 3 s timer; GATT_CONNECTED or onPause cancels it, otherwise the
     * timer starts a scan for the device. Needs mService to be bound.
     */
    public void connectWithTimeout(String address) {
        Log.d(TAG, "connectWithTimeout() address: " + address);
        mService.connect(address);
        // if it can't connect soon, scan for the device
        state.setText(R.string.connecting);
        connectTimeoutTask = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "timeout!!!");
                disconnectBle();
                scanLeDevice();
            }
        };
        handler.postDelayed(connectTimeoutTask, 3000);
    }

    private Runnable stopScanTask;

    /**
     * Scan results may arrive off the main thread, so the reconnect is posted to the UI thread.
     * The scan stops on the first result whose address equals the saved one.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            String deviceAddress = device.getAddress();
            Log.d(TAG, "found device: " + deviceAddress);
            if (deviceAddress.equals(savedAddressPreference.get())) {
                stopScan();
                // Connect to devices
                runOnUiThread(new Runnable() {
                    public void run() {
                        // mService is bound and the state is disconnected here, so keepConnected
                        // calls connectWithTimeout again, with another 3 s timeout.
                        keepConnected();
                    }
                });
            }
        }
    };

    /**
     * Scans only for devices that advertise the OS service UUID, and gives up after 20 s with the
     * status shown as disconnected.
     */
    private void scanLeDevice() {
        stopScanTask = new Runnable() {
            @Override
            public void run() {
                stopScan();
                state.setText(R.string.disconnected);
            }
        };
        handler.postDelayed(stopScanTask, 20000);

        UUID[] uuids = {BLEService.OS_SERVICE_UUID};
        Log.d(TAG, "start scanning...");
        bluetoothAdapter.startLeScan(uuids, mLeScanCallback);
        state.setText(R.string.searching);
    }

    private void stopScan() {
        // Removing the pending timeout keeps an old timer from ending a later scan early or
        // overwriting the status text.
        if (stopScanTask != null) {
            handler.removeCallbacks(stopScanTask);
            stopScanTask = null;
        }

        Log.d(TAG, "stop scanning...");
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }
}
