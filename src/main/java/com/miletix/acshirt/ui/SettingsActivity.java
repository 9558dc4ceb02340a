/*
 * Settings screen that shows the saved device and runs update checks. The device address lives in
 * the saved_address preference. The change button opens DeviceListActivity, onActivityResult
 * stores the picked address, and the following onResume redraws the name, address and lock notice
 * through updateDeviceInfo. A long press on the address deletes it. The update check fetches JSON
 * through a version-check library, parses it with Gson into ResponseUpdate and offers a download
 * only for a newer version code.
 */
package com.miletix.acshirt.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.builder.UIData;
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;
import com.miletix.acshirt.R;
import com.miletix.acshirt.model.AndroidUpdateInfo;
import com.miletix.acshirt.model.repo.DeviceLockRepo;
import com.miletix.acshirt.model.response.ResponseUpdate;
import com.miletix.basemodule.preference.StringPreference;
import com.miletix.basemodule.ui.UpEnabledActivity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class SettingsActivity extends UpEnabledActivity {
    private static final String TAG = SettingsActivity.class.getSimpleName();
    public final static int REQUEST_SELECT_DEVICE = 1;

    private StringPreference savedAddressPreference;
    private TextView name;
    private TextView address;
    private TextView lockMessage;
    private View tv_checkUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings);
        // Kept in the default shared preferences, so the choice survives app restarts.
        savedAddressPreference = new StringPreference(PreferenceManager.getDefaultSharedPreferences(this), "saved_address");
        name = findViewById(R.id.device_name);
        address = findViewById(R.id.device_address);
        address.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View view) {
                // Clears the stored address and redraws at once. Returning true consumes the long
                // press.
                savedAddressPreference.delete();
                Log.d(TAG, "saved address cleared");
                updateDeviceInfo();
                return true;
            }
        });
        lockMessage = findViewById(R.id.lock_message);

        Button changeDeviceButton = findViewById(R.id.change_device);
        changeDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, DeviceListActivity.class);
                startActivityForResult(intent, REQUEST_SELECT_DEVICE);
            }
        });

        TextView versionText = findViewById(R.id.version);
        versionText.setText("1.16");

        tv_checkUpdate = findViewById(R.id.checkUpdate);
        tv_checkUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays disabled until the request reports back, so repeated taps cannot start
                // overlapping checks. Both callbacks enable it again.
                tv_checkUpdate.setEnabled(false);
                checkUpdate();
            }
        });

        findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.vendor.example/"));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateDeviceInfo();
    }

    private void checkUpdate() {
        AllenVersionChecker
                .getInstance()
                .requestVersion()
                .setRequestUrl("https://shop.vendor.example/api/update")
                .request(new RequestVersionListener() {
                    @Nullable
                    @Override
                    public UIData onRequestVersionSuccess(String result) {
                        // Enabled again first, so every outcome below, including a parse error,
                        // leaves the button usable.
                        tv_checkUpdate.setEnabled(true);

                        Gson gson = new Gson();
                        AndroidUpdateInfo info;
                        try {
                            // Only data.android is read from the parsed reply. Its error code and
                            // message are not consulted.
                            ResponseUpdate updateResponse = gson.fromJson(result, ResponseUpdate.class);
                            info = updateResponse.data.android;
                            Log.d(TAG, "update: " + info.toString());
                        } catch (JsonSyntaxException | NullPointerException e) {
                            // bad JSON, or a reply without its data or android section
                            Log.d(TAG, e.getMessage());
                            showMessage("服务器错误");
                            return null;
                        }

                        // 16 is the version code of this build
                        if (info.version > 16) {
                            // A non-null UIData asks the library to show its dialog with this
                            // title, change text and download URL. A server version of 17, for
                            // example, ends up here.
                            return UIData.create().setDownloadUrl(info.url)
                                    .setTitle(getString(R.string.download_new_version))
                                    .setContent(info.explain);
                        } else {
                            // Versions of 16 or lower, including the equal case, end up here, and
                            // returning null shows no update dialog.
                            showMessage("已是最新版本");
                            return null;
                        }
                    }

                    @Override
                    public void onRequestVersionFailure(String message) {
                        // A failed request only logs the message, and the user sees nothing beyond
                        // the button becoming active again.
                        tv_checkUpdate.setEnabled(true);
                        Log.d(TAG, message);
                    }
                })
                .excuteMission(getApplicationContext());
    }

    /**
     * Redraws the device section from the preference. It runs on resume and after the address is
     * cleared.
     */
    private void updateDeviceInfo() {
        if (savedAddressPreference.isSet()) {
            final String savedAddress = savedAddressPreference.get();
            // The last two characters name the device, so a saved AA:BB:CC:DD:EE:07 is shown with
            // 07. The saved value must be at least two characters long.
            String s = savedAddress.substring(savedAddress.length() - 2, savedAddress.length());
            name.setText(String.format(getString(R.string.device_name), s));
            address.setText(savedAddress);

            // The lock notice appears only when DeviceLockRepo names this same address and is also
            // locked.
            if (savedAddress.equals(DeviceLockRepo.address) && DeviceLockRepo.locked) {
                lockMessage.setVisibility(View.VISIBLE);
            } else {
                lockMessage.setVisibility(View.GONE);
            }
        } else {
            // With no saved device, the fields are emptied and the lock notice is hidden.
            name.setText("");
            address.setText("");
            lockMessage.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores cancelled picks and other request codes, so the old address stays.
        if (requestCode == REQUEST_SELECT_DEVICE && resultCode == Activity.RESULT_OK && data != null) {
            String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
            // Only stores the address. onResume runs after this callback and redraws the screen.
            savedAddressPreference.set(deviceAddress);
            Log.d(TAG, "address saved: " + deviceAddress);
        }
    }
}
