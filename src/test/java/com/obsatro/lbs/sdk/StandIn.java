package com.obsatro.lbs.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obsatro.lbs.sdk.util.SDKContext;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.ServiceStandIn;

/** Test helper: the stand-in server on 127.0.0.1, and waiting for answers on the main looper. */
public final class StandIn {

    /**
     * One server for the whole test run, started on first use and shared by all tests. Port 0 lets
     * the system pick a free port.
     */
    private static ServiceStandIn server;

    /**
     * synchronized so two threads cannot each start a server.
     */
    public static synchronized String url() throws IOException {
        if (server == null) {
            server = new ServiceStandIn(new File("stubs/standin"), 0);
        }
        return server.getBaseURL();
    }

    /** Sets the keys and points every base URL of the SDK at the stand-in, in the query style. */
    public static String use() throws IOException {
        String url = url();
        // Reset on every call, so a test that changes the style does not carry it into the next
        // test.
        SDKContext.SERVER_USE_QUERY_PARAMETERS = true;
        SDKContext.setDeveloperKey("test-key");
        SDKContext.setSearchKey("search-key");
        SDKContext.setStaticBaseURL(url);
        SDKContext.setBaseURL(url);
        SDKContext.setSearchBaseURL(url);
        return url;
    }

    /** Runs the main looper, its clock included, until done holds; fails after ten seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        boolean held;
        // The condition is checked before the first idle, so an already true condition returns at
        // once. held keeps the last result, so the assertion does not evaluate it again.
        while (!(held = done.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The real sleep gives background threads time for their network work between looper
            // runs.
            Thread.sleep(20);
        }
        assertTrue("timed out", held);
    }
}
