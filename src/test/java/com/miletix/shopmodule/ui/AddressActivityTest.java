/*
 * Checks AddressActivity against the rule's server with a signed-in user. The first activity adds
 * an address, and the second is prefilled from the server and then updates it. The update is
 * confirmed by reading the address straight from the server, and a third activity closes on
 * cancel.
 */
package com.miletix.shopmodule.ui;

import static com.miletix.ShopServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.miletix.ShopServerRule;
import com.miletix.shopmodule.R;
import com.miletix.shopmodule.model.response.ResponseAddressInfo;
import com.miletix.shopmodule.network.NetworkHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddressActivityTest {
    @Rule
    public ShopServerRule rule = new ShopServerRule();

    /**
     * Fills all three fields with a fixed phone number, submits, and waits until the server's
     * reply has made the activity finish.
     */
    private static void submit(AddressActivity activity, String name, String address) {
        ((EditText) activity.findViewById(R.id.name)).setText(name);
        ((EditText) activity.findViewById(R.id.phone)).setText("13900000000");
        ((EditText) activity.findViewById(R.id.address)).setText(address);
        activity.findViewById(R.id.submit).performClick();
        await(activity::isFinishing);
    }

    @Test
    public void addsThenPrefillsAndUpdatesTheAddress() {
        // Built but not set up, so signIn stores the login and token before onCreate runs.
        ActivityController<AddressActivity> first = Robolectric.buildActivity(AddressActivity.class);
        String token = rule.signIn(first.get());
        submit(first.setup().get(), "张三", "北京市海淀区");
        // The first submit for this user is an add.
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());

        AddressActivity second = Robolectric.buildActivity(AddressActivity.class).setup().get();
        EditText address = second.findViewById(R.id.address);
        // The second activity loads the saved address from the server on another thread; once the
        // field shows it, submitting counts as an update.
        await(() -> address.getText().toString().equals("北京市海淀区"));
        submit(second, "张三", "上海市浦东新区");
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // Reads back with the same token; blockingFirst blocks until the first reply arrives.
        ResponseAddressInfo saved = NetworkHelper.getShopService().getAddress(token).blockingFirst();
        assertEquals("上海市浦东新区", saved.data.address);

        AddressActivity third = Robolectric.buildActivity(AddressActivity.class).setup().get();
        // Cancel finishes straight away, with no await.
        third.findViewById(R.id.cancel).performClick();
        assertTrue(third.isFinishing());
    }
}
