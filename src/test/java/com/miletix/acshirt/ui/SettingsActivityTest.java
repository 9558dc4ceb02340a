/*
 * Checks SettingsActivity against the rule's server. checkUpdate clicks the update button, expects
 * it to be disabled until the reply is handled, and then compares the latest toast. The first case
 * walks the update check through a current version, a newer one and two bad replies. The second
 * opens the device picker, returns a picked address, and checks the device shown, the lock
 * message, the long-press clear and the about link.
 */
package com.miletix.acshirt.ui;

import static com.miletix.ShopServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.miletix.ShopServerRule;
import com.miletix.acshirt.R;
import com.miletix.acshirt.model.repo.DeviceLockRepo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule
    public ShopServerRule rule = new ShopServerRule();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void checkUpdate(SettingsActivity activity, String toast) {
        // Reset first, so a toast left by an earlier check cannot satisfy this one, and null is
        // expected when no toast is shown.
        ShadowToast.reset();
        View button = activity.findViewById(R.id.checkUpdate);
        button.performClick();
        assertFalse(button.isEnabled());
        // The reply arrives on another thread; the button coming back on marks that it has been
        // handled.
        await(button::isEnabled);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkUpdateTellsLatestOffersANewerVersionAndCatchesABadReply() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("1.16", text(activity, R.id.version));
        // With the server's default update info, the check reports that this is the latest
        // version.
        checkUpdate(activity, "已是最新版本");

        rule.server.setUpdateInfo("{\"version\":17,\"force\":false,\"url\":\"" + rule.server.url()
                + "download/acshirt.apk\",\"explain\":\"新增摇一摇\"}");
        // A newer version shows no toast and queues a download whose description is the explain
        // text.
        checkUpdate(activity, null);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("下载新版本", request.getTitle().toString());
        assertEquals("新增摇一摇", request.getDescription().toString());

        rule.server.setUpdateInfo("not json");
        // Both an unparseable reply and a JSON null give the server-error toast and queue no
        // second download, as the unchanged count of 1 confirms.
        checkUpdate(activity, "服务器错误");
        rule.server.setUpdateInfo("null");
        checkUpdate(activity, "服务器错误");
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void showsChangesAndClearsTheSavedDevice() {
        // The controller is kept so the screen can be paused and resumed after the picker returns.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        activity.findViewById(R.id.change_device).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), picker.intent.getComponent().getClassName());

        // The repo is set to the address about to be picked, so the lock message is expected
        // visible after the resume.
        DeviceLockRepo.address = "AA:BB:CC:DD:EE:42";
        DeviceLockRepo.locked = true;
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, "AA:BB:CC:DD:EE:42"));
        // Resuming redraws the device section; the name ends with the picked address's last octet,
        // 42.
        controller.pause().resume();
        assertEquals("空调衣 42", text(activity, R.id.device_name));
        assertEquals("AA:BB:CC:DD:EE:42", text(activity, R.id.device_address));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lock_message).getVisibility());

        // A long press on the address reports itself handled and removes saved_address from the
        // default preferences.
        assertTrue(activity.findViewById(R.id.device_address).performLongClick());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("saved_address"));

        // About starts an activity whose data is the vendor's web page.
        activity.findViewById(R.id.about).performClick();
        assertEquals("http://www.vendor.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
