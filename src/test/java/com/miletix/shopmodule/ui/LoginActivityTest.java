/*
 * A single Robolectric test walks through the SMS sign-in screen. A short phone number is refused
 * before any request is sent. A valid number gets a code from the server and starts a countdown on
 * the button, which the test cuts short through the stored timestamp. The code, read back from the
 * server, then signs in and leaves a token that the server accepts.
 */
package com.miletix.shopmodule.ui;

import static com.miletix.ShopServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import com.miletix.ShopServerRule;
import com.miletix.shopmodule.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public ShopServerRule rule = new ShopServerRule();

    @Test
    public void smsCodeLogsInAndKeepsTheToken() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = activity.findViewById(R.id.phone_number);
        Button getCode = activity.findViewById(R.id.get_code);

        // Ten digits are refused on the app side with a toast; lastCode staying null shows that no
        // request reached the server.
        phone.setText("1380000000");
        getCode.performClick();
        assertEquals("请输入11位手机号", ShadowToast.getTextOfLatestToast());
        assertNull(rule.server.lastCode("1380000000"));

        phone.setText(ShopServerRule.PHONE);
        getCode.performClick();
        // The await needs both the server-side code and the button reading 60, the countdown's
        // first value, before the button is checked as disabled.
        await(() -> rule.server.lastCode(ShopServerRule.PHONE) != null && getCode.getText().toString().equals("60"));
        assertFalse(getCode.isEnabled());
        // the countdown reads the wall clock: a request stamped 61 s ago has run out
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong("code_timestamp", System.currentTimeMillis() - 61_000).apply();
        // One more second of looper time makes the countdown tick and read the backdated
        // timestamp, which re-enables the button and restores its label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(getCode.isEnabled());
        assertEquals("获取验证码", getCode.getText().toString());

        // With the code field empty, login is refused locally with a toast.
        activity.findViewById(R.id.login).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.code)).setText(rule.server.lastCode(ShopServerRule.PHONE));
        // The code entered is the one the server issued for this phone.
        activity.findViewById(R.id.login).performClick();
        await(activity::isFinishing);
        assertTrue(activity.isLoggedIn());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        // Code 1 from the cart call shows that the server accepts the saved token; an unknown
        // token would get 101.
        assertEquals(1, com.miletix.shopmodule.network.NetworkHelper.getShopService()
                .getAllCartItems(activity.getToken()).blockingFirst().code);
    }
}
