/*
 * Robolectric tests of the order detail screen, opened for a new order that has not been placed
 * yet. newOrder is shared with PayFragmentTest. It signs in through an unstarted controller, puts
 * two lines in the server cart and, if asked, an address. It then copies the cart into
 * SimpleOrdersRepo.simpleOrders and clears OrderDetailStatus.orderInfoAvailable, the static state
 * that CartFragment's checkout also sets. The tests check the address, rows, total and status
 * shown, and that paying is refused while the user has no address.
 */
package com.miletix.shopmodule.ui;

import static com.miletix.ShopServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miletix.ShopServerRule;
import com.miletix.shopmodule.R;
import com.miletix.shopmodule.model.CartItem;
import com.miletix.shopmodule.model.SimpleOrder;
import com.miletix.shopmodule.model.repo.OrderDetailStatus;
import com.miletix.shopmodule.model.repo.SimpleOrdersRepo;
import com.miletix.shopmodule.model.repo.WeChatPayStateRepo;
import com.miletix.shopmodule.model.request.RequestAddress;
import com.miletix.shopmodule.network.NetworkHelper;
import com.miletix.shopmodule.network.ShopService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailActivityTest {
    @Rule
    public ShopServerRule rule = new ShopServerRule();

    /**
     * A new order of two cart lines, as CartFragment's checkout leaves it.
     */
    public static ActivityController<OrderDetailActivity> newOrder(ShopServerRule rule, boolean withAddress) {
        ActivityController<OrderDetailActivity> controller = Robolectric.buildActivity(OrderDetailActivity.class);
        String token = rule.signIn(controller.get());
        ShopService shop = NetworkHelper.getShopService();
        // Good 1 in size M once and good 3 in 白色 twice. At ￥299 and ￥99 each that totals 299 + 2 ×
        // 99 = ￥497, the sum the first test expects.
        shop.addCartItem(token, new SimpleOrder(1, 1, "M", 0)).blockingFirst();
        shop.addCartItem(token, new SimpleOrder(3, 2, "白色", 0)).blockingFirst();
        if (withAddress) {
            shop.addAddress(token, new RequestAddress("张三", "13900000000", "北京市海淀区")).blockingFirst();
        }
        List<SimpleOrder> lines = new ArrayList<>();
        // The lines are rebuilt from the server's cart so that each carries its good's real price,
        // not the 0 sent when adding.
        for (CartItem item : shop.getAllCartItems(token).blockingFirst().data) {
            lines.add(new SimpleOrder(item.gid, item.num, item.type, item.goods.price));
        }
        SimpleOrdersRepo.simpleOrders = lines;
        OrderDetailStatus.orderInfoAvailable = false;
        return controller;
    }

    @Test
    public void newOrderShowsTheLinesTotalAndAddress() {
        // a success left by another detail screen is not this order's
        WeChatPayStateRepo.success = true;
        // The flag is set before setup, and the screen must still show 未付款. It is reset right
        // after, because the static field outlives this test.
        OrderDetailActivity activity = newOrder(rule, true).setup().get();
        WeChatPayStateRepo.success = false;
        TextView name = activity.findViewById(R.id.name);
        RecyclerView rows = activity.findViewById(R.id.recycler_view);
        // The address and both rows come back from the server asynchronously, so both are awaited
        // before anything is read.
        await(() -> name.getText().toString().equals("张三") && rows.getAdapter().getItemCount() == 2);
        assertEquals("北京市海淀区", ((TextView) activity.findViewById(R.id.address)).getText().toString());
        assertEquals("￥497", ((TextView) activity.findViewById(R.id.total)).getText().toString());
        assertEquals("未付款", ((TextView) activity.findViewById(R.id.status)).getText().toString());

        // Modify opens AddressActivity. Pay adds the payment choice as a fragment tagged
        // pay_fragment, which idle commits.
        activity.findViewById(R.id.modify_address).performClick();
        assertEquals(AddressActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.pay).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(true, activity.getSupportFragmentManager().findFragmentByTag("pay_fragment") != null);
    }

    @Test
    public void withoutAnAddressItAsksForOneAndWillNotPay() {
        OrderDetailActivity activity = newOrder(rule, false).setup().get();
        TextView modify = activity.findViewById(R.id.modify_address);
        // With no address, the screen relabels modify as 添加地址 and shows a toast when it loads. The
        // reset clears that toast, so the next toast is known to come from the pay click.
        await(() -> modify.getText().toString().equals("添加地址"));
        assertEquals("请添加收货地址", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        activity.findViewById(R.id.pay).performClick();
        assertEquals("请添加收货地址", ShadowToast.getTextOfLatestToast());
        // The refused pay also adds no pay fragment.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("pay_fragment"));
    }
}
