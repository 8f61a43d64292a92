package com.dalsanor.updater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, as a device starts it: MainActivity with the real
 * VividService bound. Prints which screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host().start();
        System.out.println("Screen: " + host.screen());
    }
}
