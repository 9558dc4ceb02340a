package com.miletix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miletix.basemodule.network.GlobalHelper;
import com.miletix.basemodule.ui.BaseActivity;
import com.miletix.stubs.ShopServer;

import org.junit.rules.ExternalResource;

import java.util.function.BooleanSupplier;

/**
 * Runs the stand-in server on a free loopback port for one test and points the app at it.
 */
public class ShopServerRule extends ExternalResource {
    public static final String PHONE = "13800000000";

    public ShopServer server;

    @Override
    protected void before() throws Throwable {
        server = new ShopServer(0);
        System.setProperty(GlobalHelper.SERVER_PROPERTY, server.url());
    }

    @Override
    protected void after() {
        System.clearProperty(GlobalHelper.SERVER_PROPERTY);
        server.stop();
    }

    /**
     * Signs a user in on the server and keeps the login as LoginActivity does; the activity may
     * still be uncreated.
     */
    public String signIn(BaseActivity activity) {
        String token = server.signIn(PHONE);
        activity.login();
        activity.setToken(token);
        return token;
    }

    /**
     * Runs the main looper until the condition holds; replies arrive on other threads.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
