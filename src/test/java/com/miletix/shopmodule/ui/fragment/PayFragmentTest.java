/*
 * Robolectric tests of the payment choice fragment on a new order built by
 * OrderDetailActivityTest.newOrder. openPay waits for the address to load, taps pay and returns
 * the fragment added under pay_fragment. Both unpaid paths expect a 支付失败 toast, with the order
 * placed but left unpaid. The paid path feeds a WeChat pay result into WXPayEntryActivity through
 * the WeChat SDK's message channel. It then checks that resuming the detail screen shows the order
 * paid and that destroying the screen clears WeChatPayStateRepo.success.
 */
package com.miletix.shopmodule.ui.fragment;

import static com.miletix.ShopServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.miletix.ShopServerRule;
import com.miletix.acshirt.wxapi.WXPayEntryActivity;
import com.miletix.shopmodule.R;
import com.miletix.shopmodule.model.repo.WeChatPayStateRepo;
import com.miletix.shopmodule.ui.OrderDetailActivity;
import com.miletix.shopmodule.ui.OrderDetailActivityTest;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayFragmentTest {
    @Rule
    public ShopServerRule rule = new ShopServerRule();

    private PayFragment openPay(OrderDetailActivity activity) {
        TextView name = activity.findViewById(R.id.name);
        // The name comes from the address reply. Pay is tapped only after it shows, because
        // without an address the screen refuses to pay.
        await(() -> name.getText().length() > 0);
        activity.findViewById(R.id.pay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (PayFragment) activity.getSupportFragmentManager().findFragmentByTag("pay_fragment");
    }

    @Test
    public void weChatUnpaidLeavesTheNewOrderUnpaid() {
        OrderDetailActivity activity = OrderDetailActivityTest.newOrder(rule, true).setup().get();
        openPay(activity).getView().findViewById(R.id.wechat_pay).performClick();
        await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one order exists on the server, still at status 1, the unpaid state.
        assertEquals(1, rule.server.orderIds().size());
        assertEquals(1, rule.server.orderStatus(rule.server.orderIds().get(0)));
        assertEquals("未付款", ((TextView) activity.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void weChatsPaidResultMarksTheOrderPaid() {
        ActivityController<OrderDetailActivity> controller = OrderDetailActivityTest.newOrder(rule, true).setup();
        OrderDetailActivity activity = controller.get();
        openPay(activity).getView().findViewById(R.id.wechat_pay).performClick();
        // Choosing WeChat creates the order on the server, so the test waits for it before sending
        // the pay result.
        await(() -> rule.server.orderIds().size() == 1);

        // WeChat hands its result to WXPayEntryActivity through its SDK's channel
        PayResp resp = new PayResp();
        // ERR_OK makes this a successful payment result.
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = activity.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // The detail screen is paused before the result is sent and resumed after it, so the paid
        // status has to be picked up on resume.
        controller.pause();
        MMessageActV2.send(activity, args);
        // send starts an activity aimed at WXPayEntryActivity. That intent is captured and the
        // entry activity is built from it, and it finishes as soon as it has handled the result.
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, result).setup().get().isFinishing());

        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After resume the status reads 已付款 and pay is hidden.
        assertEquals("已付款", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.pay).getVisibility());
        // Destroying the screen must reset the static success flag, so it cannot carry over to the
        // next order.
        controller.destroy();
        assertFalse(WeChatPayStateRepo.success);
    }

    @Test
    public void alipayUnpaidLeavesTheNewOrderUnpaid() {
        OrderDetailActivity activity = OrderDetailActivityTest.newOrder(rule, true).setup().get();
        openPay(activity).getView().findViewById(R.id.alipay).performClick();
        await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // Alipay also leaves the order at status 1, unpaid.
        assertEquals(1, rule.server.orderStatus(rule.server.orderIds().get(0)));
    }
}
