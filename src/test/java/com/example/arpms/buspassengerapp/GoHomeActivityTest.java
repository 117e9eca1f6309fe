/*
 * Checks the Go Home screen for a user whose saved trip of type 1 runs from Kandy to Gampola. It
 * opens with two tabs: the first shows arrivals for that trip reversed and the second a save form
 * for the school trip. Without a server reply no tabs are added.
 */
package com.example.arpms.buspassengerapp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GoHomeActivityTest extends ServerTestCase {

    @Test
    public void fromWorkShowsTheSavedTripReversedAndFromSchoolOffersTheForm() throws Exception {
        loggedInOn(BUS, "Kamala");
        // Stores trip type 1 from town 1 to town 3; the first tab reads it back reversed, as
        // Gampola - Kandy.
        post("BT_saveJourneysPassenger.php", "saveTrips", "{\"town\":\"1\",\"townDest\":\"3\",\"type\":\"1\"}");

        Intent intent = new Intent(app(), GoHomeActivity.class).putExtra("typeApp", 1);
        GoHomeActivity home = Robolectric.buildActivity(GoHomeActivity.class, intent).setup().get();
        waitUntil(() -> home.getTabWidget().getTabCount() == 2);

        BusRouteArrivalDetailsActivity fromWork =
                (BusRouteArrivalDetailsActivity) home.getLocalActivityManager().getCurrentActivity();
        assertEquals("Gampola - Kandy", text(fromWork, R.id.town));
        ListView arrivals = fromWork.findViewById(R.id.listview2);
        waitUntil(() -> rows(arrivals) > 0);
        // The first route listed for the reversed trip runs Nawalapitiya - Kandy.
        assertEquals("Nawalapitiya - Kandy", text(row(arrivals, 0), R.id.location));

        home.getTabHost().setCurrentTab(1);
        SaveBusTripsActivity fromSchool = (SaveBusTripsActivity) home.getLocalActivityManager().getCurrentActivity();
        assertEquals("School", ((AutoCompleteTextView) fromSchool.findViewById(R.id.search_viewDest)).getHint().toString());
    }

    @Test
    public void withoutAReplyNoTabsAreAdded() throws Exception {
        loggedInOn(BUS, "Kamala");
        reachServer(false);
        // Opened without a typeApp extra; with the server silent, the tabs are never built.
        GoHomeActivity home = Robolectric.buildActivity(GoHomeActivity.class).setup().get();
        settle();
        assertEquals(0, home.getTabWidget().getTabCount());
    }
}
