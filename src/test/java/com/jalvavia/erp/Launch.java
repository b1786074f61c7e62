/*
 * Runs MainActivity's startup under Robolectric and prints the URL it loaded and the unique
 * "alerts" work, asserting nothing.
 */
package com.jalvavia.erp;

import androidx.work.WorkManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The app's start, not a test. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Screen: " + Shadows.shadowOf(a.web).getLastLoadedUrl());
        System.out.println("Work: " + WorkManager.getInstance(a).getWorkInfosForUniqueWork("alerts").get());
    }
}
