/*
 * Robolectric tests for the tabbed passenger home screen started with typeApp 1. One checks that a
 * logged-in user gets three titled tabs with the saved-trips screen selected and handed the same
 * typeApp, and that back launches PassengerMainActivity. The other checks that a user with no
 * session is sent to LoginActivity and gets no tabs.
 */
package com.example.arpms.buspassengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BusPassengerMainActivityTest extends ServerTestCase {

    private static BusPassengerMainActivity openTabs() {
        Intent intent = new Intent(app(), BusPassengerMainActivity.class).putExtra("typeApp", 1);
        return Robolectric.buildActivity(BusPassengerMainActivity.class, intent).setup().get();
    }

    private static String title(TabWidget tabs, int index) {
        // Each tab indicator shows its title in the platform's android.R.id.title view.
        return ((TextView) tabs.getChildTabViewAt(index).findViewById(android.R.id.title)).getText().toString();
    }

    @Test
    public void showsThreeTabsWithSavedTripsFirstAndBackGoesToThePicker() {
        loggedInOn(BUS, "Nimal");
        BusPassengerMainActivity tabs = openTabs();

        TabWidget widget = tabs.getTabWidget();
        assertEquals(3, widget.getTabCount());
        assertEquals("Go Home", title(widget, 0));
        assertEquals("Saved Trips", title(widget, 1));
        assertEquals("New Trips", title(widget, 2));
        assertTrue(tabs.getLocalActivityManager().getCurrentActivity() instanceof SavedTripsActivity);
        // The selected tab's activity receives the typeApp the tab screen was started with.
        assertEquals(1, tabs.getLocalActivityManager().getCurrentActivity().getIntent().getIntExtra("typeApp", 0));

        tabs.onBackPressed();
        assertEquals(PassengerMainActivity.class.getName(),
                shadowOf((Activity) tabs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sendsALoggedOutUserToLogin() {
        // Only the server URL is set up, with no login session, so the screen's login check fires.
        new Config(app()).createURL(BUS);
        BusPassengerMainActivity tabs = openTabs();

        // The login screen is started through the application context, so its launch is recorded
        // on the application's shadow rather than the activity's.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(tabs.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, tabs.getTabWidget().getTabCount());
    }
}
