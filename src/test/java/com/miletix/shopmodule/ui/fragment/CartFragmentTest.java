/*
 * Robolectric tests of the cart fragment shown over the goods list. openCart signs in through an
 * unstarted list controller, adds two cart lines on the server, and sets the list up. It then
 * opens the cart fragment, waits for its two rows and lays them out by hand. Because the method
 * already returns the rows, the host activity is handed back through a one-element array. The
 * tests open and delete a line, and check that checkout prepares a new order.
 */
package com.miletix.shopmodule.ui.fragment;

import static com.miletix.ShopServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miletix.ShopServerRule;
import com.miletix.shopmodule.R;
import com.miletix.shopmodule.model.SimpleOrder;
import com.miletix.shopmodule.model.repo.OrderDetailStatus;
import com.miletix.shopmodule.model.repo.SimpleOrdersRepo;
import com.miletix.shopmodule.network.NetworkHelper;
import com.miletix.shopmodule.ui.GoodDetailActivity;
import com.miletix.shopmodule.ui.GoodListActivity;
import com.miletix.shopmodule.ui.GoodListActivityTest;
import com.miletix.shopmodule.ui.OrderDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CartFragmentTest {
    @Rule
    public ShopServerRule rule = new ShopServerRule();

    /**
     * Signs in with two lines in the cart and opens the cart from the goods list.
     */
    static RecyclerView openCart(ShopServerRule rule, GoodListActivity[] host) {
        ActivityController<GoodListActivity> controller = Robolectric.buildActivity(GoodListActivity.class);
        String token = rule.signIn(controller.get());
        // Good 1 in size M once, then good 2 in size L twice; the rows keep this order, so row 1
        // is the second line.
        NetworkHelper.getShopService().addCartItem(token, new SimpleOrder(1, 1, "M", 0)).blockingFirst();
        NetworkHelper.getShopService().addCartItem(token, new SimpleOrder(2, 2, "L", 0)).blockingFirst();
        GoodListActivity activity = controller.setup().get();
        GoodListActivityTest.loadedList(activity);
        activity.findViewById(R.id.cart).performClick();
        // idle commits the fragment transaction that the cart button started, so findFragmentByTag
        // can find it.
        shadowOf(Looper.getMainLooper()).idle();
        CartFragment cart = (CartFragment) activity.getSupportFragmentManager().findFragmentByTag("cart_fragment");
        RecyclerView rows = cart.getView().findViewById(R.id.recycler_view);
        await(() -> rows.getAdapter().getItemCount() == 2);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        host[0] = activity;
        return rows;
    }

    @Test
    public void showsDeletesAndOpensTheCartLines() {
        GoodListActivity[] host = new GoodListActivity[1];
        RecyclerView rows = openCart(rule, host);
        assertEquals("空调衣 冬款", ((TextView) rows.getChildAt(1).findViewById(R.id.name)).getText().toString());
        // The number field shows the line's quantity, 2.
        assertEquals("数量 2", ((TextView) rows.getChildAt(1).findViewById(R.id.number)).getText().toString());

        // A tap on a line opens that good's detail with good_id 2.
        rows.getChildAt(1).performClick();
        Intent detail = shadowOf(host[0]).getNextStartedActivity();
        assertEquals(GoodDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("good_id", -1));

        // Delete removes the line on the server, and the adapter drops to one row.
        rows.getChildAt(0).findViewById(R.id.delete).performClick();
        await(() -> rows.getAdapter().getItemCount() == 1);
    }

    @Test
    public void checkoutOpensANewOrderOfTheLines() {
        GoodListActivity[] host = new GoodListActivity[1];
        RecyclerView rows = openCart(rule, host);
        // The flag is set true first, so the assertion below proves that checkout cleared it. The
        // checkout button is found from the rows' parent view.
        OrderDetailStatus.orderInfoAvailable = true;
        ((android.view.View) rows.getParent()).findViewById(R.id.checkout).performClick();
        assertEquals(OrderDetailActivity.class.getName(), shadowOf(host[0]).getNextStartedActivity().getComponent().getClassName());
        assertFalse(OrderDetailStatus.orderInfoAvailable);
        // Both lines are copied with their prices: 299 for good 1 plus 2 × 399 for good 2 gives
        // 1097.
        assertEquals(2, SimpleOrdersRepo.simpleOrders.size());
        assertEquals(299 + 2 * 399, SimpleOrdersRepo.getTotal());
    }
}
