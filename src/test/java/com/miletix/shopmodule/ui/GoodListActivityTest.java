/*
 * Robolectric tests of the goods list screen: its rows, the banner's store and phone buttons, the
 * login label, and logging out either through the dialog or when the server rejects a stored
 * token. loadedList is shared with the detail and cart tests. It waits for four adapter items,
 * with the banner at position 0 among them, and lays the RecyclerView out at 1080×4000 so that its
 * rows exist as child views.
 */
package com.miletix.shopmodule.ui;

import static com.miletix.ShopServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miletix.ShopServerRule;
import com.miletix.shopmodule.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GoodListActivityTest {
    @Rule
    public ShopServerRule rule = new ShopServerRule();

    public static RecyclerView loadedList(GoodListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter().getItemCount() == 4);
        // Nothing lays the list out for the test, so measure and layout run by hand. The 4000 px
        // height leaves room for all four rows to be bound, so child i matches adapter position i.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    @Test
    public void listsTheGoodsUnderTheBannerAndOpensATappedOne() {
        GoodListActivity activity = Robolectric.buildActivity(GoodListActivity.class).setup().get();
        RecyclerView list = loadedList(activity);
        // Row 1 is the first good; row 2 shows the second good's unit price, ￥399.
        assertEquals("空调衣 夏款", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
        assertEquals("单价 ￥399", ((TextView) list.getChildAt(2).findViewById(R.id.price)).getText().toString());
        // No token is stored yet, so the label reads 未登录.
        assertEquals("未登录", ((TextView) activity.findViewById(R.id.login_status)).getText().toString());

        // A tap on row 2 starts the detail screen with good_id 2.
        list.getChildAt(2).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoodDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("good_id", -1));

        // The cart button also needs a login; without one it starts LoginActivity.
        activity.findViewById(R.id.cart).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannerOpensTheStoresAndTheDialer() {
        GoodListActivity activity = Robolectric.buildActivity(GoodListActivity.class).setup().get();
        RecyclerView list = loadedList(activity);
        // buttons and targets are parallel arrays. Only the last one, kefu, dials a number, so it
        // expects ACTION_DIAL while the others expect ACTION_VIEW.
        int[] buttons = {R.id.guanwang, R.id.taobao, R.id.weidian, R.id.kefu};
        String[] targets = {"http://shop.example/", "https://taobao-store.example/", "https://weidian-store.example/", "tel:10000000000"};
        for (int i = 0; i < buttons.length; i++) {
            // All four buttons live in the banner at child 0.
            list.getChildAt(0).findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(i == 3 ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, intent.getAction());
            assertEquals(targets[i], intent.getDataString());
        }
    }

    @Test
    public void logoutDialogLogsOut() {
        ActivityController<GoodListActivity> controller = Robolectric.buildActivity(GoodListActivity.class);
        // Sign-in goes through the controller's activity before setup, so the token is already
        // stored when the activity is created and the label starts as 已登录.
        rule.signIn(controller.get());
        GoodListActivity activity = controller.setup().get();
        TextView label = activity.findViewById(R.id.login_status);
        assertEquals("已登录", label.getText().toString());

        label.performClick();
        // The first idle lets the click's dialog show. Its positive button confirms the logout,
        // and the second idle runs what that posts before the label is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("未登录", label.getText().toString());
    }

    @Test
    public void aTokenTheServerDoesNotKnowLogsOut() {
        ActivityController<GoodListActivity> controller = Robolectric.buildActivity(GoodListActivity.class);
        // login and setToken run before setup, so the activity starts holding a token the server
        // never issued. The server answers it with code 101, and the app drops the login, which
        // the await waits for.
        controller.get().login();
        controller.get().setToken("expired");
        GoodListActivity activity = controller.setup().get();
        TextView label = activity.findViewById(R.id.login_status);
        await(() -> !activity.isLoggedIn());
        assertEquals("未登录", label.getText().toString());
    }
}
