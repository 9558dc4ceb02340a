/*
 * Robolectric tests of the order list, and of the detail screen opened from it for an order
 * already placed. ordered signs in, saves an address and places each line as its own WeChat-pay
 * order directly through the shop service. It returns the list controller unstarted, so the test
 * can change order states on the server before the screen loads. The first test delivers one order
 * and confirms its receipt from the detail screen. The second reopens payment for an unpaid order.
 */
package com.miletix.shopmodule.ui;

import static com.miletix.ShopServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.miletix.ShopServerRule;
import com.miletix.shopmodule.R;
import com.miletix.shopmodule.model.SimpleOrder;
import com.miletix.shopmodule.model.request.RequestAddress;
import com.miletix.shopmodule.model.request.RequestCreateOrder;
import com.miletix.shopmodule.network.NetworkHelper;
import com.miletix.shopmodule.network.ShopService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OrderListActivityTest {
    @Rule
    public ShopServerRule rule = new ShopServerRule();

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Signs in with an address and orders each line as an order of its own.
     */
    private ActivityController<OrderListActivity> ordered(SimpleOrder... lines) {
        ActivityController<OrderListActivity> controller = Robolectric.buildActivity(OrderListActivity.class);
        String token = rule.signIn(controller.get());
        ShopService shop = NetworkHelper.getShopService();
        // The server refuses to create an order while the user has no address, so one is saved
        // first.
        shop.addAddress(token, new RequestAddress("张三", "13900000000", "北京市海淀区")).blockingFirst();
        for (SimpleOrder line : lines) {
            // Each order holds a single line. The totals asserted later, ￥399 and ￥198, follow the
            // goods' prices rather than the 0 sent here.
            shop.createOrderWithWeChatPay(token, new RequestCreateOrder(
                    Collections.singletonList(line), RequestCreateOrder.PAYTYPE_WXPAY)).blockingFirst();
        }
        return controller;
    }

    private static RecyclerView loadedRows(OrderListActivity activity, int count) {
        RecyclerView rows = activity.findViewById(R.id.recycler_view);
        await(() -> rows.getAdapter().getItemCount() == count);
        // The rows are laid out by hand so they exist as child views, as in
        // GoodListActivityTest.loadedList.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        return rows;
    }

    @Test
    public void listsTheOrdersAndConfirmsADeliveredOne() {
        ActivityController<OrderListActivity> controller = ordered(new SimpleOrder(1, 1, "L", 0), new SimpleOrder(2, 1, "L", 0));
        // orderIds lists orders in creation order, so index 1 is the second one, good 2's. The
        // list shows the newest first, which is why that order appears at row 0.
        String delivered = rule.server.orderIds().get(1);
        // Delivery sets the carrier name and tracking number that the detail screen shows.
        rule.server.markDelivered(delivered, "顺丰速运", "SF1000");

        OrderListActivity activity = controller.setup().get();
        RecyclerView rows = loadedRows(activity, 2);
        View newest = rows.getChildAt(0);
        assertEquals(delivered, text(newest, R.id.orderid));
        assertEquals("￥399", text(newest, R.id.total));
        // A delivered order reads 已发货 on a blue background.
        assertEquals("已发货", text(newest, R.id.status));
        assertEquals(activity.getColor(R.color.blue), ((ColorDrawable) newest.findViewById(R.id.status).getBackground()).getColor());
        // The older order stays unpaid.
        assertEquals("未付款", text(rows.getChildAt(1), R.id.status));

        newest.performClick();
        // The detail screen is built from the intent the row click started, so it shows this
        // placed order.
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("顺丰速运", text(detail.getWindow().getDecorView(), R.id.delivery_name));
        assertEquals("张三", text(detail.getWindow().getDecorView(), R.id.name));
        // For a delivered order, pay is gone and the address can no longer be changed.
        assertEquals(View.GONE, detail.findViewById(R.id.pay).getVisibility());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.modify_address).getVisibility());
        // Confirm asks the server to record receipt. The status turns 已收货, the button hides, and
        // the server now holds status 4.
        detail.findViewById(R.id.confirm_received).performClick();
        await(() -> text(detail.getWindow().getDecorView(), R.id.status).equals("已收货"));
        assertEquals(View.GONE, detail.findViewById(R.id.confirm_received).getVisibility());
        assertEquals(4, rule.server.orderStatus(delivered));
    }

    @Test
    public void anUnpaidOrderIsPaidAgainThroughItsOwnId() {
        // Good 3, two pieces in 白色, makes ￥198, that is ￥99 each.
        OrderListActivity activity = ordered(new SimpleOrder(3, 2, "白色", 0)).setup().get();
        loadedRows(activity, 1).getChildAt(0).performClick();
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("未付款", text(detail.getWindow().getDecorView(), R.id.status));
        assertEquals("￥198", text(detail.getWindow().getDecorView(), R.id.total));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.pay).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.confirm_received).getVisibility());

        // Pay opens the payment fragment and WeChat is chosen. The result is a 支付失败 toast, and the
        // order count stays at one, so paying again did not create a second order.
        detail.findViewById(R.id.pay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("pay_fragment"))
                .getView().findViewById(R.id.wechat_pay).performClick();
        await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, rule.server.orderIds().size());
    }
}
