/*
 * Opens the arrivals screen for a bus trip from Kandy to Nawalapitiya and follows its map button.
 * It then checks the bus positions that the test server works out from the clock and route 1's
 * timetable.
 */
package com.example.arpms.buspassengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ViewBusesonMapActivityTest extends ServerTestCase {

    @Test
    public void listsTheBusesOnTheRoadBetweenTheTwoTowns() throws Exception {
        BusRouteArrivalDetailsActivity arrivals = openArrivals(BUS, 1, town(1, "Kandy"), town(4, "Nawalapitiya"));
        arrivals.findViewById(R.id.viewMap).performClick();
        // The map screen is built from the intent the arrivals screen started, so it gets the two
        // towns shown in its header.
        ViewBusesonMapActivity map = Robolectric.buildActivity(ViewBusesonMapActivity.class,
                started(arrivals, ViewBusesonMapActivity.class)).setup().get();

        assertEquals("Kandy - Nawalapitiya", text(map, R.id.town));
        ListView buses = map.findViewById(R.id.listview);
        // The positions arrive by a background request, so the count is checked only once rows
        // appear.
        waitUntil(() -> rows(buses) > 0);
        // route 1 leaves Kandy every 20 minutes round the clock and takes 80: four buses are out
        assertEquals(4, rows(buses));
        for (int i = 0; i < 4; i++) {
            // Splitting on "Route 1 : " and ", " leaves the text before the route label at index
            // 0, so latitude and longitude are elements 1 and 2.
            String[] bus = buses.getAdapter().getItem(i).toString().split("Route 1 : |, ");
            double latitude = Double.parseDouble(bus[1]), longitude = Double.parseDouble(bus[2]);
            assertTrue(latitude <= 7.2906 && latitude >= 7.0489);
            assertTrue(longitude <= 80.6337 && longitude >= 80.5347);
        }
    }
}
