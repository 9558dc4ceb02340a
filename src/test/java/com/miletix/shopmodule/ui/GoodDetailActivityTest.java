/*
 * Robolectric tests of the good detail screen, run against the local shop server that
 * ShopServerRule holds. Each test opens a GoodDetailActivity in one of two ways: through the
 * intent that a tap in GoodListActivity starts, or with a bare good_id extra. It then drives the
 * screen's views. firstGood returns the detail controller unstarted, so callers run setup
 * themselves, and loadedChips waits until the good's three type chips have arrived. The tests
 * cover the text shown, the inline image viewer, back, the free-trial link, and adding to the cart
 * through login, type choice and the server's cart.
 */
package com.miletix.shopmodule.ui;

import static com.miletix.ShopServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.chip.ChipGroup;
import com.miletix.ShopServerRule;
import com.miletix.shopmodule.R;
import com.miletix.shopmodule.model.response.ResponseAllCartItems;
import com.miletix.shopmodule.network.NetworkHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GoodDetailActivityTest {
    @Rule
    public ShopServerRule rule = new ShopServerRule();

    /**
     * Opens the first good from the list, as a tap there does.
     */
    private ActivityController<GoodDetailActivity> firstGood() {
        // The list activity is set up so its adapter loads. loadedList then waits for the rows and
        // lays the list out; without that layout getChildAt would return no row views.
        GoodListActivity list = Robolectric.buildActivity(GoodListActivity.class).setup().get();
        // Child 0 of the list is the banner, so child 1 is the first good.
        GoodListActivityTest.loadedList(list).getChildAt(1).performClick();
        // The detail activity is built from the intent the click started, so it carries the
        // good_id extra the list put there.
        return Robolectric.buildActivity(GoodDetailActivity.class, shadowOf(list).getNextStartedActivity());
    }

    private static ChipGroup loadedChips(GoodDetailActivity activity) {
        ChipGroup chips = activity.findViewById(R.id.chip_group);
        // The three chips are the good's types, which arrive with the detail reply. The assertions
        // below read chips by index, so all three must be present first.
        await(() -> chips.getChildCount() == 3);
        return chips;
    }

    @Test
    public void showsTheGoodWithItsDescriptionAndTypes() {
        GoodDetailActivity activity = firstGood().setup().get();
        ChipGroup chips = loadedChips(activity);
        // Name, price ￥299 and stock 120件 all come from the first good's detail reply.
        assertEquals("空调衣 夏款", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals("￥299", ((TextView) activity.findViewById(R.id.price)).getText().toString());
        assertEquals("120件", ((TextView) activity.findViewById(R.id.number)).getText().toString());
        assertEquals("L", ((com.google.android.material.chip.Chip) chips.getChildAt(1)).getChipText().toString());

        TextView describe = activity.findViewById(R.id.describe);
        Spanned text = (Spanned) describe.getText();
        assertTrue(text.toString().contains("风扇送风"));
        // The description holds exactly one ImageSpan for its inline picture, plus a URLSpan that
        // carries that picture's URL.
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);

        // a tap on the inline image shows it big; back hides it and stays on the screen
        URLSpan image = text.getSpans(0, text.length(), URLSpan.class)[0];
        assertTrue(image.getURL().endsWith("img/summer-detail.png"));
        // The span is clicked directly, as a tap on it would be. The looper is then advanced 100
        // ms so that work the click posts with a delay has run before visibility is read.
        image.onClick(describe);
        View big = activity.findViewById(R.id.bigImage);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, big.getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, big.getVisibility());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.free_trial).performClick();
        // The free-trial button starts an activity whose data is the trial page URL.
        assertEquals("https://shop.example/shop/free/index", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backLeavesTheScreenOfAnUnknownGood() {
        Robolectric.buildActivity(GoodListActivity.class).setup();
        // 999 is a good id the server does not have. For that good, back finishes the screen,
        // unlike the open-image case above, where back only hides the image.
        GoodDetailActivity activity = Robolectric.buildActivity(GoodDetailActivity.class,
                new Intent().putExtra("good_id", 999)).setup().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addToCartNeedsLoginAndAType() {
        ActivityController<GoodDetailActivity> controller = firstGood();
        GoodDetailActivity activity = controller.setup().get();
        ChipGroup chips = loadedChips(activity);
        // Without a login, add starts LoginActivity instead of adding anything.
        activity.findViewById(R.id.add).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // After sign-in, the same click is refused on the app side with a toast asking for a size,
        // because no chip is checked yet.
        String token = rule.signIn(activity);
        activity.findViewById(R.id.add).performClick();
        assertEquals("请选择尺码", ShadowToast.getTextOfLatestToast());

        // Chip 2 is the type XL, as the cart line below confirms; the amount 2 becomes that line's
        // num.
        chips.getChildAt(2).performClick();
        ((EditText) activity.findViewById(R.id.amount)).setText("2");
        activity.findViewById(R.id.add).performClick();
        // The toast only appears once the server answers the add, so it is awaited.
        await(() -> "已加入购物车".equals(ShadowToast.getTextOfLatestToast()));
        // The cart is read straight from the server with the signed-in token, to check what the
        // click actually stored.
        ResponseAllCartItems cart = NetworkHelper.getShopService().getAllCartItems(token).blockingFirst();
        assertEquals(1, cart.data.size());
        assertEquals("XL", cart.data.get(0).type);
        assertEquals(2, cart.data.get(0).num);

        activity.findViewById(R.id.cart).performClick();
        // idle runs the fragment transaction started by the cart button, so findFragmentByTag can
        // see it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("cart_fragment") != null);
    }
}
