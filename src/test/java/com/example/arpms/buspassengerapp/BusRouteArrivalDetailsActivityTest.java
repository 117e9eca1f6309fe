/*
 * Covers the arrival-details screen in three cases: a direct bus route with its row, refresh, View
 * Map and close buttons; a server that does not answer at first and is then reached through
 * refresh; and a train trip with no direct route, where the connecting towns list takes the place
 * of the routes list.
 */
package com.example.arpms.buspassengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class BusRouteArrivalDetailsActivityTest extends ServerTestCase {

    @Test
    public void showsEachDirectRouteWithItsNextArrivalsAndItsButtonsWork() throws Exception {
        BusRouteArrivalDetailsActivity arrivals = openArrivals(BUS, 1, town(3, "Gampola"), town(4, "Nawalapitiya"));
        assertEquals("Gampola - Nawalapitiya", text(arrivals, R.id.town));
        assertEquals("Leaving Now", text(arrivals, R.id.datetime));
        ListView list = arrivals.findViewById(R.id.listview2);
        waitUntil(() -> rows(list) == 1);

        View row = row(list, 0);
        assertEquals("1", text(row, R.id.routeNo));
        assertEquals("Kandy - Nawalapitiya", text(row, R.id.location));
        // Arrival times follow the clock, so only their HH:mm shape is checked.
        assertTrue(text(row, R.id.thirdArrival).matches("\\d\\d:\\d\\d"));
        // every 20 minutes from Kandy, 45 minutes away: the next bus at Gampola is always on the road
        assertEquals(Color.parseColor("#2E8B57"), ((TextView) row.findViewById(R.id.firstArrival)).getCurrentTextColor());

        row.performClick();
        Intent stops = started(arrivals, BusTownsActivity.class);
        // The tapped route travels to the stops screen as a BusArrivalDetails extra; for Gampola
        // to Nawalapitiya on the Kandy - Nawalapitiya route its direction is fromStart.
        assertEquals("fromStart", ((BusArrivalDetails) stops.getSerializableExtra("route")).getDirection());

        ListAdapter shown = list.getAdapter();
        Object shownRow = shown.getItem(0);
        arrivals.findViewById(R.id.refresh).performClick();
        assertEquals("Arrival time has been updated.", toast());
        // Refresh must set a new adapter with one row; the old adapter keeping its row shows it
        // was not reused.
        waitUntil(() -> list.getAdapter() != shown && rows(list) == 1);
        assertSame(shownRow, shown.getItem(0));

        assertEquals(View.VISIBLE, arrivals.findViewById(R.id.viewMap).getVisibility());
        arrivals.findViewById(R.id.viewMap).performClick();
        // View Map hands the trip's destination, town 4, to ViewBusesonMapActivity.
        assertEquals(4, ((Town) started(arrivals, ViewBusesonMapActivity.class).getSerializableExtra("townDest")).getId());

        arrivals.findViewById(R.id.close).performClick();
        assertTrue(started(arrivals, PassengerMainActivity.class).getBooleanExtra("EXIT", false));
    }

    @Test
    public void withoutAReplyNoRouteIsClaimedAndRefreshTriesAgain() throws Exception {
        // With the server out of reach the screen must not claim that no route exists: the detail
        // text stays empty and refresh stays visible as the way to retry.
        reachServer(false);
        BusRouteArrivalDetailsActivity arrivals = openArrivals(BUS, 1, town(3, "Gampola"), town(4, "Nawalapitiya"));
        settle();
        assertEquals("", text(arrivals, R.id.detail));
        assertEquals(View.VISIBLE, arrivals.findViewById(R.id.refresh).getVisibility());

        reachServer(true);
        arrivals.findViewById(R.id.refresh).performClick();
        ListView list = arrivals.findViewById(R.id.listview2);
        // Once the server answers, a single refresh is enough to fill the routes list.
        waitUntil(() -> rows(list) == 1);
    }

    @Test
    public void withoutADirectTrainTheConnectingTownsShowAndViewMapIsHidden() throws Exception {
        // For this train trip the map button is hidden at once, before any reply arrives.
        BusRouteArrivalDetailsActivity arrivals = openArrivals(TRAIN, 2, town(8, "Kurunegala"), town(9, "Mount Lavinia"));
        assertEquals(View.GONE, arrivals.findViewById(R.id.viewMap).getVisibility());
        ListView towns = arrivals.findViewById(R.id.connectionTown);
        waitUntil(() -> rows(towns) == 2);

        assertEquals("No Direct routes from Kurunegala to Mount Lavinia. Please select a connecting town which you want to take second bus.",
                text(arrivals, R.id.detail));
        assertEquals(View.VISIBLE, towns.getVisibility());
        // While the connecting towns show, the routes list and the refresh button are hidden.
        assertEquals(View.GONE, arrivals.findViewById(R.id.listview2).getVisibility());
        assertEquals(View.GONE, arrivals.findViewById(R.id.refresh).getVisibility());
        assertEquals("Colombo Fort", text(row(towns, 0), R.id.town));
        assertEquals("Maradana", text(row(towns, 1), R.id.town));

        row(towns, 1).performClick();
        Intent twoLegs = started(arrivals, BusRouteArrivalDetailsActivity2.class);
        // Picking the second town, Maradana, sends its id 2 as townConnect with the destination
        // unchanged.
        assertEquals(2, ((Town) twoLegs.getSerializableExtra("townConnect")).getId());
        assertEquals(9, ((Town) twoLegs.getSerializableExtra("townDest")).getId());
    }
}
