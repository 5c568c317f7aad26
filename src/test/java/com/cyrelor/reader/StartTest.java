/*
 * Builds DrawerActivity, checks that launch leaves Application's settings and the event tracker
 * set up, and then checks that the drawer list opens in the drawer layout.
 */
package com.cyrelor.reader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.drawerlayout.widget.DrawerLayout;

import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.EventTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Start: Application loads the flavour settings and analytics, DrawerActivity opens its drawer. */
    @Test
    public void startsThroughApplicationAndDrawer() {
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        assertNotNull(Application.appProperties.getAppName());
        assertNotNull(EventTracker.getInstance());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so isDrawerOpen holds on the next line
        // with no looper idling.
        drawer.openDrawer(activity.findViewById(R.id.drawer_list), false);
        assertTrue(drawer.isDrawerOpen(activity.findViewById(R.id.drawer_list)));
    }
}
