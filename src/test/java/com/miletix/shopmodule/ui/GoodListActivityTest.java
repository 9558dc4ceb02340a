package com.miletix.shopmodule.ui;

import static com.miletix.ShopServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miletix.ShopServerRule;
import com.miletix.shopmodule.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoodListActivityTest {
    @Rule
    public ShopServerRule rule = new ShopServerRule();

    @Test
    public void listsTheBannerAndTheGoods() {
        GoodListActivity activity = Robolectric.buildActivity(GoodListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter().getItemCount() == 4);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        TextView name = list.getChildAt(1).findViewById(R.id.name);
        assertEquals("空调衣 夏款", name.getText().toString());
        assertEquals("未登录", ((TextView) activity.findViewById(R.id.login_status)).getText().toString());
    }
}
