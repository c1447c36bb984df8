package com.melnenia.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.melnenia.lib.logic.BuildSetting;
import com.melnenia.lib.logic.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import vendorserver.VendorServer;

/**
 * The host's part shared by the tests: an Activity, the server stand-in on a free loopback port
 * with the account shop/secret, the library pointed at it, and a log of the callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected static final String LOGIN = "shop";
    protected static final String PASSWORD = "secret";
    protected static final String COMPANY = "ООО «Кофейня»", INN = "7701234560";

    protected Activity activity;
    protected VendorServer server;
    protected VendorServer.Account account;
    /**
     * Copy-on-write, as callbacks may add events while a wait reads the list.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = new VendorServer(0);
        account = server.addAccount(LOGIN, PASSWORD, COMPANY, INN);
        // Set per test, because each server gets a new port.
        Preferences.instance(activity).setParamPref(BuildSetting.SERVER_ADDRESS_PREF, server.getAddress());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper, its clock moving on about as fast as real time, until the condition
     * holds; fails after ten seconds.
     */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline, independent of the looper's own clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; events: " + events, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            // The real sleep gives the library's background threads time to run between looper
            // steps.
            Thread.sleep(5);
        }
    }

    protected void waitForEvent(String event) throws InterruptedException {
        // Searches every event since the last start(), not only the newest.
        waitFor(() -> events.contains(event));
    }
}
