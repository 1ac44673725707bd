package com.obsatro.lbs.sdk;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: an activity to show maps in, with the SDK pointed at the stand-in. */
public abstract class ActivityTestBase {

    ActivityController<Activity> controller;
    Activity activity;

    @Before
    public void startActivity() throws Exception {
        // Runs before the activity is built, so every map the test creates already uses StandIn.
        StandIn.use();
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    /** Detaching the map ends its download threads, which would write into the next test's cache. */
    @After
    public void destroyActivity() {
        controller.pause().stop().destroy();
    }
}
